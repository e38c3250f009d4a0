/*
 * Writes the reserve-fund value into the TROL roll table for an FR run. It reads the run inputs
 * from the Detail and selects the people through PayrollHelper. For each person whose current
 * payroll data has pagofondos equal to 1, it computes the fund from that person's historical '02'
 * roll row on the same roll date. generatePayrollFR stores the roll date, roll code, company, fund
 * parameter code and base day count in instance fields, which calcularFR, instertFR and
 * parameterIsInTable then read, so those helpers only work after it has run. The class is a lazily
 * created singleton.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.helper.Constant;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.general.ParameterHelper;
import com.torravio.payroll.helper.PayrollHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

/**
 * 
 *         Genera los fondos de reserva (FR) segun el dato ingresado en los Parametros Globales
 * 
 */
public class GeneratePayrollFR extends MaintenanceCommand
{

    private static final long serialVersionUID = 1L;

    private static GeneratePayrollFR instance = null;

    /**
     * Per-run state shared by every helper. It is overwritten on each executeNormal, so the fields
     * reflect only the latest run on the singleton.
     */
    private Timestamp fechaRol;

    private String ccodigonomina;

    private Integer nominabase;

    private Integer company;

    private String codigoFR;

    private String fhastaString = "fhasta";

    private String companyString = "company";

    private String cpersonaString = "cpersona";

    private String ccodigoNominaString = "ccodigonomina";

    private List<Integer> personasGenerar = new ArrayList<Integer>();

    /**
     * Reads the pagofondos flag from the person's current (default expiry) employee payroll
     * record.
     */
    private static final String HQLPAYMENT = "SELECT tnde.pagofondos FROM com.torravio.hb.persistence.payroll.Temployeedatapayroll tnde WHERE tnde.pk.cpersona=:cpersona AND tnde.pk.fhasta=:fhasta";

    /**
     * Column 0 is 8.33% of APORTABLEIESS rounded to two decimals, so 1000 gives 83.30. Column 1 is
     * the days worked. Only the person's current row for roll code '02' on the exact roll date is
     * matched.
     */
    private String querySumFRString = "SELECT ROUND((APORTABLEIESS*8.33/100),2), DIASTRABAJADOS FROM TNOMINAHISTORICO WHERE FECHAROL =:fecha AND CPERSONA =:cpersona" +
            " AND FHASTA=:fhasta AND CCODIGOROL='02'";
    
    /**
     * 
     * Metodo Normal
     */
    @Override
    public synchronized Detail executeNormal(Detail pDetail) throws Exception
    {
        // The synchronized modifier serializes runs on the shared instance, so one run's fields
        // are not replaced by another's while the first is still computing.
        generatePayrollFR(pDetail);
        TorravioLogger.getLogger().error("RETURN FROM GENERATEPAYROLFR (7MO)");
        return pDetail;
    }

    /**
     * Metodo de Reverso
     */
    @Override
    public Detail executeReverse(Detail pDetail) throws Exception
    {
        // Nothing is undone here, so values written by a normal run stay in the roll table.
        return pDetail;
    }

    /**
     * Singleton
     * 
     * @return
     * @throws Exception
     */
    public static GeneratePayrollFR getInstance() throws Exception
    {
        // The class lock keeps two first callers from building two instances. All callers then
        // share the same per-run fields.
        synchronized (GeneratePayrollFR.class)
        {
            if (instance == null)
            {
                instance = new GeneratePayrollFR();
            }
        }
        return instance;
    }

    /**
     * Metodo para calcular los fondos de reserva
     * 
     * @param pDetail
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private void generatePayrollFR(Detail pDetail) throws Exception
    {

        // These fields must be set before calcularFR and instertFR run, since both bind them into
        // their queries.
        fechaRol = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL").getValue(), Timestamp.class);
        ccodigonomina = BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class);
        company = pDetail.getCompany();
        // This parameter code names the fund column. It is abbreviated through PayrollHelper to
        // form the column name in TROL<ccodigonomina>.
        codigoFR = ParameterHelper.getInstance().obtainParameterText("NOMINAFRINGRESO", pDetail.getCompany());

        /* Obtiene nómina base */
        nominabase = ParameterHelper.getInstance().obtainParameterNumber("NOMINABASE", pDetail.getCompany()); 

