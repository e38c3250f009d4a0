/*
 * Recomputes the monthly nominal salary, the days worked and the prorated salary for each selected
 * person. It writes them onto existing rows of the payroll roll table named TROL plus the payroll
 * code, for one roll date. setCalculateSalary reads the parameters and the person range, and gets
 * the person list from PayrollHelper. calculateSalary runs for each person: it queries employment
 * dates and the fixed salary value, derives the days, and prorates the salary. updateData writes
 * the full update when the salary column exists in the roll table, and otherwise only the nominal
 * salary and days. The payroll code and salary parameter code are kept in instance fields between
 * these calls, and executeNormal is synchronized so runs on one instance happen one at a time.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.helper.CalculationBase;
import com.torravio.common.helper.Dates;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.general.ParameterHelper;
import com.torravio.payroll.helper.PayrollHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

/**
 * ESTE SOLO ACTUALIZARA EL SUELDO DE LOS QUE FUERON INSERTADOS.
 */
public class PayrollCalculateSalary extends MaintenanceCommand
{

    /**
     * Lazily created shared instance; getInstance creates it under the class lock.
     */
    private static PayrollCalculateSalary instance = null;

    /**
     * Overwritten with TROL plus the payroll code on each run before it is passed to
     * PayrollHelper.
     */
    private String trol = "TROL";

    private List<Integer> personasGenerar = new ArrayList<Integer>();

    private String ccodigonomina;

    private String ccodigoparametroSueldo;

    /**
     * {0} is the payroll-code table suffix, {1} the salary column abbreviation, and {2} an
     * optional fortnight-salary assignment or an empty string.
     */
    private static final String SQLQUERYTROLUPDATE = "UPDATE TROL{0} SET NOMINALMENSUAL=:nominal, DIASTRABAJADOS=:diasTrabajados, {1}=:sueldo {2} WHERE CPERSONA_COMPANIA=:company AND CCODIGOROL=:ccodigoNomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta ";

    @Override
    public synchronized Detail executeNormal(Detail pDetail) throws Exception
    {

        // Elapsed time is measured with database timestamps and logged in whole seconds.
        Long inicio = ApplicationDates.getDBTimestamp().getTime();

        setCalculateSalary(pDetail);

        TorravioLogger.getLogger().info("RETURN FROM PAYROLLCALCULATESALARY (3RO)");

        Long timeseconds = ((ApplicationDates.getDBTimestamp()
                .getTime()) - inicio) / 1000;

        TorravioLogger.getLogger().info("Tiempo en ejecucion PAYROLLCALCULATESALARY :"
                + timeseconds + " seg");

        return pDetail;

    }

    @Override
    public Detail executeReverse(Detail pDetail) throws Exception
    {
        return pDetail;
    }

    public static PayrollCalculateSalary getInstance() throws Exception
    {
        synchronized (PayrollCalculateSalary.class)
        {
            if (instance == null)
            {
                instance = new PayrollCalculateSalary();
            }
        }
        return instance;
    }

    private void setCalculateSalary(Detail pDetail) throws Exception
    {

        ccodigoparametroSueldo = ParameterHelper.getInstance().obtainParameterText("NOMINASUELDO",
                pDetail.getCompany());

        Timestamp fechaRol = BeanManager.convertObject(pDetail.findFieldByName(
                "FECHAROL").getValue(), Timestamp.class);

        ccodigonomina = BeanManager.convertObject(pDetail.findFieldByName(
                "CCODIGONOMINA").getValue(), String.class);

        // The payroll code is joined into table names in SQL text. Only non-empty values made of
        // letters, digits and underscores are accepted; anything else raises CON010.
        if (!isIdentifierPart(ccodigonomina))
        {
            throw new TorravioException("CON010", "PAR\u00c1METRO {0} NO ENVIADO O ENVIADO CON FORMATO ERR\u00d3NEO ", new Object[] {"CCODIGONOMINA" });
        }

        Integer cpersonaDesde = BeanManager.convertObject(pDetail.findFieldByName(
                "CPERSONADESDE").getValue(), Integer.class);

        Integer cpersonaHasta = BeanManager.convertObject(pDetail.findFieldByName(
                "CPERSONAHASTA").getValue(), Integer.class);

        Integer company = pDetail.getCompany();

        trol = "TROL" + ccodigonomina;

        // Only the persons returned here for the company, code range, roll table and date are
        // processed.
        personasGenerar = PayrollHelper.getInstance().obtainCommonProcessPerson(
                company,
                cpersonaDesde, cpersonaHasta,
                trol, fechaRol);

        for (int i = 0; i < personasGenerar.size(); i++)
        {
            calculateSalary(ccodigonomina, new Date(fechaRol.getTime()),
                    company,
                    personasGenerar.get(i));
        }
    }

