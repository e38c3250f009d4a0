/*
 * Builds and fills a per-payroll working table named TROL plus the current payroll code, and
 * answers the date, day-count, seniority and employee lookups a payroll run needs.
 * createTableNomina reads the current payroll code, then drops and recreates the table. The new
 * table has fixed columns, then one column per process name, then one column per parameter
 * abbreviation enabled for the month. insertFechaRol then adds one row per employee chosen by the
 * profile. The code sits in a field of the single shared instance, so dropTableNomina and
 * insertFechaRol depend on createTableNomina having run first on it. Most queries filter on the
 * default expiry timestamp, and a static list of persons to process is reused until
 * setReloadData(true) forces a rebuild.
 */
package com.torravio.payroll.helper;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.helper.CalculationBase;
import com.torravio.common.helper.Dates;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.general.ParameterHelper;
import com.torravio.hb.persistence.payroll.Tperiodpayroll;
import com.torravio.payroll.maintenance.GenerateParameterTemplate;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

/**
 * Clase que realiza operaciones especificas para las clases de nomina.
 * 
 */
public final class PayrollHelper {

    /**
     * Parameter name used to bind the expiry timestamp in both findIncomes queries.
     */
    private String fhastaString = "fhasta";

    /**
     * Instancia del objeto PayrollHelper para ejecutar solamente una vez
     */
    private static PayrollHelper instance = null;

    /**
     * Static cache filled by obtainCommonProcessPerson and shared by every caller; it is rebuilt
     * only when it is null or reloadData is true.
     */
    private static List<Integer> commonProcessPerson = null;

    /**
     * Finds the period flagged as current (nominaactual '1') in the live version;
     * createTableNomina takes the payroll code from it.
     */
    private String queryCheck = "FROM com.torravio.hb.persistence.payroll.Tperiodpayroll payroll WHERE payroll.nominaactual=:nominaActual AND payroll.pk.fhasta=:fhasta";

    /**
     * Suffix of the working table name. Only createTableNomina sets it, and dropTableNomina and
     * insertFechaRol build "TROL" plus this value, so createTableNomina must run first on the
     * shared instance.
     */
    private String ccodigoNomina;

    /**
     * Starts true, so the first obtainCommonProcessPerson call queries; the method clears it after
     * a rebuild, and setReloadData sets it again.
     */
    private static boolean reloadData = true;

    /**
     * MessageFormat pattern for a year-month-day text that java.sql.Date.valueOf parses. Callers
     * pass the year as a String so MessageFormat does not add locale grouping (2024 would
     * otherwise become "2,024").
     */
    private static final String STRINGDATE = "{0}-{1}-{2}";

    /**
     * Version timestamp set to the default expiry value before the current-period and process-name
     * queries run.
     */
    private Timestamp fhasta;

    /**
     * Lazy singleton created under the class lock. Because there is one instance, ccodigoNomina,
     * fhasta and datoslista are shared by every caller.
     */
    public static PayrollHelper getInstance() throws Exception {
        synchronized (PayrollHelper.class) {
            if (PayrollHelper.instance == null) {
                PayrollHelper.instance = new PayrollHelper();
            }
        }
        return PayrollHelper.instance;
    }

    private PayrollHelper() {
        super();
    }

    /**
     * Returns the nombredias value of each process row in the live version; each value becomes a
     * column name in the TROL table and in the template list.
     */
    private String queryProcess = "select tprocess.nombredias from com.torravio.hb.persistence.payroll.Tprocesspayroll tprocess where tprocess.pk.fhasta=:fhasta";

    /**
     * Binds the group, the payroll code, pDate's two-digit month as ref and the expiry timestamp,
     * then returns an open cursor of (abbreviation, optional additional name) rows. For example, a
     * pDate in March binds ref "03". The caller must close the cursor; fillFields does so.
     */
    public ScrollableResults findIncomes(String pProfile, Date pDate, String pGrupo) throws Exception {
        UtilHB query = new UtilHB(this.consulta);
        query.setString("cgruponomina", pGrupo);
        query.setString("ccodigonomina", pProfile);
        SimpleDateFormat mes = new SimpleDateFormat("MM");
        TorravioLogger.getLogger().error(mes.format(pDate));
        query.setString("ref", mes.format(pDate));
        query.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        return query.getScroll();
    }

    /**
     * Joins the parameter definitions to the parameter-to-payroll links on company, version and
     * parameter code. decode turns ref '01'..'12' into the matching month column, which must equal
     * '1', so only parameters enabled for that month are returned. Any other ref gives null and
     * matches nothing. Ordering by parameter code keeps the column order stable between runs.
     */
    private String consulta = "SELECT tnompar.abreviado,tnompar.adicional FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom WHERE tnompar.pk.fhasta=:fhasta and tnompar.cgruponomina=:cgruponomina and tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania and tnompar.pk.fhasta=tparnom.pk.fhasta and tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro and tparnom.pk.ccodigonomina=:ccodigonomina and decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' ORDER BY tnompar.pk.ccodigoparametro";

    /**
     * Same as consulta, except that the group filter is fixed to both G07 and G08, so one pass
     * returns the parameters of both groups.
     */
    private String consulta1 = "SELECT tnompar.abreviado,tnompar.adicional FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom WHERE tnompar.pk.fhasta=:fhasta and tnompar.cgruponomina in ('G07','G08') and tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania and tnompar.pk.fhasta=tparnom.pk.fhasta and tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro and tparnom.pk.ccodigonomina=:ccodigonomina and decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' ORDER BY tnompar.pk.ccodigoparametro";

    /**
     * Column names gathered for GenerateParameterTemplate. createTableNomina resets the list, and
     * the two-argument findIncomes and fillFieldsProcess() append to it. It is shared on the
     * singleton.
     */
    private List<String> datoslista = new ArrayList<String>();