        // For any other roll code the fields are still refreshed, but nothing is written.
        if ("FR".equals(ccodigonomina))
        {
            Integer cpersonaDesde = BeanManager.convertObject(pDetail.findFieldByName("CPERSONADESDE").getValue(), Integer.class);
            Integer cpersonaHasta = BeanManager.convertObject(pDetail.findFieldByName("CPERSONAHASTA").getValue(), Integer.class);
            

            /* Se obtienen la personas a las cuales se les ingresará el fr */

            personasGenerar = PayrollHelper.getInstance().obtainCommonProcessPerson(company, cpersonaDesde, cpersonaHasta,"TROLFR", fechaRol);

            // People outside the CPERSONADESDE–CPERSONAHASTA range are left to PayrollHelper to
            // exclude via the TROLFR table.
            for (int i=0;i<personasGenerar.size();i++)
            {
                UtilHB queryAsume = new UtilHB(HQLPAYMENT);
                queryAsume.setInteger("cpersona", BeanManager.convertObject(personasGenerar.get(i),Integer.class));
                queryAsume.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP); 
                Integer pagar = BeanManager.convertObject(queryAsume.getObject(), Integer.class);
                // Fund is computed only when pagofondos equals 1; a person without employee data
                // gets none. Element 0 of diferenciaAntiguedad is passed as difMes and element 1
                // as difDay.
                if (pagar != null && pagar.compareTo(Constant.BD_ONE_INTEGER) == 0)
                    calcularFR(personasGenerar.get(i),PayrollHelper.getInstance().diferenciaAntiguedad(personasGenerar.get(i), fechaRol, true)[0],
                            PayrollHelper.getInstance().diferenciaAntiguedad(personasGenerar.get(i), fechaRol, true)[1]);
            }           
        }
    }

    /**
     * 
     * @param cpersona
     * @param difMes
     * @param difDay
     * @throws Exception
     */
    private void calcularFR(Integer cpersona, Double difMes, Double difDay) throws Exception
    {
        SQLQuery querySumFR = Helper.createSQLQuery(querySumFRString);
        querySumFR.setTimestamp("fecha", fechaRol);
        querySumFR.setInteger(cpersonaString, cpersona);
        querySumFR.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        
        
        ScrollableResults scrollFR = null;
        
        try{
            scrollFR = querySumFR.scroll();
            
            if (scrollFR != null)
            {
                // Each matched history row triggers a column-existence check. Rows are skipped
                // silently when the fund column is absent from the roll table.
                while (scrollFR.next())
                    if (parameterIsInTable(codigoFR))
                    {
                        try
                        {
                            // With 13 or more months the full fund is written. At exactly 12 it is
                            // prorated by difDay over 30 days, so 83.30 with difDay 15 gives
                            // 41.65. Any other difMes writes nothing. In both written cases the
                            // days stored are capped at nominabase, so with a base of 30, 31 days
                            // are stored as 30.
                            if (difMes >= 13){
                                if(Double.valueOf(scrollFR.get(1).toString())>nominabase)
                                  instertFR(cpersona,Double.valueOf(scrollFR.get(0).toString()),nominabase);
                                else instertFR(cpersona,Double.valueOf(scrollFR.get(0).toString()),Integer.parseInt(scrollFR.get(1).toString()));
                                }
                                
                            else if (difMes==12)
                                if(Double.valueOf(scrollFR.get(1).toString())>nominabase.doubleValue())
                                    instertFR(cpersona,(Double.valueOf(scrollFR.get(0).toString())/30d*difDay),nominabase);
                                else instertFR(cpersona,(Double.valueOf(scrollFR.get(0).toString())/30*difDay),Integer.parseInt(scrollFR.get(1).toString()));
                        }
                        catch(Exception e)
                        {
                            // Any failure while reading or parsing the row, such as a null column
                            // or a non-integer day string, still writes the person a fund of 0
                            // with nominabase days.
                            instertFR(cpersona,0d,nominabase);
                        }
                    }
            }                      
        }finally{
            if(scrollFR!=null)
                scrollFR.close();
        }
           

    }

    /**
     * 
     * @param cpersona
     * @param FR
     * @param diastrabajados
     * @throws Exception
     */
    private void instertFR(Integer cpersona, Double FR, Integer diastrabajados) throws Exception
    {

        // Only the person's current row for this company, roll code and roll date is updated. The
        // fund column and DIASTRABAJADOS are both overwritten.
        String updateIngreso=new StringBuilder().append("UPDATE TROL").append(ccodigonomina)
                .append(" SET ").append(PayrollHelper.getInstance().obtainAbbreviatedParameter(codigoFR))
                .append("=:valor, DIASTRABAJADOS=:diastrabajados WHERE CPERSONA_COMPANIA=:company")
                .append(" AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta")
                .toString();
        SQLQuery queryUpdateIngresos = Helper.createSQLQuery(updateIngreso);
        queryUpdateIngresos.setDouble("valor", FR);
        queryUpdateIngresos.setInteger("diastrabajados", diastrabajados);
        queryUpdateIngresos.setInteger(companyString, company);
        queryUpdateIngresos.setString(ccodigoNominaString, ccodigonomina);
        queryUpdateIngresos.setTimestamp("fechaRol", fechaRol);
        queryUpdateIngresos.setInteger(cpersonaString, cpersona);
        queryUpdateIngresos.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        queryUpdateIngresos.executeUpdate();
    }

    /**
     * 
     * @param parameter
     * @return
     * @throws Exception
     */
    private Boolean parameterIsInTable(String parameter) throws Exception
    {
        Boolean itIs=false;
        try
        {
            // The column name is concatenated into the SQL rather than bound, because a column
            // cannot be a query parameter.
            String queryString = "SELECT "+PayrollHelper.getInstance().obtainAbbreviatedParameter(parameter)+" FROM TROL"+ccodigonomina;
            SQLQuery query = Helper.createSQLQuery(queryString);
            // The check is only whether the statement runs. Any exception, including one thrown by
            // the abbreviation lookup, yields false.
            query.executeUpdate();
            itIs = true;
        }
        catch(Exception e)
        {
            itIs = false;
        }
        return itIs;
    }
}
