package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.general.ParameterHelper;
import com.torravio.hb.persistence.person.natural.Tadditionalinformationnatural;
import com.torravio.hb.persistence.person.natural.TadditionalinformationnaturalKey;
import com.torravio.payroll.helper.PayrollHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

/**
 * 
 *         Genera el rol de utilidades (DU) segun el dato ingresado en los Parametros Globales
 * 
 */
public class GeneratePayrollDU extends MaintenanceCommand
{

    private static GeneratePayrollDU instance = null;

    private Integer nominabase;

    private Integer salariominimovital;

    private String fhastaString = "fhasta";

    private String companyString = "company";

    private String cpersonaString = "cpersona";

    private String ccodigoNominaString = "ccodigonomina";

    private List<Integer> personasGenerar = new ArrayList<>();

    
    private String trol = "TROL";
    
    /**
     * Days worked by one person in the utilities period, summed over current history rows of the
     * monthly payroll code.
     */
    private String querySumDU = "SELECT SUM(DIASTRABAJADOS) FROM TNOMINAHISTORICO WHERE FECHAROL BETWEEN :fechadesde AND :fechahasta AND CPERSONA =:cpersona" +
    		" AND FHASTA=:fhasta AND CCODIGOROL=:ccodRol";
    
    /**
     * Gives the company-wide totals used as denominators in processDU. These are total days and
     * total days times dependants, over CED or PAS employees who are still employed or left in the
     * role year or the year before. Their entry year must be the year before the role year or
     * earlier, as for the DU roll's people. Only current records (default expiry) are joined.
     */
    private String querySumTotDaEmp = "SELECT SUM(th.DIASTRABAJADOS), sum(th.DIASTRABAJADOS * tna.NUMEROCARGAS) "+
                                      "FROM TNOMINAHISTORICO th, TNATURALINFORMACIONADICIONAL tna " + 
									"WHERE th.FECHAROL BETWEEN :fechadesde AND :fechahasta AND th.FHASTA=:fncfhasta AND th.CCODIGOROL=:codRol " +
									"and th.cpersona=tna.cpersona and tna.FHASTA=:fncfhasta AND th.CPERSONA in (" +
									"select TN.cpersona " + "FROM TPERSONA TP, TNATURALTRABAJO TN " +
									"WHERE TN.cpersona_empleadora =:company  AND TP.cpersona=TN.cpersona AND TP.fhasta=TN.fhasta " +
									"AND TP.ctipoidentificacion IN('CED','PAS') " + "AND TP.fhasta=:fncfhasta " +
									"AND (TN.fsalida is null  OR  TO_CHAR(TN.fsalida,'YYYY') = to_char(:fechaRol,'YYYY')-1 OR " +
									"TO_CHAR(TN.fsalida,'YYYY') = to_char(:fechaRol,'YYYY')) " +
									"AND TO_CHAR(TN.fingresotrabajo,'YYYY') <= TO_CHAR(:fechaRol,'YYYY')-1"+ 
									")";
    
    
    /**
     * 
     * Metodo Normal
     */
    @Override
    public Detail executeNormal(Detail pDetail) throws Exception
    {
        Long inicio = ApplicationDates.getDBTimestamp().getTime();
        Integer company = pDetail.getCompany();
        String ccodigonomina = BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class);
        Timestamp fechaRol = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL").getValue(), Timestamp.class);
        Integer cpersonaDesde = BeanManager.convertObject(pDetail.findFieldByName("CPERSONADESDE").getValue(), Integer.class);
        Integer cpersonaHasta = BeanManager.convertObject(pDetail.findFieldByName("CPERSONAHASTA").getValue(), Integer.class);       
        generatePayrollDU(company, ccodigonomina, fechaRol, cpersonaDesde, cpersonaHasta);
        TorravioLogger.getLogger().info("RETURN FROM GENERATEPAYROLLDU (8VO)");
        // Integer division truncates, so runs shorter than one second log 0.
        Long timeseconds = ((ApplicationDates.getDBTimestamp().getTime() - inicio) / 1000);
        TorravioLogger.getLogger().info("Tiempo en ejecucion GENERATEPAYROLLDU :" + timeseconds + " seg");
        return pDetail;
    }

    /**
     * Metodo de Reverso
     */
    @Override
    public Detail executeReverse(Detail pDetail) throws Exception
    {
        return pDetail;
    }

    /**
     * Singleton
     * 
     * @return
     * @throws Exception
     */
    public static GeneratePayrollDU getInstance() throws Exception
    {
        synchronized (GeneratePayrollDU.class)
        {
            if (instance == null)
            {
                instance = new GeneratePayrollDU();
            }
        }
        return instance;
    }

    /**
     * Metodo para calcular las utilidades
     * 
     * @throws Exception
     */
    private void generatePayrollDU(Integer company, String ccodigonomina, Timestamp fechaRol, Integer cpersonaDesde, Integer cpersonaHasta) throws Exception
    {
        /* Obtiene nómina base y el sueldo mínimo vital */
        nominabase = ParameterHelper.getInstance().obtainParameterNumber("NOMINABASE", company);
        salariominimovital = ParameterHelper.getInstance().obtainParameterNumber("NOMINASUELDOMINIMO", company);
        
        SimpleDateFormat anoFormat = new SimpleDateFormat("yyyy");
        String anoString = anoFormat.format(fechaRol);
        Integer anoInt = Integer.parseInt(anoString);

        // Only the "DU" payroll code is processed, and any other code returns without changes.
        if ("DU".equals(ccodigonomina))
        {
            Date[] rangeDate = PayrollHelper.getInstance().obtainPeriodRangeUtilities(fechaRol);
            
            // Totals are computed once, before the per-person loop, so every person is divided by
            // the same denominators.
            SQLQuery queryTotDays = Helper.createSQLQuery(querySumTotDaEmp);
            queryTotDays.setDate("fechadesde", rangeDate[0]);
            queryTotDays.setDate("fechahasta", rangeDate[1]);
            queryTotDays.setTimestamp("fncfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            queryTotDays.setString("codRol", ParameterHelper.getInstance().obtainParameterText("NOMINAPAGAMENSU", company));
            queryTotDays.setInteger("company", company);
            queryTotDays.setDate("fechaRol", fechaRol);
            Double totDiasTrab = new Double(0.0);
            Double totDiasTrabCargas = new Double(0.0);
            
            ScrollableResults scroll = queryTotDays.scroll();
            if (scroll!=null)
            {
                try
                {
                    // An aggregate with no GROUP BY returns one row, so this loop reads a single
                    // pair of totals. A total over no rows is null and stays 0.
                    while(scroll.next()){
                        if (scroll.get(0) != null)
                            totDiasTrab = Double.valueOf(scroll.get(0).toString()); 
                        if (scroll.get(1) != null)
                            totDiasTrabCargas = Double.valueOf(scroll.get(1).toString());
                    }
                }
                finally
                {
                    scroll.close();
                }
            }
            
            /* Se obtienen la personas a las cuales se les ingresarán las utilidades */
            trol = "TROL" + ccodigonomina;
            // Roll table name is "TROL" plus the payroll code. The same table is updated in
            // insertParameter.
            personasGenerar = PayrollHelper.getInstance().obtainCommonProcessPerson(company, cpersonaDesde, cpersonaHasta, trol,fechaRol);

            /* Para cada uno, se calcula el valor de las utilidades */
            for (Integer cpersona:personasGenerar)
                processDU(company, ccodigonomina, fechaRol, cpersona, anoInt, totDiasTrab, totDiasTrabCargas);
        }
  
    }
    
    /**
     * 
     * 
    * @param company
    * @param ccodigonomina
    * @param fechaRol
    * @param cpersona
    * @param anoInt
    * @param totDiasEmp
    * @param totDiasCar
     * @throws Exception 
    */
    private void processDU(Integer company, String ccodigonomina, Timestamp fechaRol, Integer cpersona, Integer anoInt, Double totDiasEmp, Double totDiasCar) throws Exception
    {

        Date[] rangeDate;
        rangeDate = PayrollHelper.getInstance().obtainPeriodRangeUtilities(fechaRol);
        TorravioLogger.getLogger().error(rangeDate[0]);
        TorravioLogger.getLogger().error(rangeDate[1]);
        TorravioLogger.getLogger().error(cpersona);
        String u10p = ParameterHelper.getInstance().obtainParameterText("NOMINAPARAMETRO10U", company);
        String u5p = ParameterHelper.getInstance().obtainParameterText("NOMINAPARAMETRO5U", company); 
        
        BigDecimal utilEmp = ParameterHelper.getInstance().obtainParameterNumberAsBigDecimal("NOMINAVALORUTILIDAD", company);
        
        // The profit amount is split 10/15 by days worked and 5/15 by days times dependants. For
        // example, 1500 gives val10per 1000.0000000000 and val5per 500.0000000000.
        BigDecimal val10per = utilEmp.multiply(BigDecimal.valueOf(10)).divide(BigDecimal.valueOf(15), 10, BigDecimal.ROUND_HALF_UP);
        // Taking the 5/15 share as the remainder keeps val10per + val5per exactly equal to
        // utilEmp, whatever the rounding of the 10/15 division.
        BigDecimal val5per = utilEmp.subtract(val10per);
        
        // Key uses the default expiry timestamp, so it reads the person's current
        // additional-information record. That record must exist, because the next line
        // dereferences it.
        TadditionalinformationnaturalKey tnatAdiKey = new TadditionalinformationnaturalKey(cpersona, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        Tadditionalinformationnatural tnatAdi = (Tadditionalinformationnatural) Helper.getBean(Tadditionalinformationnatural.class, tnatAdiKey);
        Integer numCargas = tnatAdi.getNumerocargas();
        
        SQLQuery querySUM = Helper.createSQLQuery(querySumDU);
        querySUM.setInteger("cpersona", cpersona);
        querySUM.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        querySUM.setString("ccodRol",  ParameterHelper.getInstance().obtainParameterText("NOMINAPAGAMENSU", company));
        querySUM.setDate("fechadesde", rangeDate[0]);
        querySUM.setDate("fechahasta", rangeDate[1]);

        ScrollableResults scroll = querySUM.scroll();
        if(scroll!=null){
            try{
                while(scroll.next()){
                  // SUM over no matching rows gives a single null row, and then no column of this
                  // person's roll row is updated.
                  if(scroll.get(0)!=null){
                      Double dias = Double.valueOf(scroll.get(0).toString());
                      // Person's share of the 10/15 pool is val10per * dias / totDiasEmp, held to
                      // 10 decimals and then rounded to 2. For example, 1000 * 360 / 3600 =
                      // 100.00. A totDiasEmp of zero makes divide throw ArithmeticException.
                      Double valor = val10per.multiply(BigDecimal.valueOf(dias)).divide(BigDecimal.valueOf(totDiasEmp), 10, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                      // Dependants' share is val5per * dias * numCargas / totDiasCar, so a person
                      // with no dependants gets 0.00. For example, 500 * 360 * 2 / 1800 = 200.00.
                      // When nobody has dependants, totDiasCar is 0 and the share is 0.00 too.
                      // numCargas must not be null here.
                      Double valorCar = totDiasCar == 0 ? 0.0 : val5per.multiply(BigDecimal.valueOf(dias)).multiply(new BigDecimal(numCargas)).divide(BigDecimal.valueOf(totDiasCar), 10, BigDecimal.ROUND_HALF_UP).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                      // Both updates write the same DIASTRABAJADOS, so the second update leaves
                      // that column unchanged. Each update sets its own value column.
                      insertParameter(cpersona, valor, dias.intValue(), u10p, company, ccodigonomina, fechaRol);
                      insertParameter(cpersona, valorCar, dias.intValue(), u5p, company, ccodigonomina, fechaRol);
                  }
                  
                }
            }
            finally{
                scroll.close();
            }
        }
    }
    
    /**
     * 
     * @param cpersona
     * @param valor
     * @param dias
     * @param codigoParametro
     * @param company
     * @param ccodigonomina
     * @param fechaRol
     * @throws Exception
     */
    private void insertParameter(Integer cpersona, Double valor, Integer dias, String codigoParametro, Integer company, 
            String ccodigonomina, Timestamp fechaRol) throws Exception
    {
        
        // Table and column names cannot be bound as query parameters, so they are concatenated.
        // Only the value, days and row keys are bound.
        String updateRol=new StringBuilder().append("UPDATE TROL").append(ccodigonomina)
                .append(" SET ").append(PayrollHelper.getInstance().obtainAbbreviatedParameter(codigoParametro))
                .append("=:valor, DIASTRABAJADOS=:dias WHERE CPERSONA_COMPANIA=:company")
                .append(" AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta")
                .toString();
        
            SQLQuery queryParameter = Helper.createSQLQuery(updateRol);
            queryParameter.setDouble("valor", valor);
            queryParameter.setInteger("dias", dias);
            queryParameter.setInteger(companyString, company);
            queryParameter.setString(ccodigoNominaString, ccodigonomina);
            queryParameter.setTimestamp("fechaRol", fechaRol);
            queryParameter.setInteger(cpersonaString, cpersona);
            queryParameter.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            queryParameter.executeUpdate();
            
    }
    
    /**
     * This method returns a double rounded to specific decimals. 
     * @param unrounded, the double that I want to return rounded.
     * @param precision, decimal places
     * @param roundingMode
     * @return
     * @throws Exception 
     */
    public static double round(double unrounded, int precision, int roundingMode) throws Exception
    {
        // new BigDecimal(double) keeps the exact binary value, so 2.675 rounds HALF_UP to 2.67,
        // not 2.68.
        BigDecimal bd = new BigDecimal(unrounded);
        BigDecimal rounded = bd.setScale(precision, roundingMode);
        return rounded.doubleValue();
    }
    
    /**
     * 
     * @param parameter
     * @param ccodigonomina
     * @return
     * @throws Exception
     */
    private Boolean parameterIsInTable(String parameter,String ccodigonomina) throws Exception
    {
        Boolean itIs=false;
        try
        {
            // Any exception, such as a missing column or table, yields false instead of
            // propagating.
            String queryString = "SELECT "+parameter+" FROM TROL"+ccodigonomina;
            SQLQuery query = Helper.createSQLQuery(queryString);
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