    /**
     * Binds the same values as the three-argument version but covers both groups. For every row it
     * appends the abbreviation, then the additional name when present, to datoslista. The cursor
     * is already closed when it is returned, so createTableNomina uses datoslista and ignores the
     * return value.
     */
    public ScrollableResults findIncomes(String pProfile, Date pDate) throws Exception {
        UtilHB query = new UtilHB(this.consulta1);
        query.setString("ccodigonomina", pProfile);
        SimpleDateFormat mes = new SimpleDateFormat("MM");
        TorravioLogger.getLogger().error(mes.format(pDate));
        query.setString("ref", mes.format(pDate));
        query.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        ScrollableResults requeridos = query.getScroll();

        if (requeridos != null) {
            while (requeridos.next()) {

                datoslista.add(requeridos.get(0).toString());
                if (requeridos.get(1) != null) {
                    datoslista.add(requeridos.get(1).toString());

                }
            }
            requeridos.close();
        }
        return requeridos;
    }

    /**
     * Returns only the payroll code of the current period; obtainRolCode runs it without touching
     * ccodigoNomina.
     */
    private static final String HQlROLCODE = "select trol.pk.ccodigonomina FROM com.torravio.hb.persistence.payroll.Tperiodpayroll trol WHERE trol.nominaactual=:vnominaActual AND trol.pk.fhasta=:vfhasta ";

    /**
     * {0} is replaced by a TROL table name. ROWNUM=1 reads a single row's FECHAROL, and
     * insertFechaRol writes the same date into every row it inserts.
     */
    private static final String SQLQUERYROLDATE = "SELECT FECHAROL FROM {0} WHERE FHASTA=:vfhasta AND ROWNUM=1";

    /**
     * Smallest person id employed by the company whose identification type is PAS or CED in the
     * live version; the next query takes the largest under the same filter.
     */
    private static final String SQLQUERYFIRSTEMPLOYEE = "select min(a.cpersona) from tpersona a join tnaturaltrabajo b on a.cpersona=b.cpersona and b.cpersona_empleadora=:cia and a.fhasta=:fhasta and b.fhasta=:fhasta and a.ctipoidentificacion in ('PAS','CED')";

    private static final String SQLQUERYLASTEMPLOYEE = "select max(a.cpersona) from tpersona a join tnaturaltrabajo b on a.cpersona=b.cpersona and b.cpersona_empleadora=:cia and a.fhasta=:fhasta and b.fhasta=:fhasta and a.ctipoidentificacion in ('PAS','CED')";

    /**
     * Eligible employees of the company inside an id range. obtainCommonProcessPerson replaces {0}
     * with an extra exit/entry date filter chosen by table name.
     */
    private static final String HQLNATURALWORK = "SELECT TN.pk.cpersona FROM com.torravio.hb.persistence.person.Tperson TP,  com.torravio.hb.persistence.person.natural.Tworknatural TN WHERE TN.cpersona_empleadora =:company  AND TP.pk.cpersona=TN.pk.cpersona AND TP.pk.fhasta=TN.pk.fhasta AND TP.ctipoidentificacion IN('CED','PAS') AND TN.pk.cpersona between :begincperson and :endcperson AND TP.pk.fhasta=:fhasta  {0} ORDER BY TN.pk.cpersona";

    /**
     * {0} is a TROL table name; this lists every person already inserted into it.
     */
    private static final String SQLQUERYROL = "SELECT CPERSONA FROM {0} ORDER BY CPERSONA ";

    /**
     * {0} is replaced by a parameter abbreviation used as the column to read. The roll-date window
     * excludes its start and includes its end.
     */
    private static final String SQLQUERYFORTNIGHTLYSALARY = "select {0} from TNOMINAHISTORICO where ccodigorol=:vccodigorol and cpersona=:vcpersona and cpersona_compania=:vcompany and fhasta=:vfhasta and fecharol > :vbeginDate and fecharol <= :vendDate";

    private static final String HQL_ABBREVIATEDPARAMETER = "SELECT tnp.abreviado FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnp WHERE tnp.pk.ccodigoparametro=:ccodigoparametro and tnp.pk.fhasta=:fhasta";

    /**
     * Entry date of the employment record that has no exit date, meaning the open one.
     */
    private static final String HQL_LASTWORKDAYS = "select tinp.pk.fentrada from Tincomeoutpayroll tinp where tinp.pk.fhasta=:vfhasta and tinp.pk.cpersona=:vcpersona and tinp.fsalida is null ";

    /**
     * Every entry/exit pair of a person, oldest entry first, so diferenciaAntiguedad can add up
     * all the periods.
     */
    private static final String HQLOLDPERSON = "select tinc.pk.fentrada, tinc.fsalida from com.torravio.hb.persistence.payroll.Tincomeoutpayroll tinc where tinc.pk.cpersona=:cpersona and tinc.pk.fhasta=:fhasta order by tinc.pk.fentrada asc";

