/*
 * Builds the TNOMINARDEP rows for one company and cut date, for every active employee whose code
 * matches a CODPERSON pattern, after first deleting that company's rows for the same cut date and
 * pattern. executeNormal turns TNOMINAPARAMETROS abbreviations, looked up by group code and
 * CODIGOSRI code, into SQL sum expressions over TNOMINAHISTORICO columns. For each employee it
 * then fills the instance fields with incomes, deductions, earlier accumulations, exemptions and
 * the taxable base, and inserts one row built from those fields. The fields are per-employee
 * scratch state shared by the helpers and insertRegistersRDEP, so the helpers must run in the
 * loop's order before each insert. Most lookups return zero when a query finds no row or a null
 * value.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

import org.hibernate.SQLQuery;

/**
 * Genera los registros de la tabla TNOMINARDEP de cada empleado de la
 * compania para la fecha de corte indicada.
 */
public class FillFileRDEP extends MaintenanceCommand {

    /**
     * Named-parameter keys reused by several queries. VAR_FHASTA binds the default expiry
     * timestamp that marks current rows, VAR_FINAL binds the cut date and VAR_INICIAL binds the
     * start date.
     */
    private static final String VAR_FHASTA = "vfhasta";
    private static final String VAR_FINAL = "vffinal";
    private static final String VAR_INICIAL = "vfinicial";
    /**
     * Group codes compared with TNOMINAPARAMETROS.CGRUPONOMINA in returnFields. Most codes are
     * looked up under VAR_GRUPO. Code 351 combines both groups, and 407 uses only VAR_GRUPO1.
     */
    private static final String VAR_GRUPO = "G07";
    private static final String VAR_GRUPO1 = "G08";
    private static final String VAR_CIA = "vcia";
    private static final String VAR_YEAR = "yyyy";
    /**
     * Appended verbatim to the obtainValue query, so that query must bind :vcia.
     */
    private static final String VAR_CONDITION = "AND CPERSONA_COMPANIA=:vcia";
    /**
     * Carries its own quotes because insertRegistersRDEP appends it directly into the VALUES list
     * as a SQL literal.
     */
    private static final String VAR_ESTABLECIMIENTO = "'001'";


