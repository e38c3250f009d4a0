/*
 * Runs SIFCO payroll integration steps for a company through the PKG_INTEGRACION_SIFCO database
 * package, choosing the step from the PROCESO field of the incoming Detail. Process 1 calls
 * ACREDITARNOMINA as a stored procedure. Process 2 posts salaries and then provisions through two
 * procedures. Process 3 runs the FN_NOMINA_ACREDITAR function through a query so that its return
 * value can be logged. Processes 1 and 3 first load the company's person record to pass its legal
 * name, and all three paths print any exception and rethrow it to the caller.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.SQLException;

import org.hibernate.SQLQuery;

/**
 * Command for accreditAccound on Sifco company
 * 
 */
public class AccreditAccountSifco  extends MaintenanceCommand{

   
    /**
     * FECHA, TIPO_ROL and the user are read for every request, even though process 2 never uses
     * TIPO_ROL.
     */
    public Detail executeNormal(Detail pDetail) throws Exception {
      
        String proceso = pDetail.findFieldByNameCreate("PROCESO").getStringValue(); // Parametro que indica el método a ejecutar 1 = Acreditar; 2 = Contabilizar; 3 = Acreditar mediante funcion
        Object tipo=pDetail.findFieldByNameCreate("TIPO_ROL").getValue();         // Tipo de rol que se va a acreditar
        Object user=pDetail.getUser();                                            // Quien ejecuta el rol
        Object fecha=pDetail.findFieldByNameCreate("FECHA").getValue();
        // PROCESO is matched as an exact string, so "01" or " 1" matches no branch, runs nothing
        // and the Detail is returned unchanged.
        if (proceso.compareTo("1")==0){
            /*
             * Acreditamos
             */
            accreditAccounts(BeanManager.convertObject(fecha, String.class), BeanManager.convertObject(user, String.class), BeanManager.convertObject(tipo, String.class), pDetail.getCompany()); 
        }else if(proceso.compareTo("2")==0){
            /*
             * Contabilizar
             */
            accounting(fecha,user); 
        }else if(proceso.compareTo("3")==0){
            accreditAccountsFuncion(BeanManager.convertObject(fecha, String.class), BeanManager.convertObject(user, String.class), BeanManager.convertObject(tipo, String.class), pDetail.getCompany()); 
        }
        return pDetail;
    }
    /**
     * Metodo para acreditar los sueldos y aportes a todo el personal
     * @param fecha 
     * @param codSocio 
     * @param tipo 
     * @param cia 
     * @throws SQLException 
     */
    private void accreditAccounts(String fecha , String codSocio,String tipo,Integer cia ) throws SQLException {
    	
        try {
            // The company id together with the default expiry timestamp selects the company's
            // current person record, and its legal name becomes the fourth argument of the
            // procedure.
            TpersonKey beanPk = new TpersonKey(cia,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            Tperson bean = (Tperson) Helper.getBean(Tperson.class, beanPk);
            String sql="begin PKG_INTEGRACION_SIFCO.ACREDITARNOMINA(?, ?, ?, ?); end;";            
            CallableStatement cs = Helper.getConnection().prepareCall(sql);
            
            // CallableStatement indexes start at 1, and the order must match the procedure's
            // parameters. The user code is parsed as an integer, so "105" becomes 105, while a
            // non-numeric user makes parseInt throw NumberFormatException, which is then rethrown.
            cs.setDate(1,BeanManager.convertObject(fecha, Date.class));
            cs.setString(2,tipo);
            cs.setInt(3,Integer.parseInt(codSocio));
            cs.setString(4,bean.getNombrelegal());
            cs.execute();      
            TorravioLogger.getLogger().info("ACREDITACIÓN DE NOMINA REALIZADA");
         
        } catch (Exception e) {
            // The trace is printed and the same exception is rethrown, so the caller still sees
            // the failure.
            e.printStackTrace();
            throw e;
        }
    }
    /**
     * Metodo para contabilizar los sueldos y provisiones 
     * @param fecha
     * @param codSocio
     * @throws SQLException
     */
    private void accounting(Object fecha,Object codSocio) throws SQLException {
        try {
            String sql="begin PKG_INTEGRACION_SIFCO.CONTABILIZASUELDOS(?, ?); end;";            
            CallableStatement cs = Helper.getConnection().prepareCall(sql);
            // Salaries are posted before provisions. If the salary call fails, the provisions call
            // never runs.
            cs.setDate(1,BeanManager.convertObject(fecha, Date.class));            
            cs.setInt(2,Integer.parseInt(codSocio.toString()));
            cs.execute();      
            TorravioLogger.getLogger().info("ACREDITACIÓN DE SUELDOS CORRECTA ");            
            String Provisiones="begin PKG_INTEGRACION_SIFCO.CONTABILIZAPROVISIONES(?, ?); end;";
            CallableStatement csP = Helper.getConnection().prepareCall(Provisiones);
            csP.setDate(1,BeanManager.convertObject(fecha, Date.class));
            csP.setInt(2, Integer.parseInt(codSocio.toString()));
            csP.execute();
            TorravioLogger.getLogger().info("ACREDITACIÓN DE PROVISIONES CORRECTA ");            
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
  
    /**
     * No reversal is performed, and the request is returned unchanged.
     */
    public Detail executeReverse(Detail pDetail) throws Exception {
        return pDetail;
    }
        
    /**
     * Metodo para acreditar los sueldos y aportes a todo el personal
     * @param fecha 
     * @param codSocio 
     * @param tipo 
     * @param cia 
     * @throws SQLException 
     */
    private void accreditAccountsFuncion(String fecha , String codSocio,String tipo,Integer cia ) throws SQLException {
        
        try {
            TpersonKey beanPk = new TpersonKey(cia,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            Tperson bean = (Tperson) Helper.getBean(Tperson.class, beanPk);
            
            // Querying the function from dual@SIFCO, over the database link named SIFCO, returns
            // its result as a row. Hibernate SQLQuery positional parameters start at 0, unlike the
            // CallableStatement indexes above.
            SQLQuery qry = Helper.getSession().createSQLQuery("select PKG_INTEGRACION_SIFCO.FN_NOMINA_ACREDITAR (?,?,?,?) from dual@SIFCO");
            qry.setDate(0, BeanManager.convertObject(fecha, Date.class));
            qry.setString(1, tipo);
            qry.setInteger(2, Integer.parseInt(codSocio));
            qry.setString(3, bean.getNombrelegal());
            
            // The function's single return value is only logged and is not put back into the
            // Detail.
            Object result=qry.uniqueResult();
            TorravioLogger.getLogger().info("ACREDITACIÓN DE NOMINA: " +result );
         
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }
}