    /**
     * Returns {days in the base month, days worked} for a person at fechaRol. It reads work
     * records that have no exit or exited before fechaRol, and the last record read decides both
     * values. Days worked is the absolute difference that Dates.substract reports between a roof
     * (the exit date, or fechaRol when there is none) and the floor from getFfloor. With no
     * matching record both values stay 0.
     */
    public Object[] DiasMesDiasTrab(Integer cpersona, Integer company, Date fechaRol) throws Exception {
        SimpleDateFormat mract = new SimpleDateFormat("MM");
        Integer numDiasMes = 0;
        Integer ndays = 0;
        Calendar frolcal = new GregorianCalendar();
        frolcal.setTime(fechaRol);
        String HQL_OBTAINDAYS = "SELECT tnatwork.fsalida, tnatwork.fingresotrabajo FROM com.torravio.hb.persistence.person.natural.Tworknatural tnatwork WHERE tnatwork.cpersona_empleadora=:cperEmp and tnatwork.pk.cpersona=:cpersona and tnatwork.pk.fhasta=:fhasta and (tnatwork.fsalida is null OR tnatwork.fsalida<:fecharol)";

        UtilHB query = new UtilHB(HQL_OBTAINDAYS);
        query.setInteger("cpersona", cpersona);
        query.setInteger("cperEmp", company);
        query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        query.setDate("fecharol", fechaRol);

        ScrollableResults fresultado = query.getScroll();
        TorravioLogger.getLogger().error("Ingresa cpersona" + cpersona);
        try {

            while (fresultado.next()) {
                Object[] obj = fresultado.get();
                Timestamp fsalida = BeanManager.convertObject(obj[0], Timestamp.class);
                Timestamp fingreso = BeanManager.convertObject(obj[1], Timestamp.class);
                // An entry date is required to compute the floor; a missing one aborts with error
                // "234" for that person.
                if (fingreso == null)
                    throw new TorravioException("234","Error persona" + cpersona);
                Date froof = fsalida == null ? fechaRol : new Date(fsalida.getTime());
                Date ffloor = this.getFfloor(new Timestamp(froof.getTime()), fingreso);
                ndays = Math.abs(new Dates(froof).substract(new Dates(ffloor)));
                // Dias de mes base, normalmente 30 / 30 o 28/28.
                Integer nominaBase = ParameterHelper.getInstance().obtainParameterNumber("NOMINABASE",
                        company);
                // The NOMINABASE value N becomes the calculation base text "N/N" (for example 360
                // gives "360/360"), and the month length is taken from the roof date under that
                // base.
                Dates mothbased = new Dates(froof, CalculationBase.getCalculationBase(String.valueOf(nominaBase).concat(
                        "/").concat(String.valueOf(nominaBase))));
                numDiasMes = mothbased.getDaysOfMonth();
                // The month is checked on fechaRol, not on the roof. In February, 28 or more
                // counted days become 30, so a full February counts as a full month. In other
                // months, 31 becomes 30 while smaller counts are kept. For example, 31 days
                // counted in March are reported as 30, and numDiasMes is forced to 30.
                if (nominaBase == 360) {

                    // En base 360 los dias trabajados se limitan a 30
                    if (mract.format(fechaRol).compareTo("02") == 0) {
                        if (ndays >= 28) {
                            ndays = 30;
                        }
                    } else {
                        if (ndays >= 31) {
                            ndays = 30;
                        }
                    }

                    numDiasMes = 30;
                }
            }
        } finally {
            // The cursor is closed even when a missing entry date throws.
            fresultado.close();
        }
        Object[] diasME = new Object[2];
        diasME[0] = numDiasMes;
        diasME[1] = ndays;
        TorravioLogger.getLogger().error("Termina proceso cpersona " + cpersona);
        return diasME;
    }

    /**
     * Chooses the day before counting starts. If entry falls in the same year and month as frol,
     * the floor is the day before entry, so the entry day itself counts. Otherwise DAY_OF_MONTH 0
     * makes the lenient Calendar roll back to the last day of the previous month. For example,
     * with frol 2024-03-20 and entry 2024-03-05 the floor is 2024-03-04; with entry 2023-07-01 it
     * is 2024-02-29.
     */
    private Date getFfloor(Timestamp frol, Timestamp fingreso) {
        Date ffloor = null;
        Calendar cfrol = new GregorianCalendar();
        cfrol.setTime(frol);
        int arol = cfrol.get(Calendar.YEAR);
        int mrol = cfrol.get(Calendar.MONTH);
        Calendar cingreso = new GregorianCalendar();
        cingreso.setTime(fingreso);
        int aingreso = cingreso.get(Calendar.YEAR);
        int mingreso = cingreso.get(Calendar.MONTH);
        if (arol == aingreso && mrol == mingreso) {
            cingreso.add(Calendar.DATE, -1);
            ffloor = new Date(cingreso.getTimeInMillis());
        } else {
            Calendar c = new GregorianCalendar();
            c.setTime(frol);
            c.set(Calendar.DAY_OF_MONTH, 0);
            ffloor = new Date(c.getTimeInMillis());
        }
        return ffloor;
    }

    /**
     * Crea todo el modelo Entidad Relacion de la tabla de nomina (Incluyendo sus relaciones con otras tablas)
     * 
     * @param pProfile
     *            Rol de nomina por el cual filtrar
     * @param pDate
     *            Fecha de inicio de nomina
     * @throws Exception
     */
    public void createTableNomina(String pProfile, Date pDate) throws Exception {
        // Reads the current period to learn the payroll code; a current period must exist, because
        // its code is read straight from the result.
        this.fhasta = ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;
        UtilHB utilHb = new UtilHB(this.queryCheck);
        utilHb.setString("nominaActual", "1");
        utilHb.setTimestamp("fhasta", this.fhasta);
        Tperiodpayroll tpp = (Tperiodpayroll) utilHb.getObject();
        this.ccodigoNomina = tpp.getPk().getCcodigonomina();
        // Dropping first lets a rerun replace the table; dropTableNomina logs and ignores a
        // failure such as a missing table.
        dropTableNomina();
        // Final column order: these fixed columns, the process columns, the G07 parameter columns,
        // TOTALINGRESOS, the G08 parameter columns, TOTALEGRESOS and LIQUIDO. Every added name
        // goes into the DDL unquoted, so each must be a valid identifier and none may repeat, or
        // the create fails.
        String sql = "create table TROL"
                + this.ccodigoNomina
                + " ("
                + "  CPERSONA_COMPANIA number(8),"
                + "  CCODIGOROL        varchar2(2),"
                + "  FECHAROL          date,"
                + "  CPERSONA          number(8),"
                + "  FHASTA            timestamp(6),"
                + "  FDESDE            timestamp(6),"
                + "  VERSIONCONTROL    number(22,0) DEFAULT 0,"
                + "  PROVISIONXIII     number(38,2) DEFAULT 0,"
                + "  PROVISIONXIV      number(38,2) DEFAULT 0,"
                + "  PROVISIONFR       number(38,2) DEFAULT 0,"
                + "  PROVISIONVA       number(38,2) DEFAULT 0,"
                + "  PROVISIONVAADI    number(38,2) DEFAULT 0,"
                + "  APORTABLEIESS     number(38,2) DEFAULT 0,"
                + "  IMPONIBLEIR       number(38,2) DEFAULT 0,"
                + "  GATOSDEDUCIBLES   number(38,2) DEFAULT 0," + "  NOMINALMENSUAL    number(19,6) DEFAULT 0,"
                + "  DIASTRABAJADOS    number(3) DEFAULT 0";

        sql = fillFieldsProcess(sql);

        // Each fillFields call closes its cursor, so a fresh cursor is opened for the G08 group.
        ScrollableResults cursor = findIncomes(pProfile, pDate, "G07");

        sql = fillFields(sql, cursor);

        sql += ", TOTALINGRESOS number(19,6) DEFAULT 0";

        cursor = findIncomes(pProfile, pDate, "G08");

        sql = fillFields(sql, cursor);

        sql += ", TOTALEGRESOS number(19,6) DEFAULT 0";

        sql += ", LIQUIDO number(19,6) DEFAULT 0";

        sql += ")";

        // The DDL is executed and flushed before the template is generated from the new table.
        Helper.createSQLQuery(sql).executeUpdate();
        Helper.flushTransaction();

        // Only for payroll code "02" the template list is rebuilt: it is reset, then filled with
        // the G07/G08 parameter names, the process names and DIASTRABAJADOS, in that order, which
        // differs from the table's column order. The list is then passed to
        // GenerateParameterTemplate along with the table name.
        if (("TROL" + this.ccodigoNomina).compareTo("TROL02") == 0)
        {
            datoslista = new ArrayList<String>();
            this.findIncomes(pProfile, pDate);
            this.fillFieldsProcess();

            datoslista.add("DIASTRABAJADOS");
            new GenerateParameterTemplate().reciveParametros(this.datoslista, "TROL" + this.ccodigoNomina);
        }

    }