    /**
     * Per-employee amounts written inside the executeNormal loop. insertRegistersRDEP appends them
     * to its SQL text, so their Double.toString form becomes the numeric literal stored in each
     * column.
     */
    private Double sissalnet = 0.0;
    private Double suelsal = 0.0;
    private Double sobsuelcomrum = 0.0;
    private Double intgrabgen = 0.0;
    private Double imprentempl = 0.0;
    private Double partutil = 0.0;
    private Double decimter = 0.0;
    private Double decimcuar = 0.0;
    private Double fondoreserva = 0.0;
    private Double salariodigno = 0.0;
    private Double otrosingrengrav = 0.0;
    private Double inggravconesteempl = 0.0;
    private Double apoperiess = 0.0;
    private Double aporperiessconotrosempls = 0.0;
    private Double valret = 0.0;
    private Double deducvivienda = 0.0;
    private Double deducsalud = 0.0;
    private Double deduceduca = 0.0;
    private Double deducaliment = 0.0;
    private Double deducvestim = 0.0;
    private Double exodiscap = 0.0;
    private Double exotered = 0.0;
    private Double basimp = 0.0;
    /**
     * Nothing in this class assigns imprentcaus, so every inserted row gets 0.0 for IMPRENTCAUS.
     */
    private Double imprentcaus = 0.0;
    private Double valretasuotrosempls = 0.0;
    private Double valimpasuesteempls = 0.0;
    /**
     * Holds a complete SQL string literal, quotes included, because the insert appends it unbound.
     * sumDeductibleExpense sets it before each insert.
     */
    private String observaciones = "";
    /**
     * Text used to build the BigDecimal zero that the lookup helpers return when they find
     * nothing.
     */
    private String encerado = "0.00";
    /**
     * tipoDiscapacidad, porcentajeDiscapacidad and personaDiscapacidad are refreshed per employee
     * by checkDicapacidad. recidenciaTrab is refreshed from the person query row, and all four are
     * bound or appended in the insert.
     */
    private String tipoDiscapacidad = "";
    private Double porcentajeDiscapacidad = 0.0;
    private String recidenciaTrab = "";
    /**
     * Appended unquoted into the insert as the CODIGOPAIS numeric literal.
     */
    private String codPais = "593";
    private Integer personaDiscapacidad = 0;

    
    /**
     * Reads COMPA, CPERIODO, FECHAIN, FECHAFI and CODPERSON from pDetail. CPERIODO is only copied
     * into each row's CPERIODO. The year used for deductibles, accumulations and the tax table
     * comes from FECHAFI instead.
     */
    @Override
    public Detail executeNormal(Detail pDetail) throws Exception {
        Double totalIngresos = 0.0;
        Double gt = 0.0;
        String discapacidad = "";
        final BigDecimal compania = BeanManager.convertObject(pDetail.findFieldByName("COMPA").getValue(), BigDecimal.class);
        String periodo = BeanManager.convertObject(pDetail.findFieldByName("CPERIODO").getValue(), String.class);
        // Each fNNN holds a SQL expression such as nvl(A,0)+nvl(B,0), or "" when nothing is
        // configured. obtainValue sums that expression per employee over the date range.
        final String f301 = this.returnFields(FillFileRDEP.VAR_GRUPO, "301", compania);
        final String f303 = this.returnFields(FillFileRDEP.VAR_GRUPO, "303", compania);
        final String f381 = this.returnFields(FillFileRDEP.VAR_GRUPO, "381", compania);
        final String f305 = this.returnFields(FillFileRDEP.VAR_GRUPO, "305", compania);
        // f311 and f313 start empty, so they always become exactly nvl(PROVISIONXIII,0) and
        // nvl(PROVISIONXIV,0). They never consult TNOMINAPARAMETROS.
        String f311 = "";
        if (f311.length() == 0) {
            f311 += "nvl(PROVISIONXIII,0)";
        } else {
            f311 += "+nvl(PROVISIONXIII,0)";
        }
        String f313 = "";
        if (f313.length() == 0) {
            f313 += "nvl(PROVISIONXIV,0)";
        } else {
            f313 += "+nvl(PROVISIONXIV,0)";
        }
        // PROVISIONFR is added to the configured 315 columns. With none configured, the expression
        // is just nvl(PROVISIONFR,0).
        String f315 = this.returnFields(FillFileRDEP.VAR_GRUPO, "315", compania);
        if (f315.length() == 0) {
            f315 += "nvl(PROVISIONFR,0)";
        } else {
            f315 += "+nvl(PROVISIONFR,0)";
        }
        final String f317 = this.returnFields(FillFileRDEP.VAR_GRUPO, "317", compania);
        // The VAR_GRUPO text is joined after a minus sign. For example, nvl(A,0) and nvl(B,0) give
        // nvl(A,0)-nvl(B,0). If the VAR_GRUPO list is empty, the VAR_GRUPO1 expression is used
        // unchanged.
        String f351 = this.returnFields(FillFileRDEP.VAR_GRUPO1, "351", compania);
        String f351a = this.returnFields(FillFileRDEP.VAR_GRUPO, "351", compania);
        if(f351a.length() > 0){
            f351 = f351 + "-" + f351a;
        }
        final String f407 = this.returnFields(FillFileRDEP.VAR_GRUPO1, "407", compania);
        final String f999 = this.returnFields(FillFileRDEP.VAR_GRUPO, "999", compania);
        final String f405 = this.returnFields(FillFileRDEP.VAR_GRUPO, "405", compania);
        final Timestamp FechaInicial = BeanManager.convertObject(pDetail.findFieldByName("FECHAIN").getValue(), Timestamp.class);
        final Timestamp FechaFinal = BeanManager.convertObject(pDetail.findFieldByName("FECHAFI").getValue(), Timestamp.class);
        final String CodigoPersona = pDetail.findFieldByName("CODPERSON").getStringValue();
        // Rows of the company for the cut date are deleted for the same CODPERSON pattern that
        // selects the employees reinserted below.
        this.deleteRegNominaRDEP(FechaFinal, CodigoPersona, compania);
        // Each row holds, in order: [0] person code, [1] identification type, [2] identification,
        // [3] birth date, [4] identification code and [5] residence code. Only employees with no
        // exit date, or an exit after FechaFinal, are returned.
        final List<Object []> listperson = this.obtainDataPerson(FechaInicial, FechaFinal, CodigoPersona, compania).list();
        for (Object[] data : listperson) {
            // Each amount is the SUM over TNOMINAHISTORICO between FechaInicial and FechaFinal. It
            // is 0.0 when the expression is empty, no row matches, or the query throws.
            this.suelsal = this.obtainValue(f301, data[0].toString(), FechaInicial, FechaFinal, compania);
            this.sobsuelcomrum = this.obtainValue(f303, data[0].toString(), FechaInicial, FechaFinal, compania);
            this.imprentempl = this.obtainValue(f381, data[0].toString(), FechaInicial, FechaFinal, compania);
            this.partutil = this.obtainValue(f305, data[0].toString(), FechaInicial, FechaFinal, compania);
            this.decimter = this.obtainValue(f311, data[0].toString(), FechaInicial, FechaFinal, compania);
            this.decimcuar = this.obtainValue(f313, data[0].toString(), FechaInicial, FechaFinal, compania);
            this.fondoreserva = this.obtainValue(f315, data[0].toString(), FechaInicial, FechaFinal, compania);
            this.otrosingrengrav =this.obtainValue(f317, data[0].toString(), FechaInicial, FechaFinal, compania);
            this.apoperiess =this.obtainValue(f351, data[0].toString(), FechaInicial, FechaFinal, compania);
            this.valret = this.obtainValue(f407, data[0].toString(), FechaInicial, FechaFinal, compania);
            this.salariodigno = this.obtainValue(f999, data[0].toString(), FechaInicial, FechaFinal, compania);
            this.valimpasuesteempls = this.obtainValue(f405, data[0].toString(), FechaInicial, FechaFinal, compania);
            this.recidenciaTrab = data[5].toString();
            // The order matters. deductibleExpense, txR and calculateAge set fields that
            // sumDeductibleExpense and the basimp formula below read. calculateAge also needs the
            // birth date from data[3].
            this.deductibleExpense(data[0].toString(), FechaFinal, compania);
            this.txR(data[0].toString(), FechaFinal);
            this.calculateAge(BeanManager.convertObject(data[3].toString(),Timestamp.class), FechaFinal, compania);

            // checkDicapacidad also refreshes the three disability fields used by the insert. Any
            // value other than "N" gives an exemption of twice the zero-bracket upper limit, so a
            // limit of 11000.0 gives 22000.0.
            discapacidad = this.checkDicapacidad(data[0].toString(), compania);
            if(discapacidad.compareTo("N") != 0){
                this.exodiscap = this.impuestoRenta(FechaFinal, compania) * 2;
            }else{
                this.exodiscap = 0.0;
            }
            // inggravconesteempl leaves out intgrabgen and valimpasuesteempls. totalIngresos
            // includes both, because it is the base for the 50 % cap on deductions.
            this.inggravconesteempl = this.suelsal + this.sobsuelcomrum + this.imprentempl + this.partutil;
            totalIngresos = this.suelsal + this.sobsuelcomrum + this.intgrabgen + this.imprentempl + this.partutil + this.valimpasuesteempls;
            gt = this.sumDeductibleExpense(totalIngresos);

            // checkSalaryNeto yields "2" or "1", which is stored as 2.0 or 1.0.
            this.sissalnet = BeanManager.convertObject(this.checkSalaryNeto(data[0].toString(), compania), Double.class);

            // A base below zero is stored as 0.0: a computed base of -500.0 is written as 0.0.
            this.basimp = Math.max(0.0, suelsal + sobsuelcomrum + intgrabgen + imprentempl + partutil - apoperiess - aporperiessconotrosempls - exodiscap - exotered + valimpasuesteempls - gt);


            // data[4] goes to TIPIDRET and data[2] goes to IDRET. The establishment is the fixed
            // quoted literal.
            this.insertRegistersRDEP(data[0].toString(), BeanManager.convertObject(compania,String.class), FechaFinal, data[4].toString(), data[2].toString(), VAR_ESTABLECIMIENTO, periodo);

        }

        // Pushes the pending delete and the inserts for all employees together, once the loop has
        // finished.
        Helper.flushTransaction();

        return pDetail;
    }

