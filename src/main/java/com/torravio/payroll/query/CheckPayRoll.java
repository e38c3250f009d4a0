/*
 * Fills a payroll detail for one person, but only when the FLAG field is "1". checkPayRoll first
 * copies the fixed totals from the table TROL plus the payroll code into record 0 of gtrolactual.
 * It then puts the division name and position description into record 0 of TNATURALTRABAJO. For
 * group G07 (GTINGRESOS) and then G08 (GTEGRESOS), findProcess loads one page of parameter
 * abbreviations into instance lists. Those names become the column list of a second TROL query,
 * and each returned column becomes one record. The lists, cpersona and recordId are instance
 * state, so each group's lists are cleared and refilled before its query is built.
 */
package com.torravio.payroll.query;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.query.QueryCommand;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

public class CheckPayRoll extends QueryCommand {

    /**
     * Person code taken from the CPERSONA criterion of TPERSONA; it is bound into every TROL and
     * TNATURALTRABAJO query.
     */
    private Integer cpersona;

    /**
     * Running number given to each Record built. It is set to 0 before the income records and
     * again before the deduction records are built.
     */
    private Integer recordId = 0;

    /**
     * Page size requested for GTINGRESOS, handed to findProcess so the parameter list is paged to
     * the same size.
     */
    private Integer maxRecords;

    /**
     * The payroll code is appended directly after FROM TROL, so the code is part of the table
     * name.
     */
    private String queryTRolEstaticosString = "SELECT PROVISIONXIII,PROVISIONXIV,PROVISIONFR,PROVISIONVA,PROVISIONVAADI," 
        								+ "APORTABLEIESS,IMPONIBLEIR,GATOSDEDUCIBLES,NOMINALMENSUAL,DIASTRABAJADOS," 
        								+ "TOTALINGRESOS,TOTALEGRESOS,LIQUIDO FROM TROL";

    /**
     * The division name is restricted to the company of the detail through cpersonaCompania.
     */
    private String queryDivisionString = "SELECT NOMBRE FROM TJURIDICODEPARTAMENTOS WHERE CODIGODIVISION=:codigodivision "
    	    								+ "AND CODIGODEPARTAMENTO=:codigodepartamento AND CPERSONA=:cpersonaCompania";

    private String queryTpersonaString = "SELECT CODIGODIVISION,CODIGODEPARTAMENTO,CCARGOPERSONA FROM TNATURALTRABAJO "
    									+ "WHERE CPERSONA=:cpersona AND FHASTA=:fhasta";

    private String queryCargoPersonaString = "SELECT DESCRIPCION FROM TCARGOSPERSONA WHERE CCARGOPERSONA=:ccargopersona AND FHASTA=:fhasta";

    /**
     * HQL listing the code and abbreviation of each parameter for a group, a payroll code and a
     * month. The decode maps the two-digit month in :ref to the matching month column, and only
     * parameters flagged '1' in that month are kept. Ordering by code keeps page order stable.
     */
    private String queryParametros = "SELECT tnompar.pk.ccodigoparametro, tnompar.abreviado FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, "
        					+ "com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom WHERE "
        					+ "tnompar.pk.fhasta=:fhasta and tnompar.cgruponomina=:cgruponomina " 
        					+ "and tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania "
        					+ "and tnompar.pk.fhasta=tparnom.pk.fhasta and tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro "
        					+ "and tparnom.pk.ccodigonomina=:ccodigonomina "
        					+ "and decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', JULIO,'08',"
        					+ "AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' ORDER BY tnompar.pk.ccodigoparametro";

    /**
     * Codes of the G07 parameters on the current page; index i matches index i of the abbreviation
     * list, since findProcess adds to both together.
     */
    private List<String> parametrosProcesarG07 = new ArrayList<String>();

    /**
     * G07 abbreviations, used as TROL column names in the SELECT and as the INGRESO text of each
     * record.
     */
    private List<String> parametrosProcesarG07Abreviado = new ArrayList<String>();

    /**
     * G08 counterpart of the code list, filled in step with the abbreviation list below.
     */
    private List<String> parametrosProcesarG08 = new ArrayList<String>();

    /**
     * G08 abbreviations, used as column names and as the EGRESO text of each record.
     */
    private List<String> parametrosProcesarG08Abreviado = new ArrayList<String>();

    private String cpersonaString = "cpersona";

    private String fhastaString = "fhasta";

    @Override
    public Detail execute(Detail pDetail) throws Exception {
	// The detail is modified in place and the same object is returned.
	checkPayRoll(pDetail);
	return pDetail;
    }