    /**
     * Elimina la tabla de nomina sino existe no arroja ningun error
     * 
     * @throws Exception
     */
    public void dropTableNomina() throws Exception {
        // Any exception, including one for a missing table, is logged and swallowed, so the caller
        // goes on to create the table.
        try {
            String sql = "drop table TROL" + this.ccodigoNomina;

            Helper.createSQLQuery(sql).executeUpdate();
            Helper.flushTransaction();
        } catch (Exception e) {
            TorravioLogger.getLogger().error("Error al eliminar tabla TROL!", e);
        }
    }

    /**
     * For each process name appends ", <name> number(19,6) DEFAULT 0" to the DDL text. For
     * example, name X adds ", X number(19,6) DEFAULT 0". A null cursor leaves the text unchanged.
     */
    private String fillFieldsProcess(String pSql) {
        this.fhasta = ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;
        UtilHB utilHb = new UtilHB(this.queryProcess);
        utilHb.setTimestamp("fhasta", this.fhasta);
        ScrollableResults scroll = utilHb.getScroll();
        if (scroll != null) {
            while (scroll.next()) {
                pSql += ", " + scroll.get(0).toString() + " number(19,6) DEFAULT 0";
            }
            scroll.close();
        }
        return pSql;
    }

    /**
     * Same process-name query as the overload above, but the names are appended to datoslista for
     * the template instead of to DDL.
     */
    private void fillFieldsProcess() {
        this.fhasta = ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;
        UtilHB utilHb = new UtilHB(this.queryProcess);
        utilHb.setTimestamp("fhasta", this.fhasta);
        ScrollableResults scroll = utilHb.getScroll();
        if (scroll != null) {
            while (scroll.next()) {
                datoslista.add(scroll.get(0).toString());
            }
            scroll.close();
        }

    }

    /**
     * For each cursor row appends a numeric column for the abbreviation and, when the second value
     * is not null, another for the additional name. The finally block closes the cursor even if a
     * row fails, so callers need not close it.
     */
    public String fillFields(String pSql, ScrollableResults pCursor) throws Exception {
        try {
            while (pCursor.next()) {
                Object[] obj = pCursor.get();
                String abreviado = (String) obj[0];
                pSql += ", " + abreviado + " number(19,6) DEFAULT 0";
                if (pCursor.get(1) != null) {

                    pSql += ", " + pCursor.get(1).toString() + " number(19,6) DEFAULT 0";

                }

            }
        } finally {
            pCursor.close();
        }
        return pSql;
    }

    /**
     * Obtiene todos los codigos de parametros con su respectivo valor nominal
     * 
     * @return ScrollableResults que sigue la forma: cpersona, ccodigoparametro, valor, abreviado
     * @throws Exception
     */
    public ScrollableResults getIncomeValue() throws Exception {
        // Native SQL joining fixed per-person data to the parameter definitions on version,
        // parameter code and company. It returns an open cursor that the caller must close.
        String sql = "select f.CPERSONA, f.CCODIGOPARAMETRO, f.valor, z.ABREVIADO "
                + "from tnominadatosfijos f , TNOMINAPARAMETROS z "
                + "where f.fhasta=:fhasta and z.FHASTA=f.FHASTA and f.CCODIGOPARAMETRO=z.CCODIGOPARAMETRO and f.CPERSONA_COMPANIA=z.CPERSONA_COMPANIA";

        SQLQuery qry = Helper.createSQLQuery(sql);

        qry.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

        return qry.scroll();
    }

    /**
     * Expects a zero-based Calendar month (JANUARY is 0). For February it returns 29 when the year
     * divides by 400, or by 4 but not by 100: 2000 gives 29 and 1900 gives 28. Values outside 0 to
     * 11 throw.
     */
    public Integer diasDelMes(Integer mes, Integer ano) {
        switch (mes.intValue()) {
        case Calendar.FEBRUARY:
            if ((ano % 100 == 0 && ano % 400 == 0) || (ano % 100 != 0 && ano % 4 == 0)) {
                return 29;
            }
            return 28;
        case Calendar.APRIL:
        case Calendar.JUNE:
        case Calendar.SEPTEMBER:
        case Calendar.NOVEMBER:
            return 30;
        case Calendar.JANUARY:
        case Calendar.MARCH:
        case Calendar.MAY:
        case Calendar.JULY:
        case Calendar.AUGUST:
        case Calendar.OCTOBER:
        case Calendar.DECEMBER:
            return 31;
        default:
            throw new IllegalArgumentException("El mes debe estar entre 0 y 11");
        }
    }