    /**
     * Copies ACUMULADOIR, ACUMULADOIESS and VALORRETENIDOIR for the person and the cut-date year
     * from TNOMINAACUMULADOSANTERIOR into intgrabgen, aporperiessconotrosempls and
     * valretasuotrosempls. Each value is 0.0 when there is no row.
     */
    public void txR(String dataS, Timestamp FechaFinal){
        this.intgrabgen = this.obtainDataIR("ACUMULADOIR", dataS, FechaFinal);
        this.aporperiessconotrosempls = this.obtainDataIR("ACUMULADOIESS", dataS, FechaFinal);
        this.valretasuotrosempls = this.obtainDataIR("VALORRETENIDOIR", dataS, FechaFinal);
    }

    /**
     * Adds the five deduction fields and caps the sum at half of totalIngresos. For example,
     * deductions of 6000.0 against income of 10000.0 are cut to 5000.0 and the warning text is
     * stored in observaciones. Otherwise observaciones becomes the empty literal ''. With zero
     * income, any positive deduction total is capped to 0.0.
     */
    public Double sumDeductibleExpense(Double totalIngresos){
        Double gt = 0.0;
        gt = this.deducaliment + this.deduceduca + this.deducsalud + this.deducvestim + this.deducvivienda;
        if(gt > (totalIngresos / 2)){
            gt = (totalIngresos / 2);
            this.observaciones = "'Gastos personales superan el 50 % del total de Ingresos, prodeda a ajustarlos'";
        }else{
            this.observaciones = "''";
        }
        return gt;
    }