    /**
     * Carga en el detalle los valores del rol, la division, el cargo, los ingresos y los egresos
     * del empleado
     * 
     * @param detail -
     *            detalle a procesar
     */
    private void checkPayRoll(Detail detail) throws Exception {

	// FECHAROL only supplies the month used to choose which parameters apply.
	Timestamp timestampmes = BeanManager.convertObject(detail.findFieldByName(
		"FECHAROL").getValue(), Timestamp.class);
	String ccodigonomina = BeanManager.convertObject(detail
		.findFieldByName("CCODIGONOMINA").getValue(), String.class);
	int company = detail.getCompany();
	// When FLAG is anything other than "1", nothing is loaded and the detail is returned as
	// received.
	if ("1".equals(detail.findFieldByName("FLAG").getValue())) {

	    // El codigo de nomina forma parte del nombre de la tabla en el SQL
	    if (ccodigonomina != null && !ccodigonomina.matches("\\w*")) {
		throw new Exception("Codigo de nomina invalido");
	    }

	    this.cpersona = BeanManager.convertObject(detail
		    .findTableByName("TPERSONA")
		    .findCriterionByName("CPERSONA").getValue(),
		    Integer.class);

	    // The statement is the fixed columns FROM TROL plus the code, filtered by person and FHASTA.
	    String queryTRolEstaticos = this.queryTRolEstaticosString + ccodigonomina
		    + " WHERE CPERSONA=:cpersona AND FHASTA=:fhasta";

	    SQLQuery querytrolestatico = Helper.createSQLQuery(queryTRolEstaticos);
	    querytrolestatico.setInteger(this.cpersonaString, this.cpersona);
	    querytrolestatico.setTimestamp(this.fhastaString,
		    ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

	    ScrollableResults scrolltrolestatico = querytrolestatico.scroll();

	    if (scrolltrolestatico != null) {
		// Record 0 of gtrolactual must already exist. Each row returned overwrites the same
		// fields, so if several rows match, the last one read wins.
		Table gtrolactual = detail.findTableByAlias("gtrolactual");
		while (scrolltrolestatico.next()) {
		    gtrolactual.findRecordByNumber(0).findFieldByName("PRO_XII")
			    .setValue(
				    Double.valueOf(scrolltrolestatico.get(0).toString()));
		    gtrolactual.findRecordByNumber(0).findFieldByName("PRO_XIV")
			    .setValue(
				    Double.valueOf(scrolltrolestatico.get(1).toString()));
		    gtrolactual.findRecordByNumber(0).findFieldByName("PRO_FR")
			    .setValue(
				    Double.valueOf(scrolltrolestatico.get(2).toString()));
		    gtrolactual.findRecordByNumber(0).findFieldByName("PRO_VA")
			    .setValue(
				    Double.valueOf(scrolltrolestatico.get(3).toString()));
		    gtrolactual.findRecordByNumber(0).findFieldByName("PRO_VAAD")
			    .setValue(
				    Double.valueOf(scrolltrolestatico.get(4).toString()));
		    gtrolactual.findRecordByNumber(0).findFieldByName("APOR_IESS")
			    .setValue(
				    Double.valueOf(scrolltrolestatico.get(5).toString()));
		    gtrolactual.findRecordByNumber(0).findFieldByName("IMP_IR")
			    .setValue(
				    Double.valueOf(scrolltrolestatico.get(6).toString()));
		    gtrolactual.findRecordByNumber(0).findFieldByName("GAS_DEDU")
			    .setValue(
				    Double.valueOf(scrolltrolestatico.get(7).toString()));
		    gtrolactual.findRecordByNumber(0).findFieldByName("NOM_MENSUAL")
			    .setValue(
				    Double.valueOf(scrolltrolestatico.get(8).toString()));
		    gtrolactual.findRecordByNumber(0).findFieldByName(
			    "DIAS_TRABAJO").setValue(
			    Double.valueOf(scrolltrolestatico.get(9).toString()));
		    gtrolactual.findRecordByNumber(0).findFieldByName(
			    "TOTALINGRESO").setValue(
			    Double.valueOf(scrolltrolestatico.get(10).toString()));
		    gtrolactual.findRecordByNumber(0).findFieldByName(
			    "TOTALEGRESO").setValue(
			    Double.valueOf(scrolltrolestatico.get(11).toString()));
		    gtrolactual.findRecordByNumber(0).findFieldByName("LIQUIDO")
			    .setValue(
				    Double.valueOf(scrolltrolestatico.get(12).toString()));

		}
		scrolltrolestatico.close();
	    }

	    Table tnattrabajo = detail.findTableByName("TNATURALTRABAJO");

	    SQLQuery querynattrabajo = Helper.createSQLQuery(this.queryTpersonaString);
	    querynattrabajo.setInteger(this.cpersonaString, this.cpersona);
	    querynattrabajo.setTimestamp(this.fhastaString,
		    ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

	    ScrollableResults scrollnattrabajo = querynattrabajo.scroll();

	    if (scrollnattrabajo != null) {
		while (scrollnattrabajo.next()) {
		    // The division name is looked up by division and department within the company. It is
		    // stored in the CODIGODEPARTAMENTO field of record 0. A person without division,
		    // department or position finds nothing, and the field keeps its value.
		    SQLQuery querydivision = Helper.createSQLQuery(this.queryDivisionString);
		    // Columns 0, 1 and 2 of the TNATURALTRABAJO row are the division code, department code
		    // and position code, in the order of queryTpersonaString.
		    querydivision.setString("codigodivision", (String) scrollnattrabajo.get(0));
		    querydivision.setString("codigodepartamento", (String) scrollnattrabajo.get(1));
		    querydivision.setInteger("cpersonaCompania", company);

		    ScrollableResults scrolldivision = querydivision.scroll();

		    if (scrolldivision != null) {
			while (scrolldivision.next()) {
			    tnattrabajo.findRecordByNumber(0).findFieldByName(
				    "CODIGODEPARTAMENTO").setValue(
				    scrolldivision.get(0).toString());
			}
			scrolldivision.close();
		    }
		    // The position description found here replaces whatever is in the CCARGOPERSONA field
		    // of record 0.
		    SQLQuery querycargopersona = Helper
			    .createSQLQuery(this.queryCargoPersonaString);
		    querycargopersona.setString("ccargopersona", (String) scrollnattrabajo.get(2));
		    querycargopersona.setTimestamp(this.fhastaString,
			    ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		    ScrollableResults scrollcargo = querycargopersona.scroll();

		    if (scrollcargo != null) {
			while (scrollcargo.next()) {
			    tnattrabajo.findRecordByNumber(0).findFieldByName(
				    "CCARGOPERSONA").setValue(
				    scrollcargo.get(0).toString());
			}
			scrollcargo.close();
		    }
		}
		scrollnattrabajo.close();
	    }

	    // Old records are cleared first, so the table holds only the page built below.
	    Table tingreso = detail.findTableByName("GTINGRESOS");
	    tingreso.clearRecords();
	    this.maxRecords = tingreso.getRequestedRecords();
	    Integer pageNumber = tingreso.getPageNumber();

	    this.parametrosProcesarG07.clear();
	    this.parametrosProcesarG07Abreviado.clear();
	    // The date is rebuilt from the timestamp's milliseconds; findProcess keeps only its month.
	    findProcess(ccodigonomina, new java.sql.Date(timestampmes.getTime()),
		    "G07", pageNumber, this.maxRecords);

	    // Joins the abbreviations in list order, e.g. [A, B, C] gives "SELECT A, B, C", so column
	    // i of the result lines up with abbreviation i.
	    String queryProcessString = "SELECT ";
	    for (int i = 0; i < this.parametrosProcesarG07.size(); i++) {
		if (i != this.parametrosProcesarG07.size() - 1) {
		    queryProcessString += this.parametrosProcesarG07Abreviado.get(i) + ", ";
		} else {
		    queryProcessString += this.parametrosProcesarG07Abreviado.get(i);
		}
	    }
	    // With no parameter on the page only CPERSONA is read, so no record is built and the page
	    // comes back empty.
	    if (this.parametrosProcesarG07.isEmpty()) {
		queryProcessString += "CPERSONA";
	    }

	    queryProcessString += " FROM TROL" + ccodigonomina
		    + " WHERE CPERSONA=:cpersona AND FHASTA=:fhasta";

	    SQLQuery queryProcess = Helper.createSQLQuery(queryProcessString);
	    queryProcess.setInteger(this.cpersonaString, this.cpersona);
	    queryProcess.setTimestamp(this.fhastaString,
		    ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

	    this.recordId = 0;
	    ScrollableResults scrollProcess = queryProcess.scroll();

	    if (scrollProcess != null) {
		while (scrollProcess.next()) {
		    // For each TROL row, one record is built per parameter, pairing the abbreviation with
		    // the value read from the same position. For example, 3 parameters and 1 row give
		    // records 0, 1 and 2.
		    for (int i = 0; i < this.parametrosProcesarG07.size(); i++) {
			Record record = new Record(this.recordId);
			record.addField(new Field("INGRESO",
				this.parametrosProcesarG07Abreviado.get(i)));
			record.addField(new Field("VALORINGRESO", scrollProcess
				.get(i).toString()));
			tingreso.addRecord(record);
			this.recordId++;
		    }

		}
		scrollProcess.close();

		// The flag is "0" (no more pages) only when fewer records were built than were requested.
		// For example, 10 requested and 7 built gives "0", while 10 built gives "1". It is "1" as
		// well when no page size was requested.
		if ((tingreso.getRequestedRecords() != null)
			&& (tingreso.getRequestedRecords().intValue() > this.recordId)) {
		    tingreso.setHasMorePages("0");
		} else {
		    tingreso.setHasMorePages("1");
		}
	    }

	    // Deductions repeat the income steps with group G08. The page size is kept in a local
	    // variable instead of maxRecords.
	    Table tegreso = detail.findTableByName("GTEGRESOS");
	    tegreso.clearRecords();
	    Integer maxRecordsEgreso = tegreso.getRequestedRecords();
	    Integer pageNumberEgreso = tegreso.getPageNumber();

	    this.parametrosProcesarG08.clear();
	    this.parametrosProcesarG08Abreviado.clear();
	    findProcess(ccodigonomina, new java.sql.Date(timestampmes.getTime()),
		    "G08", pageNumberEgreso, maxRecordsEgreso);

	    String queryProcessEgresoString = "SELECT ";
	    for (int i = 0; i < this.parametrosProcesarG08.size(); i++) {
		if (i != this.parametrosProcesarG08.size() - 1) {
		    queryProcessEgresoString += this.parametrosProcesarG08Abreviado.get(i) + ", ";
		} else {
		    queryProcessEgresoString += this.parametrosProcesarG08Abreviado.get(i);
		}
	    }
	    // As with income, an empty G08 page reads only CPERSONA and builds no deduction records.
	    if (this.parametrosProcesarG08.isEmpty()) {
		queryProcessEgresoString += "CPERSONA";
	    }

	    queryProcessEgresoString += " FROM TROL" + ccodigonomina
		    + " WHERE CPERSONA=:cpersona AND FHASTA=:fhasta";

	    SQLQuery queryProcessEgreso = Helper.createSQLQuery(queryProcessEgresoString);
	    queryProcessEgreso.setInteger(this.cpersonaString, this.cpersona);
	    queryProcessEgreso.setTimestamp(this.fhastaString,
		    ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
	    this.recordId = 0;
	    ScrollableResults scrollProcessEgreso = queryProcessEgreso.scroll();

	    if (scrollProcessEgreso != null) {
		while (scrollProcessEgreso.next()) {
		    for (int i = 0; i < this.parametrosProcesarG08.size(); i++) {
			Record record = new Record(this.recordId);
			record.addField(new Field("EGRESO",
				this.parametrosProcesarG08Abreviado.get(i)));
			record.addField(new Field("VALOREGRESO", scrollProcessEgreso
				.get(i).toString()));
			tegreso.addRecord(record);
			this.recordId++;
		    }
		}
		scrollProcessEgreso.close();
		// Same rule as for income: "0" only when the requested page size exceeds the number of
		// deduction records built.
		if ((tegreso.getRequestedRecords() != null)
			&& (tegreso.getRequestedRecords().intValue() > this.recordId)) {
		    tegreso.setHasMorePages("0");
		} else {
		    tegreso.setHasMorePages("1");
		}
	    }
	}
    }

    /**
     * Consulta los parametros a procesar segun la nomina, el grupo y el mes
     * 
     * @param profile -
     *            codigo de la nomina
     * @param date -
     *            mes
     */
    private void findProcess(String profile, Date date, String grupo, Integer pageNumber,
	    Integer maxrecords) throws Exception {

	// The parameter list itself is paged, so one page of GTINGRESOS or GTEGRESOS corresponds to
	// one page of parameters.
	UtilHB query = new UtilHB(this.queryParametros);

	query.setString("cgruponomina", grupo);
	query.setString("ccodigonomina", profile);
	// The two-digit month, for example "03" for a March date, matches the keys of the decode in
	// queryParametros.
	SimpleDateFormat mes = new SimpleDateFormat("MM");
	query.setString("ref", mes.format(date));
	query.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
	query.setPage(pageNumber);
	query.setRecordperpage(maxrecords);

	ScrollableResults scroll = query.getScroll();

	if (scroll != null) {
	    while (scroll.next()) {
		// Any group other than G07 or G08 reads the rows but stores nothing.
		if ("G07".equals(grupo)) {
		    this.parametrosProcesarG07.add(scroll.get(0).toString());
		    this.parametrosProcesarG07Abreviado.add(scroll.get(1).toString());
		} else if ("G08".equals(grupo)) {
		    this.parametrosProcesarG08.add(scroll.get(0).toString());
		    this.parametrosProcesarG08Abreviado.add(scroll.get(1).toString());
		}
	    }
	    scroll.close();
	}
    }

}