    /**
     * Selects the persons to include according to the profile, then inserts one row per person
     * into TROL plus ccodigoNomina. The listed provision and tax columns get 0, and every process
     * and parameter column takes its DEFAULT 0. Each branch binds its own extra parameters, and
     * company and fhasta are bound for all branches after the if chain.
     */
    public void insertFechaRol(String pProfile, Date pDate, Integer company) throws Exception {
        SimpleDateFormat fecRolAct = new SimpleDateFormat("yyyyMM");
        UtilHB queryCpersona;
        // LI selects persons whose exit date equals pDate exactly.
        if (pProfile.equals("LI")) {
            String sql = "select TN.pk.cpersona FROM com.torravio.hb.persistence.person.Tperson TP, com.torravio.hb.persistence.person.natural.Tworknatural TN WHERE TN.cpersona_empleadora =:company  AND TP.pk.cpersona=TN.pk.cpersona AND TP.pk.fhasta=TN.pk.fhasta AND TP.ctipoidentificacion IN('CED','PAS') AND TP.pk.fhasta=:fhasta AND TN.fsalida=:fecRolLI ORDER BY TN.pk.cpersona ";
            queryCpersona = new UtilHB(sql);
            queryCpersona.setDate("fecRolLI", pDate);
        } else if (pProfile.equals("4S")) {
            // 4S and 4C run the same query and differ only in which region parameter filters the
            // employee data. Each selects persons with no exit or an exit in pDate's yyyyMM month,
            // and only their latest entry record, so a rehired person yields one row.
            String regPersona = ParameterHelper.getInstance().obtainParameterText("NOMINAREGISIERRA", company);
            String sql = "select TN.pk.cpersona FROM Tperson TP, Tworknatural TN, Temployeedatapayroll TNDE WHERE TN.cpersona_empleadora = :company AND TP.pk.cpersona = TN.pk.cpersona AND TP.pk.fhasta = TN.pk.fhasta AND TP.ctipoidentificacion IN ('CED','PAS') AND TP.pk.fhasta = :fhasta AND (TN.fsalida is null OR TO_CHAR(TN.fsalida,'YYYYMM') = :fecRA) and TN.fingresotrabajo = (select max (tn1.fingresotrabajo) from Tworknatural tn1 where tn1.cpersona_empleadora =:company and tn1.pk.cpersona = TN.pk.cpersona and tn1.pk.fhasta = :fhasta) AND TNDE.pk.cpersona = TP.pk.cpersona AND TNDE.pk.fhasta = TP.pk.fhasta AND TNDE.cregion = :regPersona ORDER BY TN.pk.cpersona";
            queryCpersona = new UtilHB(sql);
            queryCpersona.setString("regPersona", regPersona);
            queryCpersona.setString("fecRA", fecRolAct.format(pDate));
        } else if (pProfile.equals("4C")) {
            String regPersona = ParameterHelper.getInstance().obtainParameterText("NOMINAREGICOSTA", company);
            String sql = "select TN.pk.cpersona FROM Tperson TP, Tworknatural TN, Temployeedatapayroll TNDE WHERE TN.cpersona_empleadora = :company AND TP.pk.cpersona = TN.pk.cpersona AND TP.pk.fhasta = TN.pk.fhasta AND TP.ctipoidentificacion IN('CED','PAS') AND TP.pk.fhasta = :fhasta AND (TN.fsalida is null OR TO_CHAR(TN.fsalida,'YYYYMM') = :fecRA) and TN.fingresotrabajo = (select max (tn1.fingresotrabajo) from Tworknatural tn1 where tn1.cpersona_empleadora =:company and tn1.pk.cpersona = TN.pk.cpersona and tn1.pk.fhasta = :fhasta) AND TNDE.pk.cpersona = TP.pk.cpersona AND TNDE.pk.fhasta = TP.pk.fhasta AND TNDE.cregion = :regPersona ORDER BY TN.pk.cpersona";
            queryCpersona = new UtilHB(sql);
            queryCpersona.setString("regPersona", regPersona);
            queryCpersona.setString("fecRA", fecRolAct.format(pDate));
        } else if (pProfile.equals("DU")) {
            // DU selects persons with no exit, or an exit in pDate's year or the year before,
            // whose latest entry is no later than the year before pDate's year.
            TorravioLogger.getLogger().info("ENTRA UTILIDADES ROLDU-....-");
            String sql = "select TN.pk.cpersona FROM com.torravio.hb.persistence.person.Tperson TP, com.torravio.hb.persistence.person.natural.Tworknatural TN WHERE TN.cpersona_empleadora =:company  AND TP.pk.cpersona=TN.pk.cpersona AND TP.pk.fhasta=TN.pk.fhasta AND TP.ctipoidentificacion IN('CED','PAS') AND TP.pk.fhasta=:fhasta AND (TN.fsalida is null  OR  TO_CHAR(TN.fsalida,'yyyy') = to_char(:fecRA,'yyyy')-1 OR TO_CHAR(TN.fsalida,'YYYY') = to_char(:fecRA,'YYYY')) and TN.fingresotrabajo = (select max (tn1.fingresotrabajo) from Tworknatural tn1 where tn1.cpersona_empleadora =:company and tn1.pk.cpersona = TN.pk.cpersona and tn1.pk.fhasta = :fhasta AND TO_CHAR(tn1.fingresotrabajo,'yyyy') <= TO_CHAR(:fecRA,'yyyy')-1 ) AND TO_CHAR(TN.fingresotrabajo,'yyyy') <= TO_CHAR(:fecRA,'yyyy')-1 ORDER BY TN.pk.cpersona ";
            queryCpersona = new UtilHB(sql);
            queryCpersona.setDate("fecRA", pDate);
        } else {
            // Default profiles take persons still employed, or leaving in pDate's month (for
            // example "202403"), who entered on or before pDate.
            String sql = "select TN.pk.cpersona FROM com.torravio.hb.persistence.person.Tperson TP, com.torravio.hb.persistence.person.natural.Tworknatural TN WHERE TN.cpersona_empleadora =:company  AND TP.pk.cpersona=TN.pk.cpersona AND TP.pk.fhasta=TN.pk.fhasta AND TP.ctipoidentificacion IN('CED','PAS') AND TP.pk.fhasta=:fhasta AND (TN.fsalida is null  OR  TO_CHAR(TN.fsalida,'YYYYMM')=:fecRA)and TN.fingresotrabajo<=:fecRAC ORDER BY TN.pk.cpersona ";
            queryCpersona = new UtilHB(sql);
            queryCpersona.setString("fecRA", fecRolAct.format(pDate));
            queryCpersona.setDate("fecRAC", pDate);
        }
        queryCpersona.setInteger("company", company);
        queryCpersona.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

        List<Integer> list = queryCpersona.getList();
        for (Integer cpersona : list) {
            // CCODIGOROL receives the profile code, while the table name uses the current payroll
            // code.
            String sqlInsert = "INSERT INTO TROL"
                    + this.ccodigoNomina
                    + " ("
                    + "  CPERSONA_COMPANIA,"
                    + "  CCODIGOROL, "
                    + "  FECHAROL, "
                    + "  CPERSONA, "
                    + "  FHASTA, "
                    + "  FDESDE, "
                    + "  VERSIONCONTROL, "
                    + "  PROVISIONXIII, "
                    + "  PROVISIONXIV, "
                    + "  PROVISIONFR, "
                    + "  PROVISIONVA, "
                    + "  PROVISIONVAADI, "
                    + "  APORTABLEIESS, "
                    + "  IMPONIBLEIR, "
                    + "  GATOSDEDUCIBLES) "
                    + "VALUES (:cpersona_compania, :codigoRol, :fechaRol, :cpersona, :fhasta, :fdesde, 0,0,0,0,0,0,0,0,0)";

            SQLQuery insertFechaRol = Helper.createSQLQuery(sqlInsert);

            insertFechaRol.setInteger("cpersona_compania", company);
            insertFechaRol.setString("codigoRol", pProfile);
            insertFechaRol.setTimestamp("fechaRol", pDate);
            insertFechaRol.setInteger("cpersona", cpersona);
            insertFechaRol.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            // FDESDE records the database time of insertion, and FHASTA marks the row as the live
            // version.
            insertFechaRol.setTimestamp("fdesde", ApplicationDates.getDBTimestamp());

            insertFechaRol.executeUpdate();
        }
    }

