/*
 * Computes a per-person provision for each row of the payroll table named TROL plus the payroll
 * code, and writes it to that row's PROVISIONXIII column. generateXIII reads the roll date,
 * payroll code and company from the Detail. It then calls getParameters twice to load the G07 and
 * G08 parameters active in the roll month into parallel lists. Parameters flagged aplicaxiii '1'
 * add their abbreviation as a column of a dynamic SELECT, G07 first and G08 after. generarXIII
 * reads each result row by those column positions and issues one UPDATE per person.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

@SuppressWarnings("unchecked")
public class GenerateXIII extends MaintenanceCommand {

	private Timestamp fechaRol;
	private String ccodigonomina;
	private Integer company;
	/**
	 * Number of G07 columns in queryRol; they sit at result indices 1 to parametroG07.
	 */
	private Integer parametroG07 = 0;
	/**
	 * Counts the G08 columns at first, then becomes the index of the last G08 column once
	 * parametroG07 is added to it.
	 */
	private Integer parametroG08 = 0;
	private String fhastaString = "fhasta";
	private String trol = "TROL";
	/**
	 * Start of the dynamic SELECT; CPERSONA stays at index 0 so generarXIII can read the person
	 * code there and the parameter columns from index 1 on.
	 */
	private String queryRol = "SELECT CPERSONA ";
	// Parameters of a group that apply to the payroll in the month given by :ref
	private String queryNominaParametros = "SELECT tnompar.pk.ccodigoparametro, tnompar.abreviado, tnompar.aplicaxiii "
			+ "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, "
			+ "com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom "
			+ "WHERE "
			+ "tnompar.pk.fhasta=:fhasta and "
			+ "tnompar.cgruponomina=:cgruponomina and "
			+ "tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania and "
			+ "tnompar.pk.fhasta=tparnom.pk.fhasta and "
			+ "tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro and "
			+ "tparnom.pk.ccodigonomina=:ccodigonomina and "
			+ "decode(:ref "
			+ ",'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' "
			+ "ORDER BY tnompar.pk.ccodigoparametro";

	/**
	 * The three lists of a group are parallel: position i of the code, abbreviation and aplicaxiii
	 * lists describes the same parameter row, in ccodigoparametro order.
	 */
	private List<String> parametrosProcesarG07 = new ArrayList<String>();
	private List<String> parametrosProcesarG07Abreviado = new ArrayList<String>();
	private List<String> parametrosProcesarG07AplicaXIII = new ArrayList<String>();
	private List<String> parametrosProcesarG08 = new ArrayList<String>();
	private List<String> parametrosProcesarG08Abreviado = new ArrayList<String>();
	private List<String> parametrosProcesarG08AplicaXIII = new ArrayList<String>();
	private String ccodigoNominaString = "ccodigonomina";
	private String companyString = "company";

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {

		Long inicio = ApplicationDates.getDBTimestamp().getTime();

		generateXIII(pDetail);

		TorravioLogger.getLogger().info("RETURN FROM GenerateXIII");

		Long timeseconds = (ApplicationDates.getDBTimestamp().getTime() - inicio) / 1000;

		TorravioLogger.getLogger().info(
				"Tiempo en ejecucion GenerateXIII :" + timeseconds + " seg");
		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	private void generateXIII(Detail pDetail) throws Exception {

		// Roll date, payroll code and company are kept in fields because generarXIII binds them in
		// every per-person UPDATE.
		fechaRol = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL").getValue(), Timestamp.class);
		// The payroll code is concatenated into table names, so identificador rejects anything but
		// letters, digits, _, $ and #.
		this.ccodigonomina = identificador(BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class));
		this.company = pDetail.getCompany();

		// Both groups are loaded before the column list is built, because all G07 columns must
		// precede the G08 columns in the SELECT.
		getParameters("G07", this.ccodigonomina, new Date(fechaRol.getTime()));

		getParameters("G08", this.ccodigonomina, new Date(fechaRol.getTime()));

		for (int i = 0; i < this.parametrosProcesarG07AplicaXIII.size(); i++) {
			if (this.parametrosProcesarG07AplicaXIII.get(i).equals("1")) {
				// The abbreviation is used as a column name; for example, flagged G07 parameters A
				// and B give "SELECT CPERSONA , A, B".
				queryRol = queryRol + ", " + this.parametrosProcesarG07Abreviado.get(i).toString();
				parametroG07++;
			}
		}

		for (int j = 0; j < this.parametrosProcesarG08AplicaXIII.size(); j++) {
			if (this.parametrosProcesarG08AplicaXIII.get(j).equals("1")) {
				queryRol = queryRol + ", " + this.parametrosProcesarG08Abreviado.get(j).toString();
				parametroG08++;
			}
		}

		// G08 columns follow the G07 columns, so parametroG08 becomes the last column index
		parametroG08 = parametroG08 + parametroG07;

		trol = trol + this.ccodigonomina;

		// With payroll code X and columns A and B, the statement becomes "SELECT CPERSONA , A, B
		// FROM TROLX ORDER by CPERSONA".
		queryRol = queryRol + " FROM " + trol + " ORDER by CPERSONA";

		SQLQuery query = Helper.createSQLQuery(queryRol);
		ScrollableResults scroll = query.scroll();
		if (scroll != null) {
			while (scroll.next()) {
				generarXIII(scroll);
			}
		}
		scroll.close();

	}

	private void generarXIII(ScrollableResults scroll) {

		// Example: with two G07 columns and one G08 column, parametroG07 is 2 and parametroG08 is
		// 3. Indices 1 and 2 are added and index 3 is subtracted, so values 1200, 300 and 60 give
		// 1440.
		BigDecimal baseXIII = new BigDecimal(0);

		// G07 columns add to the base, G08 columns subtract from it
		for (int j = 1; j <= parametroG07; j++) {
			baseXIII = baseXIII.add(BeanManager.convertObject(scroll.get(j), BigDecimal.class));
		}

		for (int w = this.parametroG07 + 1; w <= this.parametroG08; w++) {
			baseXIII = baseXIII.subtract(BeanManager.convertObject(scroll.get(w), BigDecimal.class));
		}

		// Scale 2 with half-up rounding, so 1440/12 gives 120.00 and 1000/12 gives 83.33.
		BigDecimal provisionXIII = baseXIII.divide(new BigDecimal(12), 2, BigDecimal.ROUND_HALF_UP);

		String updateProvision = "UPDATE TROL" + this.ccodigonomina 
				+ " SET PROVISIONXIII=:valor" 
				+ " WHERE CPERSONA_COMPANIA=:company" + " AND CCODIGOROL=:ccodigonomina"
				+ " AND FECHAROL=:fechaRol" 
				+ " AND CPERSONA=:cpersona"
				+ " AND FHASTA=:fhasta";

		SQLQuery updateXIII = Helper.createSQLQuery(updateProvision);
		updateXIII.setBigDecimal("valor", provisionXIII);
		updateXIII.setInteger(this.companyString, this.company);
		updateXIII.setString(this.ccodigoNominaString, this.ccodigonomina);
		updateXIII.setTimestamp("fechaRol", this.fechaRol);
		// The person code is read from column 0 and parsed from its string form; a non-numeric
		// value throws NumberFormatException.
		updateXIII.setInteger("cpersona", Integer.parseInt(scroll.get(0).toString()));
		// Only the current version of the row, whose FHASTA is the default expiry timestamp, is
		// updated.
		updateXIII.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		updateXIII.executeUpdate();

	}

	/**
	 * Returns the name unchanged when it is a non-empty run of letters, digits, _, $ or #; null or
	 * any other character throws IllegalArgumentException.
	 */
	private static String identificador(String pNombre) {
		if (pNombre == null || !pNombre.matches("[A-Za-z0-9_$#]+")) {
			throw new IllegalArgumentException("Identificador no valido: " + pNombre);
		}
		return pNombre;
	}

	/**
	 * Runs the parameter query for one group, binding pProfile as the payroll code, and appends
	 * each returned row to that group's three lists.
	 */
	private void getParameters(String pGrupo, String pProfile, Date pDate) {

		UtilHB queryParametros = new UtilHB(this.queryNominaParametros);
		queryParametros.setString("cgruponomina", pGrupo);
		queryParametros.setString(this.ccodigoNominaString, pProfile);
		SimpleDateFormat mes = new SimpleDateFormat("MM");
		// The month is formatted as two digits, so March gives '03', which the query's decode maps
		// to the MARZO flag column.
		queryParametros.setString("ref", mes.format(pDate));

		// Restricts the query to current parameters, whose fhasta is the default expiry timestamp.
		queryParametros.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = queryParametros.getScroll();
		if (scroll != null) {
			while (scroll.next()) {
				if ("G07".equals(pGrupo)) {
					this.parametrosProcesarG07.add(scroll.get(0).toString());
					this.parametrosProcesarG07Abreviado.add(scroll.get(1).toString());
					this.parametrosProcesarG07AplicaXIII.add(scroll.get(2).toString());
				} else if ("G08".equals(pGrupo)) {
					this.parametrosProcesarG08.add(scroll.get(0).toString());
					this.parametrosProcesarG08Abreviado.add(scroll.get(1).toString());
					this.parametrosProcesarG08AplicaXIII.add(scroll.get(2).toString());
				}

			}
			scroll.close();
		}
	}

}