    private static boolean isIdentifierPart(String value)
    {
        if (value == null || value.length() == 0)
        {
            return false;
        }
        for (char c : value.toCharArray())
        {
            if (!Character.isLetterOrDigit(c) && c != '_')
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the day before the counting start. If the reference date is in the entry month, the
     * floor is the day before entry: an entry on 2024-04-10 gives 2024-04-09. Otherwise it is the
     * last day of the month before the reference date: 2024-04-30 gives 2024-03-31.
     */
    private Date getFfloor(Timestamp frol, Timestamp fingreso)
    {

        Date ffloor = null;

        Calendar cfrol = new GregorianCalendar();
        cfrol.setTime(frol);

        int arol = cfrol.get(Calendar.YEAR);
        int mrol = cfrol.get(Calendar.MONTH);

        Calendar cingreso = new GregorianCalendar();
        cingreso.setTime(fingreso);

        int aingreso = cingreso.get(Calendar.YEAR);
        int mingreso = cingreso.get(Calendar.MONTH);

        if (arol == aingreso && mrol == mingreso)
        {
            cingreso.add(Calendar.DAY_OF_MONTH, -1);
            ffloor = new Date(cingreso.getTimeInMillis());
        }
        else
        {
            // Day 0 resolves to the last day of the previous month
            Calendar c = new GregorianCalendar();
            c.setTime(frol);
            c.set(Calendar.DAY_OF_MONTH, 0);
            ffloor = new Date(c.getTimeInMillis());
        }

        return ffloor;
    }

    private void calculateSalary(String ccodigoNomina,
            Date fechaRol,
            Integer company,
            Integer cpersona)
            throws Exception
    {

        Calendar frolcal = new GregorianCalendar();
        frolcal.setTime(fechaRol);

        // Builds the first and last day of the roll month as yyyy-MM-dd text, for example
        // 2024-02-01 and 2024-02-29, and parses them with Date.valueOf.
        Integer lastDay = frolcal.getActualMaximum(Calendar.DAY_OF_MONTH);

        String monthRol = String.valueOf(frolcal.get(Calendar.MONTH) + 1);
        monthRol = (monthRol.length() == 1 ? "0".concat(monthRol) : monthRol);

        String strDateDesde = MessageFormat.format("{0}-{1}-{2}",
                String.valueOf(frolcal.get(Calendar.YEAR)), monthRol, "01");

        String strDateHasta = MessageFormat.format("{0}-{1}-{2}",
                String.valueOf(frolcal.get(Calendar.YEAR)), monthRol,
                String.valueOf(lastDay));

        SimpleDateFormat mract = new SimpleDateFormat("MM");

        // Joins employment data with the fixed payroll value for the salary parameter. It keeps
        // people with no exit date or with an exit date inside the roll month.
        String queryString = "SELECT tnatwork.fsalida, tnatwork.fingresotrabajo, tdatfij.valor "
                + "FROM com.torravio.hb.persistence.person.natural.Tworknatural tnatwork, com.torravio.hb.persistence.payroll.Tfixeddatapayroll tdatfij "
                + "WHERE tnatwork.pk.cpersona=tdatfij.pk.cpersona and tnatwork.pk.fhasta=tdatfij.pk.fhasta and tnatwork.cpersona_empleadora=:cperEmp and tnatwork.pk.cpersona=:cpersona "
                + "and tnatwork.pk.fhasta=:fhasta and tdatfij.pk.ccodigoparametro=:ccodigoparametrosueldo "
                + "and (tnatwork.fsalida is null OR (tnatwork.fsalida BETWEEN :firstDayRol AND :lastDayRol)) ";

        UtilHB query = new UtilHB(queryString);
        query.setInteger("cpersona", cpersona);
        query.setInteger("cperEmp", company);
        query.setString("ccodigoparametrosueldo", ccodigoparametroSueldo);
        query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        query.setDate("fecharol", fechaRol);

        TorravioLogger.getLogger().error("Fecha DESDE: " + strDateDesde);
        TorravioLogger.getLogger().error("Fecha HASTA: " + strDateHasta);

        query.setDate("firstDayRol", Date.valueOf(strDateDesde));
        query.setDate("lastDayRol", Date.valueOf(strDateHasta));

        ScrollableResults fresultado = query.getScroll();

        while (fresultado.next())
        {
            Object obj[] = fresultado.get();

            Timestamp fsalida = BeanManager.convertObject(obj[0], Timestamp.class);

            Timestamp fingreso = BeanManager.convertObject(obj[1], Timestamp.class);

            // A row without an entry date stops the whole run with error 234.
            if (fingreso == null)
            {
                throw new TorravioException("234", "Error persona" + cpersona, new Object[0]);
            }

            Double nominal = BeanManager.convertObject(obj[2], Double.class);

            // The counting ends at the exit date when there is one, otherwise at the roll date.
            Date froof = (fsalida == null ? fechaRol : new Date(fsalida.getTime()));
            Date ffloor = (getFfloor(new Timestamp(froof.getTime()), fingreso));

            // Days worked is the absolute difference between the end date and the floor from
            // getFfloor.
            Integer ndays = Math.abs(new Dates(froof).substract(new Dates(ffloor)));

            Integer nominaBase = ParameterHelper.getInstance().obtainParameterNumber(
                    "NOMINABASE",
                    company);
            Dates mothbased = new Dates(froof, CalculationBase.getCalculationBase(String
                    .valueOf(nominaBase).concat("/")
                    .concat(String.valueOf(nominaBase))));

            Integer numDiasMes = mothbased.getDaysOfMonth();

            // A 360 base treats every month as 30 days. In February, 28 or more days become 30,
            // and 31 or more days become 30 in any month.
            if ((int) nominaBase == 360)
            {
                if ("02".equals(mract.format(fechaRol)) && ndays >= 28)
                {
                    ndays = 30;
                }
                else if (ndays >= 31)
                {
                    ndays = 30;
                }

                numDiasMes = 30;

            }

            // The salary is nominal / days in month * days worked. For example, 900 / 30 * 21 =
            // 630.
            Double sueldo = getSueldo(nominal, (double) ndays, (double) numDiasMes);

            updateData(ccodigoNomina, fechaRol, company, cpersona, nominal, sueldo, ndays);

        }

        fresultado.close();

    }

    private void updateData(String ccodigoNomina, Date fechaRol, Integer company, Integer cpersona,
            Double nominal, Double sueldo, Integer ndays) throws Exception
    {

        // The salary column is written only if its abbreviation can be selected from the roll
        // table.
        if (parameterIsInTable(returnAbreviadoParametro(ccodigoparametroSueldo)))
        {
            updateSalary(ccodigoNomina, fechaRol, company, cpersona, nominal, sueldo, ndays);
        }
        else
        {
            updateNominalWorkDays(ccodigoNomina, fechaRol, company, cpersona, nominal, ndays);
        }
    }

    private Double getSueldo(Double nominal, Double numDiasTrabajados, Double cantidadDiasMes)
            throws Exception
    {

        return nominal / cantidadDiasMes * numDiasTrabajados;
    }

    private void updateSalary(String ccodigoNomina, Date fechaRol, Integer company,
            Integer cpersona, Double nominal,
            Double sueldo, Integer diasTrabajados) throws Exception
    {

        // Fortnight payment is on when NOMINAPAGAQUINCENA equals 1. It adds a column assignment
        // named by the NOMINAQUINCENADESC abbreviation and binds the amount from PayrollHelper.
        boolean isQuincena = (ParameterHelper.getInstance().obtainParameterNumber(
                "NOMINAPAGAQUINCENA",
                company).compareTo((1)) == 0);

        String extraparameters = "";
        BigDecimal sueldQuin = BigDecimal.ZERO;

        if (isQuincena)
        {

            extraparameters = MessageFormat.format(",{0}=:squincenal ", returnAbreviadoParametro(
                    ParameterHelper.getInstance().obtainParameterText("NOMINAQUINCENADESC",
                            company)));

            sueldQuin = PayrollHelper.getInstance().obtainFortnightlySalary(
                    ParameterHelper.getInstance().obtainParameterText("NOMINAQUINCENA", company),
                    ParameterHelper.getInstance().obtainParameterText("NOMINAPAGAQUINCENA",
                            company),
                    cpersona,
                    company,
                    fechaRol);

        }

        String updateTRol = MessageFormat.format(SQLQUERYTROLUPDATE,
                ccodigoNomina,
                returnAbreviadoParametro(ccodigoparametroSueldo),
                extraparameters);

        SQLQuery queryUp = Helper.createSQLQuery(updateTRol);

        queryUp.setDouble("nominal", nominal);
        queryUp.setInteger("diasTrabajados", diasTrabajados);
        // The prorated salary is stored rounded to 2 decimals with half-up rounding.
        queryUp.setDouble("sueldo", round(sueldo, 2, BigDecimal.ROUND_HALF_UP));
        queryUp.setInteger("company", company);
        queryUp.setString("ccodigoNomina", ccodigoNomina);
        queryUp.setDate("fechaRol", fechaRol);
        queryUp.setInteger("cpersona", cpersona);
        queryUp.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

        if (isQuincena)
        {
            queryUp.setBigDecimal("squincenal", sueldQuin);
        }

        queryUp.executeUpdate();

    }

    private void updateNominalWorkDays(String ccodigoNomina, Date fechaRol, Integer company,
            Integer cpersona, Double nominal, Integer diasTrabajados) throws Exception
    {

        // Same WHERE clause as SQLQUERYTROLUPDATE, but the salary column is left untouched.
        String updateTRol = "UPDATE TROL" + ccodigoNomina
                + " SET NOMINALMENSUAL=:nominal, DIASTRABAJADOS=:diasTrabajados"
                + " WHERE CPERSONA_COMPANIA=:company AND CCODIGOROL=:ccodigoNomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";

        SQLQuery queryUp = Helper.createSQLQuery(updateTRol);

        queryUp.setDouble("nominal", nominal);
        queryUp.setInteger("diasTrabajados", diasTrabajados);

        queryUp.setInteger("company", company);
        queryUp.setString("ccodigoNomina", ccodigoNomina);
        queryUp.setDate("fechaRol", fechaRol);
        queryUp.setInteger("cpersona", cpersona);
        queryUp.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

        queryUp.executeUpdate();

    }

    /**
     * Builds a BigDecimal from the exact binary value of the double, then sets the scale with the
     * given rounding mode.
     */
    public static double round(double unrounded, int precision, int roundingMode)
    {
        BigDecimal bd = new BigDecimal(unrounded);
        BigDecimal rounded = bd.setScale(precision, roundingMode);
        return rounded.doubleValue();
    }

    /**
     * Looks up the column abbreviation of a payroll parameter in its current record. If several
     * rows match, the last one wins; with no rows the result is an empty string.
     */
    private String returnAbreviadoParametro(String ccodigoparametro)
    {
        String abreviado = "";
        String queryString = "SELECT tnp.abreviado "
                + "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnp "
                + "WHERE tnp.pk.ccodigoparametro=:ccodigoparametro and tnp.pk.fhasta=:fhasta";

        UtilHB query = new UtilHB(queryString);
        query.setString("ccodigoparametro", ccodigoparametro);
        query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

        ScrollableResults scroll = query.getScroll();

        if (scroll != null)
        {
            while (scroll.next())
            {
                abreviado = scroll.get(0).toString();
            }
        }

        scroll.close();

        return abreviado;
    }

    // Probes whether the column exists in the payroll table; any failure means it does not
    private Boolean parameterIsInTable(String parameter) throws Exception
    {
        Boolean itIs = false;

        try
        {
            String queryString = "SELECT " + parameter + " FROM TROL" + ccodigonomina;
            SQLQuery query = Helper.createSQLQuery(queryString);
            query.executeUpdate();

            itIs = true;
        }
        catch (Exception e)
        {
            itIs = false;
        }

        return itIs;
    }
}