    public String obtainRolCode() {
        UtilHB utilHb = new UtilHB(PayrollHelper.HQlROLCODE);
        utilHb.setString("vnominaActual", "1");
        utilHb.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        return (String) utilHb.getObject();
    }

    /**
     * trol is the table name, placed into the FROM clause via MessageFormat.
     */
    public Timestamp obtainRolDate(String trol) {
        SQLQuery query = Helper.createSQLQuery(MessageFormat.format(PayrollHelper.SQLQUERYROLDATE, trol));
        query.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        return (Timestamp) query.uniqueResult();
    }

    /**
     * Returns the smallest matching person id, or 1000 when the result is empty or the aggregate
     * is null.
     */
    public Integer obtainfirstEmployee(Integer company) {
        SQLQuery query = Helper.createSQLQuery(PayrollHelper.SQLQUERYFIRSTEMPLOYEE);
        query.setInteger("cia", company);
        query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        List<BigDecimal> res = query.list();
        return res.isEmpty() || res.get(0) == null ? 1000 : res.get(0).intValue();
    }

    /**
     * Returns the largest matching person id, or 1000 when the result is empty or the aggregate is
     * null.
     */
    public Integer obtainLastEmployee(Integer company) {
        SQLQuery query = Helper.createSQLQuery(PayrollHelper.SQLQUERYLASTEMPLOYEE);
        query.setInteger("cia", company);
        query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        List<BigDecimal> res = query.list();
        return res.isEmpty() || res.get(0) == null ? 1000 : res.get(0).intValue();
    }

    /**
     * The flag is static, so the reload affects every caller of obtainCommonProcessPerson.
     */
    public void setReloadData(boolean load) {
        PayrollHelper.reloadData = load;
    }

    /**
     * Returns the persons who are both eligible in the id range and present in the given TROL
     * table, in the table's order. The result is cached statically, and later calls return it
     * unchanged, whatever their arguments, until setReloadData(true). The date filter depends on
     * trol: TROLLI keeps exits in the roll month, TROLDU adds no filter, and any other table keeps
     * persons still employed who entered by the roll month, or whose exit comes after it.
     */
    @SuppressWarnings("unchecked")
    public List<Integer> obtainCommonProcessPerson(Integer company, Integer cpersonaDesde, Integer cpersonaHasta,
            String trol,
            Timestamp fechaRol) {
        if (PayrollHelper.commonProcessPerson == null || PayrollHelper.reloadData) {
            String sql = PayrollHelper.HQLNATURALWORK.replaceAll(
                    "\\{0\\}",
                    trol.compareTo("TROLLI") == 0 ? "AND to_date(to_char(TN.fsalida, 'yyyymm'),'yyyymm') = to_date(to_char(:vfecharol, 'yyyymm'), 'yyyymm')"
                            : trol.compareTo("TROLDU") == 0 ? "" : "AND ((TN.fsalida is null and to_date(to_char(TN.fingresotrabajo, 'yyyymm'),'yyyymm') <= to_date(to_char(:vfecharol, 'yyyymm'),'yyyymm')) or (to_date(to_char(TN.fsalida, 'yyyymm'),'yyyymm') > to_date(to_char(:vfecharol, 'yyyymm'),'yyyymm')))");

            UtilHB utilHb = new UtilHB(sql);
            utilHb.setInteger("company", company);
            utilHb.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            utilHb.setInteger("begincperson", cpersonaDesde);
            utilHb.setInteger("endcperson", cpersonaHasta);
            utilHb.setTimestamp("vfecharol", fechaRol);
            List<Integer> commonNaturaWorkPerson = utilHb.getList(true);
            SQLQuery query = Helper.createSQLQuery(MessageFormat.format(PayrollHelper.SQLQUERYROL, trol));
            List<BigDecimal> list = query.list();
            PayrollHelper.commonProcessPerson = new ArrayList<Integer>();
            for (BigDecimal persons : list) {
                for (int i = 0; i < commonNaturaWorkPerson.size(); i++) {
                    // Integer is compared to int, so the value is unboxed and compared by number.
                    // A person listed twice in either list is added once per match.
                    if (commonNaturaWorkPerson.get(i) == persons.intValue()) {
                        PayrollHelper.commonProcessPerson.add(persons.intValue());
                    }
                }
            }
            // Clearing the flag makes later calls return the cached list without querying.
            PayrollHelper.reloadData = false;
        }
        return PayrollHelper.commonProcessPerson;
    }