    /**
     * Loads the five deduction fields by parameter code for the cut-date year. It must run before
     * sumDeductibleExpense, which reads them.
     */
    public void deductibleExpense(String dataS, Timestamp FechaFinal, BigDecimal compania)throws Exception{

        this.deducvivienda = this.obtainValueDeducible("0301", dataS, FechaFinal, compania);

        this.deducsalud = this.obtainValueDeducible("0303", dataS, FechaFinal, compania);

        this.deduceduca = this.obtainValueDeducible("0302", dataS, FechaFinal, compania);

        this.deducaliment = this.obtainValueDeducible("0300", dataS, FechaFinal, compania);

        this.deducvestim = this.obtainValueDeducible("0304", dataS, FechaFinal, compania);

    }

    
    /**
     * Selects current records (fhasta equal to the default expiry) of CED or PAS holders employed
     * by the company whose code matches cperson through LIKE. The inner joins drop persons that
     * lack an identification-type or residence mapping. The query is returned unexecuted, ordered
     * by person code.
     */
    public SQLQuery obtainDataPerson(Timestamp Finicial, Timestamp Ffinal, String cperson, BigDecimal compania){
        final String queryDataPerson = "SELECT TN.cpersona, TP.CTIPOIDENTIFICACION, TP.IDENTIFICACION, TNB.FNACIMIENTO, "
            + "TTID.CODIGOIDENTIFICACION, TRES.CODIGOSRI FROM TPERSONA TP, TNATURALTRABAJO TN, TNATURALINFORMACIONBASICA TNB, "
            + "TTIPOSIDENTIFICACIONID TTID, TRESIDENCIAID TRES "
            + " WHERE TN.cpersona_empleadora=:vcia AND TP.cpersona=TN.cpersona "
            + "AND TNB.cpersona=TN.cpersona AND TN.cpersona LIKE :vcodp AND TP.fhasta=TN.fhasta AND TNB.fhasta=TP.fhasta AND TP.fhasta=:vfhasta "
            + "AND TP.ctipoidentificacion IN('CED','PAS') AND (TN.fsalida is null or (TN.fsalida > :vffinal)) "
            + "AND (TP.CTIPOIDENTIFICACION=TTID.CTIPOIDENTIFICACION)"
            + "AND (TP.CRESIDENCIA=TRES.CRESIDENCIA)"
            + "ORDER BY TN.cpersona";
        final SQLQuery queryDataPersonSQL = Helper.createSQLQuery(queryDataPerson);
        queryDataPersonSQL.setTimestamp(FillFileRDEP.VAR_FHASTA,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        queryDataPersonSQL.setTimestamp(FillFileRDEP.VAR_FINAL,Ffinal);
        queryDataPersonSQL.setString("vcodp", cperson);
        queryDataPersonSQL.setBigDecimal("vcia", compania);
        return queryDataPersonSQL;        
    }

    /**
     * Returns the ABREVIADO values for the group, code and company as a sum of nvl terms, keeping
     * only names that are columns of TNOMINAHISTORICO. For example, A and B give
     * "nvl(A,0)+nvl(B,0)", and no match gives "". A repeated abbreviation would be added twice.
     */
    public String returnFields(String codGNomina, String codSri, BigDecimal compania){
    	
        String zdatos = "";
        /*
         * Revision de los abreviados que se usaran creando un string para la
         * consulta, esto es para concatenar los nombres de las columnas que
         * existan en la tabla tnominahistorico
         */

        final String queryParameters = "select ABREVIADO from TNOMINAPARAMETROS WHERE CGRUPONOMINA=:vgruponomina AND CODIGOSRI=:vcodsri AND FHASTA=FNCFHASTA AND CPERSONA_COMPANIA=:vcia";
        final SQLQuery queryParametersSQL = Helper.createSQLQuery(queryParameters);
        queryParametersSQL.setString("vgruponomina", codGNomina);
        queryParametersSQL.setString("vcodsri", codSri);
        queryParametersSQL.setBigDecimal("vcia", compania);
        final List<String> listAbreviado = queryParametersSQL.list();
        // USER_TAB_COLS is Oracle's column dictionary for the current schema. compareTo then
        // requires an exact, case-sensitive match with the stored column name.
        final String queryColumnsDataHistorico = "SELECT COLUMN_NAME FROM USER_TAB_COLS WHERE TABLE_NAME='TNOMINAHISTORICO'";
        final SQLQuery queryColumnsDataHis = Helper.createSQLQuery(queryColumnsDataHistorico);
        final List<String> listColumns = queryColumnsDataHis.list();
        for (String abreviado : listAbreviado) {
            for (String columna : listColumns) {
                if (columna.compareTo(abreviado) == 0) {
                    zdatos = zdatos.concat("nvl(");
                    zdatos = zdatos.concat(abreviado);
                    zdatos = zdatos.concat(",0)");
                    zdatos = zdatos.concat("+");
                }
            }
        }
        // Removes the trailing plus sign left after the last term.
        if (zdatos.length() > 0) {
            zdatos = zdatos.substring(0, zdatos.length() - 1);
        }
    return zdatos;
    }
    
    
    /**
     * Deletes the company's rows whose FEMISION equals the cut date and whose CPERSONA matches the
     * LIKE pattern. Because executeNormal calls it before inserting, a rerun replaces those rows
     * instead of adding duplicates.
     */
    public void deleteRegNominaRDEP(Timestamp fcorte, String cperson, BigDecimal compania) {

		final String queryRegisters = "DELETE FROM TNOMINARDEP WHERE FEMISION = :vffinal AND CPERSONA LIKE :vcodp AND CPERSONA_COMPANIA=:vcia";
        final SQLQuery deleteregisters = Helper.createSQLQuery(queryRegisters);
        deleteregisters.setTimestamp(FillFileRDEP.VAR_FINAL, fcorte);
        deleteregisters.setString("vcodp", cperson);
        deleteregisters.setBigDecimal("vcia", compania);
        deleteregisters.executeUpdate();
    }


    /**
     * Runs SELECT SUM(expression) for one employee, company and date range. A sum over no history
     * rows comes back as a null, which becomes 0.0. If several rows came back, the last one would
     * decide the result.
     */
    public Double obtainValue(String Abreviado, String Empleado, Timestamp Fdesde, Timestamp Fhasta, BigDecimal compania){
        BigDecimal valor = new BigDecimal(this.encerado);
        List<BigDecimal> listvalor = null;
        // An empty expression skips the query, since SELECT SUM() with nothing inside cannot run.
        if(Abreviado.compareTo("") != 0){
            final String queryObtainData = new StringBuilder().append("SELECT SUM(")
            .append(Abreviado)
            .append(") ")
            .append("FROM TNOMINAHISTORICO WHERE CPERSONA=:vcpersona ")
            .append("AND FECHAROL BETWEEN :vfinicial AND :vffinal ")
            .append(FillFileRDEP.VAR_CONDITION)
            .toString();

            final SQLQuery queryObtain = Helper.createSQLQuery(queryObtainData);
            queryObtain.setBigDecimal("vcpersona", BeanManager.convertObject(Empleado,BigDecimal.class));
            queryObtain.setTimestamp(FillFileRDEP.VAR_INICIAL, Fdesde);
            queryObtain.setTimestamp(FillFileRDEP.VAR_FINAL, Fhasta);
            queryObtain.setBigDecimal("vcia", compania);
            // Any query failure becomes 0.0 instead of stopping the run.
            try {
                listvalor = queryObtain.list();
            }catch (Exception e) {
                valor = new BigDecimal(this.encerado);
                return BeanManager.convertObject(valor, Double.class);
            }

            for (BigDecimal val : listvalor) {
                if(val != null){
                    valor = val;
                }else{
                    valor = new BigDecimal(this.encerado);
                }
            }
        }else{
            valor = new BigDecimal(this.encerado);
        }
        return BeanManager.convertObject(valor, Double.class);
    }

    /**
     * Returns VALOR from TNOMINAGASTOSDEDUCIBLES for the parameter, person, company and cut-date
     * year, reading only the current record. With several rows the last one decides, and a null
     * last value or a query failure gives 0.0.
     */
    public Double obtainValueDeducible(String Parametro, String Empleado, Timestamp fechacorte, BigDecimal compania)throws Exception{

        BigDecimal valor = new BigDecimal(this.encerado);
        List<BigDecimal> listvalorDeducible = null;
        if(Parametro.compareTo("") != 0){
            final String queryObtainData = "SELECT VALOR FROM TNOMINAGASTOSDEDUCIBLES WHERE CCODIGOPARAMETRO=:vparametro "
            + "AND CPERSONA=:vcpersona AND PERIODO=:vperiodo AND FHASTA = :vfhasta AND CPERSONA_COMPANIA=:vcia";

            final SQLQuery queryObtainDeducible = Helper.createSQLQuery(queryObtainData);
            queryObtainDeducible.setBigDecimal("vcpersona", BeanManager.convertObject(Empleado,BigDecimal.class));
            queryObtainDeducible.setString("vparametro", Parametro);
            queryObtainDeducible.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            // PERIODO is compared with the cut date's year, formatted with the yyyy pattern.
            queryObtainDeducible.setString("vperiodo", new SimpleDateFormat(FillFileRDEP.VAR_YEAR).format(fechacorte));
            queryObtainDeducible.setBigDecimal("vcia", compania);
            try {
                listvalorDeducible = queryObtainDeducible.list();
            }catch (Exception e) {
                valor = new BigDecimal(this.encerado);
                return BeanManager.convertObject(valor, Double.class);
            }

            for (BigDecimal val : listvalorDeducible) {
                if(val != null){
                    valor = val;
                }else{
                    valor = new BigDecimal(this.encerado);
                }
            }
        }else{
            valor = new BigDecimal(this.encerado);
        }

        return BeanManager.convertObject(valor, Double.class);
    }

    /**
     * Reads one column, chosen by campo, for the person and cut-date year without a company
     * filter. campo is placed into the SELECT text, and txR passes only fixed column names. This
     * method has no try/catch, so a failed query ends executeNormal with an exception.
     */
    public Double obtainDataIR(String campo, String Empleado, Timestamp fechacorte){

        List<BigDecimal> listvalorIR = null;
        BigDecimal valor = new BigDecimal("0.00");
        final String queryObtainDataIR = new StringBuilder().append("SELECT ")
        .append(campo)
        .append(" ")
        .append("FROM TNOMINAACUMULADOSANTERIOR ")
        .append("WHERE FHASTA=:vfhasta ")
        .append("AND PERIODO=:vperiodo AND CPERSONA=:vcpersona")
        .toString();

        final SQLQuery queryObtainIR = Helper.createSQLQuery(queryObtainDataIR);
        queryObtainIR.setBigDecimal("vcpersona", BeanManager.convertObject(Empleado,BigDecimal.class));
        queryObtainIR.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        queryObtainIR.setString("vperiodo", new SimpleDateFormat(FillFileRDEP.VAR_YEAR).format(fechacorte));
        listvalorIR = queryObtainIR.list();
        
        // The last row wins, and a null value gives 0.0.
        for (BigDecimal val : listvalorIR) {
            if(val != null){
                valor = val;
            }else{
                valor = new BigDecimal("0.00");
            }
        }

        return BeanManager.convertObject(valor, Double.class);
    }

    /**
     * Builds the INSERT by mixing bound parameters (person, company, dates and texts) with field
     * values appended as literals. VERSIONCONTROL is set to 0, FDESDE to the database time and
     * FHASTA to the default expiry, so the new row is the current record.
     */
    public void insertRegistersRDEP(String cEmpleado, String CIA, Timestamp fechaRep, String tipoIden, String identificacion, String cEstablecimiento, String periodo){

        final String queryInsert = new StringBuilder().append("INSERT INTO TNOMINARDEP ")
        .append("(CPERSONA, CPERIODO, CPERSONA_COMPANIA, FEMISION, TIPIDRET, IDRET, ESTAB, sissalnet, ")
        .append("suelsal, sobsuelcomrum, intgrabgen, imprentempl, partutil, decimter, decimcuar, ")
        .append("fondoreserva, salariodigno, otrosingrengrav, inggravconesteempl, apoperiess, ")
        .append("aporperiessconotrosempls, deducvivienda, deducsalud, deduceduca, deducaliement, ")
        .append("deducvestim, EXODISCAP, EXOTERED, BASIMP, IMPRENTCAUS, valretASUOTROSEMPLS, VALIMPASUESTEEMPL, ")
        .append("valret, OBSERVACIONES, FHASTA, VERSIONCONTROL, FDESDE,")
        .append("CTIPODISCAPACIDAD,PORCENTAJEDISCAPACIDAD, CPERSONA_DISCAPACITADO, RECIDENCIATRAB, CODIGOPAIS) VALUES (")
        .append(":vcempleado").append(", ").append(":vperiodo").append(", ").append(":vcia").append(", ")
        .append(":vfreport").append(", ").append(":vtipoIden").append(", ").append(":videntificacion").append(", ")
        .append(cEstablecimiento).append(", ").append(sissalnet).append(", ")
        .append(suelsal).append(", ").append(sobsuelcomrum).append(", ").append(intgrabgen).append(", ")
        .append(imprentempl).append(", ").append(partutil).append(", ").append(decimter).append(", ")
        .append(decimcuar).append(", ").append(fondoreserva).append(", ").append(salariodigno).append(", ")
        .append(otrosingrengrav).append(", ").append(inggravconesteempl).append(", ")
        .append(apoperiess).append(", ").append(aporperiessconotrosempls).append(", ")
        .append(deducvivienda).append(", ").append(deducsalud).append(", ").append(deduceduca).append(", ")
        .append(deducaliment).append(", ").append(deducvestim).append(", ").append(exodiscap).append(", ")
        .append(exotered).append(", ").append(basimp).append(", ").append(imprentcaus).append(", ")
        .append(valretasuotrosempls).append(", ").append(valimpasuesteempls).append(", ")
        .append(valret).append(", ").append(observaciones).append(", ").append(":vhasta").append(", ")
        .append(0).append(", ").append(":vdesde").append(", ").append(":vtipodiscapacidad").append(", ")
        .append(porcentajeDiscapacidad).append(", ").append(personaDiscapacidad).append(", ").append(":vrecidenciatrab").append(", ").append(codPais).append(" )").toString();

        final SQLQuery insertRegTable = Helper.createSQLQuery(queryInsert);
        insertRegTable.setString("vperiodo", periodo);
        insertRegTable.setTimestamp("vhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        insertRegTable.setTimestamp("vdesde", ApplicationDates.getDBTimestamp());
        insertRegTable.setTimestamp("vfreport", fechaRep);
        insertRegTable.setString("vtipoIden", tipoIden);
        insertRegTable.setString("videntificacion", identificacion);
        insertRegTable.setBigDecimal("vcempleado", BeanManager.convertObject(cEmpleado, BigDecimal.class));
        insertRegTable.setBigDecimal("vcia", BeanManager.convertObject(CIA, BigDecimal.class));
        insertRegTable.setString("vtipodiscapacidad", tipoDiscapacidad);
        insertRegTable.setString("vrecidenciatrab", recidenciaTrab);
        insertRegTable.executeUpdate();
    }


    /**
     * Counts whole years from fechaNac to fechaActual. If the years differ by 65 but the cut month
     * comes before the birth month, or it is the same month with an earlier day, anios drops to 64
     * and exotered is 0.0. At 65 or more, exotered is twice the zero-bracket upper limit.
     */
    public void calculateAge(Timestamp fechaNac, Timestamp fechaActual, BigDecimal compania){

        Integer anios = (BeanManager.convertObject(new SimpleDateFormat(FillFileRDEP.VAR_YEAR).format(fechaActual),Integer.class)) - (BeanManager.convertObject(new SimpleDateFormat(FillFileRDEP.VAR_YEAR).format(fechaNac),Integer.class));
        Integer meses = (BeanManager.convertObject(new SimpleDateFormat("MM").format(fechaActual),Integer.class)) - (BeanManager.convertObject(new SimpleDateFormat("MM").format(fechaNac),Integer.class));
        Integer dias = (BeanManager.convertObject(new SimpleDateFormat("dd").format(fechaActual),Integer.class)) - (BeanManager.convertObject(new SimpleDateFormat("dd").format(fechaNac),Integer.class));

        if (meses < 0 || (meses == 0 && dias < 0)) {
            anios--;
        }

        if(anios >= 65){
            this.exotered = this.impuestoRenta(fechaActual, compania) * 2;
        }else{
            this.exotered = 0.0;
        }
    }

    /**
     * Returns DISCAPACITADO from the current employee row, or "N" when there is none. A null type
     * becomes "01", a null percentage becomes 0.0, and a null person becomes 999. Without a row the
     * type, percentage and person go back to "", 0.0 and 0.
     */
    public String checkDicapacidad(String cEmpleado, BigDecimal compania){

        // Resets the disability fields before the query, so an employee without a row never keeps
        // the previous employee's values.
        String discap = "N";
        this.tipoDiscapacidad = "";
        this.porcentajeDiscapacidad = 0.0;
        this.personaDiscapacidad = 0;
		final String queryDiscapacidad = "SELECT DISCAPACITADO, CTIPODISCAPACIDAD, PORCENTAJEDISCAPACIDAD, CPERSONA_DISCAPACITADO FROM TNOMINADATOSEMPLEADO WHERE fhasta = :vfhasta and cpersona=:vcper and CPERSONA_COMPANIA=:vcia";
        final SQLQuery queryDiscapacidadSQL = Helper.createSQLQuery(queryDiscapacidad);
        queryDiscapacidadSQL.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        queryDiscapacidadSQL.setBigDecimal("vcper", BeanManager.convertObject(cEmpleado, BigDecimal.class));
        queryDiscapacidadSQL.setBigDecimal("vcia", compania);
        List<Object []> listDiscapacidadSQL = queryDiscapacidadSQL.list();

        for (Object[] reg : listDiscapacidadSQL) {
            discap = reg[0].toString();
            if(reg[1] == null){
                this.tipoDiscapacidad = "01";
            }else{
                this.tipoDiscapacidad = reg[1].toString();
            }

            if(BeanManager.convertObject(reg[2], Double.class) == null){
                this.porcentajeDiscapacidad= 0.0;
            }else{
                this.porcentajeDiscapacidad = BeanManager.convertObject(reg[2], Double.class);
            }

            if(BeanManager.convertObject(reg[3], Integer.class) == null){
                this.personaDiscapacidad = 999;
            }else{
                this.personaDiscapacidad = BeanManager.convertObject(reg[3], Integer.class);
            }

        }
        return discap;
    }

    /**
     * Returns "2" when ASUMEIESS of the current row is "1". It returns "1" for any other value,
     * including when there is no row and asume stays "".
     */
    public String checkSalaryNeto(String cEmpleado, BigDecimal compania){

        String asume = "";
        final String queryAsume = "SELECT ASUMEIESS FROM TNOMINADATOSEMPLEADO WHERE fhasta = :vfhasta and cpersona=:vcper and CPERSONA_COMPANIA=:vcia";
        final SQLQuery queryAsumeSQL = Helper.createSQLQuery(queryAsume);
        queryAsumeSQL.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        queryAsumeSQL.setBigDecimal("vcper", BeanManager.convertObject(cEmpleado, BigDecimal.class));
        queryAsumeSQL.setBigDecimal("vcia", compania);
        List<String> listAsumeSQL = queryAsumeSQL.list();
        for (String reg : listAsumeSQL) {
            asume = reg;
        }
        if(asume.compareTo("1") == 0){
            asume = "2";
        }else{
            asume ="1";
        }
        return asume;
    }

    /**
     * Returns LIMITESUPERIOR of the bracket whose LIMITEINFERIOR is 0, for the cut-date year and
     * company. It is 0.0 when no row exists, and the last row wins. Both callers double the
     * result.
     */
    public Double impuestoRenta(Timestamp fechacorte, BigDecimal compania){
        Double valorIR=0.0;
        final String queryIR = "SELECT LIMITESUPERIOR FROM TNOMINATABLAIMPUESTORENTA WHERE PERIODO=:vperiodo AND LIMITEINFERIOR=0 AND FHASTA= :vfhasta AND CPERSONA_COMPANIA=:vcia";
        final SQLQuery queryIRSQL = Helper.createSQLQuery(queryIR);
        queryIRSQL.setString("vperiodo", new SimpleDateFormat(FillFileRDEP.VAR_YEAR).format(fechacorte));
        queryIRSQL.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        queryIRSQL.setBigDecimal("vcia", compania);
        List<BigDecimal> listqueryIR = queryIRSQL.list();
		for (BigDecimal reg : listqueryIR) {
			valorIR = BeanManager.convertObject(reg, Double.class);
		}
		
        return valorIR;
    }

    /**
     * Does nothing and returns pDetail, so rows written by executeNormal stay in place on
     * reversal.
     */
    @Override
    public Detail executeReverse(Detail pDetail) throws Exception {

        return pDetail;
    }
}