    /**
     * Reads the history value for the column named by the parameter's abbreviation, from rolls
     * dated after the 1st and up to the 15th of frol's month. For example, frol 2024-03-28 gives
     * the window 2024-03-01 (excluded) to 2024-03-15 (included). Only the first row is used, and
     * no row gives ZERO.
     */
    public BigDecimal obtainFortnightlySalary(String columncode, String vccodigorol, Integer vcpersona,
            Integer vcompany, Date frol) {
        Calendar auxDate = GregorianCalendar.getInstance();
        auxDate.setTime(frol);
        auxDate.set(Calendar.DAY_OF_MONTH, 1);
        Date beginDate = new Date(auxDate.getTimeInMillis());
        auxDate.set(Calendar.DAY_OF_MONTH, 15);
        Date endDate = new Date(auxDate.getTimeInMillis());
        BigDecimal salary = BigDecimal.ZERO;
        String sqlquery = MessageFormat.format(PayrollHelper.SQLQUERYFORTNIGHTLYSALARY,
                obtainAbbreviatedParameter(columncode));
        SQLQuery query = Helper.createSQLQuery(sqlquery);
        query.setString("vccodigorol", vccodigorol);
        query.setInteger("vcpersona", vcpersona);
        query.setInteger("vcompany", vcompany);
        query.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        query.setDate("vbeginDate", beginDate);
        query.setDate("vendDate", endDate);
        ScrollableResults scrollvalue = query.scroll();
        if (scrollvalue != null) {
            if (scrollvalue.next()) {
                salary = BeanManager.convertObject(scrollvalue.get(0), BigDecimal.class);
            }
            scrollvalue.close();
        }
        return salary;
    }

    /**
     * Returns the abbreviation from the last row read, or "" when no row matches.
     */
    public String obtainAbbreviatedParameter(String ccodigoparametro) {
        String abreviado = "";
        UtilHB query = new UtilHB(PayrollHelper.HQL_ABBREVIATEDPARAMETER);
        query.setString("ccodigoparametro", ccodigoparametro);
        query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        ScrollableResults scroll = query.getScroll();
        if (scroll != null) {
            while (scroll.next()) {
                abreviado = scroll.get(0).toString();
            }
            scroll.close();
        }
        return abreviado;
    }

    /**
     * Returns whole years between the open record's entry date and the database date, using
     * integer division of the day difference by 365. For example, a difference of 800 gives 2.
     * With no open record it returns 0.
     */
    public Integer obtainLastWorkYear(Integer cpersona) throws Exception {
        UtilHB utilhb = new UtilHB();
        utilhb.setSentence(PayrollHelper.HQL_LASTWORKDAYS);
        utilhb.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        utilhb.setInteger("vcpersona", cpersona);
        Date fentrada = BeanManager.convertObject(utilhb.getObject(), Date.class);
        Integer antiguedad = 0;
        if (fentrada != null) {
            Dates ffloor = new Dates(fentrada);
            Dates fceil = new Dates(ApplicationDates.getDBDate());
            Integer ndays = Math.abs(fceil.substract(ffloor));
            antiguedad = ndays / 365;
        }
        return antiguedad;
    }

    /**
     * objPeriodo[0] is the start month and objPeriodo[1] the end month, both one-based. The end is
     * the last day of the end month in anoInt. The post-decrement then makes the start the first
     * day of the start month in the year before. For example, {12, 11} with 2024 gives 2023-12-01
     * to 2024-11-30.
     */
    public Date[] obtainPeriodRange(Object[] objPeriodo, Integer anoInt) throws Exception {
        Date[] rangeDates = new Date[2];
        String dayshasta = PayrollHelper.getInstance().getDayFromMonth(Integer.parseInt(objPeriodo[1].toString()),
                anoInt);
        String monthhasta = StringUtils.leftPad(objPeriodo[1].toString(), 2, '0');
        String strDateHasta = MessageFormat.format(PayrollHelper.STRINGDATE, String.valueOf(anoInt--), monthhasta,
                dayshasta);
        String monthdesde = StringUtils.leftPad(objPeriodo[0].toString(), 2, '0');
        String strDateDesde = MessageFormat.format(PayrollHelper.STRINGDATE, String.valueOf(anoInt), monthdesde, "01");
        rangeDates[0] = Date.valueOf(strDateDesde);
        rangeDates[1] = Date.valueOf(strDateHasta);
        return rangeDates;
    }

    /**
     * Counts from the latest entry among finished (exit-date) records. The range ends on the last
     * day of the roll month and starts on the entry's month and day in the roll year. It starts in
     * the year before when that day falls after the roll date. For example, roll 2024-03-15 and
     * entry 2019-06-10 compare 2019-06-10 with 2019-03-15, so the range runs from 2023-06-10 to
     * 2024-03-31.
     */
    public Date[] obtainPeriodRangeVacations(Timestamp fRol, Integer cpersona, Integer company) throws Exception {
        Date fecEntEmp = null;
        String HQL_NATWOR = "SELECT max(tnatwork.fingresotrabajo) FROM com.torravio.hb.persistence.person.natural.Tworknatural tnatwork WHERE tnatwork.pk.cpersona=:cpersona AND tnatwork.pk.fhasta=:fhasta AND tnatwork.cpersona_empleadora=:company AND tnatwork.fsalida is NOT NULL Group by tnatwork.pk.cpersona ";
        UtilHB utilEnt = new UtilHB(HQL_NATWOR);
        utilEnt.setInteger("cpersona", cpersona);
        utilEnt.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        utilEnt.setInteger("company", company);

        ScrollableResults scroll = utilEnt.getScroll();
        if (scroll != null) {
            try {
                while (scroll.next()) {
                    if (scroll.get(0) != null) {
                        fecEntEmp = Date.valueOf(scroll.get(0).toString());
                    }
                }
            } finally {
                scroll.close();
            }
        }

        Date[] rangeDates = new Date[2];

        Calendar frolcal = new GregorianCalendar();
        frolcal.setTime(fRol);
        Integer lastDay = frolcal.getActualMaximum(Calendar.DAY_OF_MONTH);

        Calendar fentcal = new GregorianCalendar();
        fentcal.setTime(fecEntEmp);

        // Calendar months are zero-based, so 1 is added and the result padded to two digits for
        // the date text.
        String monthTo = String.valueOf((frolcal.get(Calendar.MONTH) + 1));
        monthTo = monthTo.length() == 1 ? "0".concat(monthTo) : monthTo;

        String strfecHasta = MessageFormat.format(PayrollHelper.STRINGDATE, String.valueOf(frolcal.get(Calendar.YEAR)),
                monthTo, String.valueOf(lastDay));

        String monthFrom = String.valueOf((fentcal.get(Calendar.MONTH) + 1));
        monthFrom = monthFrom.length() == 1 ? "0".concat(monthFrom) : monthFrom;
        String dayFrom = String.valueOf(fentcal.get(Calendar.DAY_OF_MONTH));
        dayFrom = dayFrom.length() == 1 ? "0".concat(dayFrom) : dayFrom;

        String strDateDesde = null;
        Calendar frolCalComparar = new GregorianCalendar();
        frolCalComparar.setTime(frolcal.getTime());
        // Moving the roll date into the entry year lets the comparison look only at month, day and
        // time.
        frolCalComparar.set(Calendar.YEAR, fentcal.get(Calendar.YEAR));

        if (fentcal.getTimeInMillis() > frolCalComparar.getTimeInMillis()) {
            strDateDesde = MessageFormat.format(PayrollHelper.STRINGDATE, String.valueOf(frolcal.get(Calendar.YEAR) - 1),
                    monthFrom, dayFrom);
        } else {
            strDateDesde = MessageFormat.format(PayrollHelper.STRINGDATE, String.valueOf(frolcal.get(Calendar.YEAR)),
                    monthFrom, dayFrom);
        }

        TorravioLogger.getLogger().error("fecha desde Vacaciones " + strDateDesde);
        TorravioLogger.getLogger().error("fecha hasta Vacaciones " + strfecHasta);

        rangeDates[0] = Date.valueOf(strDateDesde);
        rangeDates[1] = Date.valueOf(strfecHasta);

        return rangeDates;
    }

    /**
     * Always the whole calendar year before the roll year. For example, a roll in 2024 gives
     * 2023-01-01 to 2023-12-31.
     */
    public Date[] obtainPeriodRangeUtilities(Timestamp fRol) throws Exception {
        Date[] rangeDates = new Date[2];
        Calendar frolcal = new GregorianCalendar();
        frolcal.setTime(fRol);
        String strDateDesde = MessageFormat.format(PayrollHelper.STRINGDATE, String.valueOf(frolcal.get(Calendar.YEAR) - 1),
                "01", "01");
        String strDateHasta = MessageFormat.format(PayrollHelper.STRINGDATE, String.valueOf(frolcal.get(Calendar.YEAR) - 1),
                "12", "31");
        rangeDates[0] = Date.valueOf(strDateDesde);
        rangeDates[1] = Date.valueOf(strDateHasta);
        return rangeDates;
    }
    
    /**
     * Unlike diasDelMes, this takes a one-based month and returns the day count as text for date
     * building. It uses the same leap-year rule, and any month outside 1 to 12 throws.
     */
    public String getDayFromMonth(Integer month, Integer ano) {
        // Meses numerados de 1 a 12
        switch (month) {
        case 1:
        case 3:
        case 5:
        case 7:
        case 8:
        case 10:
        case 12:
            return "31";
        case 2:
            if ((ano % 100 == 0 && ano % 400 == 0) || (ano % 100 != 0 && ano % 4 == 0)) {
                return "29";
            }
            return "28";
        case 4:
        case 6:
        case 9:
        case 11:
            return "30";
        default:
            throw new IllegalArgumentException("El mes debe estar entre 0 y 11");
        }
    }

    /**
     * Adds up, over every employment record, the difference between exit (or fechaRol for an open
     * record) and entry. It then splits the total on a 360- or 365-day year: days = total mod base
     * + 1, months = floor(total / base × 12). For example, 400 on base 365 gives 36 days and
     * floor(13.15) = 13 months. Returns {months, days}, with whole years included in the months.
     */
    public Double[] diferenciaAntiguedad(Integer cpersona, Timestamp fechaRol, boolean is360) throws Exception {
        int base = is360 ? 360 : 365;
        UtilHB utilHb = new UtilHB(PayrollHelper.HQLOLDPERSON);
        utilHb.setInteger("cpersona", cpersona);
        utilHb.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        List<Object[]> lstPersonas = utilHb.getList();
        Double difMes = 0.0;
        Double difDay = 0.0;
        Double[] mesesDias = new Double[2];
        for (Object[] objects : lstPersonas) {
            Date fecIng = BeanManager.convertObject(objects[0], Date.class);
            Date fecSal = BeanManager.convertObject(objects[1], Date.class);
            fecSal = fecSal == null ? BeanManager.convertObject(fechaRol, Date.class) : fecSal;
            Dates fecSuperior = new Dates(fecSal);
            Dates fecInferior = new Dates(fecIng);
            TorravioLogger.getLogger().info("Meses Superior: " + fecSuperior + " Mesinferior:" + fecInferior);
            difMes = difMes + fecSuperior.substract(fecInferior);
        }
        TorravioLogger.getLogger().info("total dias : " + difMes);
        difDay = difMes - base * Math.floor(difMes / base) + 1;
        difMes = Math.floor((difMes / base) * 12);
        mesesDias[0] = difMes;
        mesesDias[1] = difDay;
        TorravioLogger.getLogger().info("Meses : " + mesesDias[0] + "  Dias:" + mesesDias[1]);
        return mesesDias;
    }

    /**
     * Converts the months from a 365-day base into whole years by integer division, so 13 months
     * gives 1.
     */
    public int obtainYearsOld(Integer cpersona, Timestamp fechaRol) throws Exception {
        int diffMes = diferenciaAntiguedad(cpersona, fechaRol, false)[0].intValue();
        return diffMes / 12;
    }
}
