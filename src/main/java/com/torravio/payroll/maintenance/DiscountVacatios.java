/*
 * Keeps each employee's vacation balance in step with confirmed or reverted permissions and
 * vacation records, then prices the permissions that still lack a value. executeNormal takes the
 * permission table or, if it is missing, the vacation history table. For each record it calls
 * revertVacations when VERSIONCONTROL is -1 and updateVacations otherwise, then calculateProvision
 * for that person. updateVacations discounts days from the Tpayrollvacationgenerate row of a
 * current or past period, spending additional days before regular ones, and sends later periods to
 * reviewAditionalVacations, which only checks the advance. revertVacations gives the days back to
 * the same row.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.general.ParameterHelper;
import com.torravio.hb.persistence.payroll.Tpayrollvacationgenerate;
import com.torravio.hb.persistence.payroll.TpayrollvacationgenerateKey;
import com.torravio.hb.persistence.payroll.Tpayrollvacationpermission;
import com.torravio.hb.persistence.payroll.TpayrollvacationpermissionKey;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;

public class DiscountVacatios extends MaintenanceCommand{
    
    
    
    /**
     * Fetches the entry date of the person's current-version income/outcome row that has no exit
     * date; reviewAditionalVacations takes its year to count years of service.
     */
    private  static final String HQL_EMPLEADO = "select p.pk.fentrada "
        + "from com.torravio.hb.persistence.payroll.Tincomeoutpayroll p "
        + "where p.fsalida is null and "
        + "p.pk.fhasta = :fhasta and "
        + "p.pk.cpersona = :cpersona";
    
    /**
     * Lists every current-version permission of the person whose vacation value is still null, as
     * period, exit date, entry date and days; calculateProvision reads the columns in this order
     * by position.
     */
    private static final String HQL_PERMISOS_SIN_PROVISION = "select  "
                    + "p.pk.cperiodo,"
                    + " p.pk.fsalida,"
                    + " p.pk.fingreso,"
                    + " p.diaspermiso "
                    + " from com.torravio.hb.persistence.payroll.Tpayrollvacationpermission p where"
                    + " p.pk.cpersona = :cpersona and"
                    + " p.pk.fhasta=:fhasta and"
                    + " p.valorvacacion is null";


    @Override
    public Detail executeNormal(Detail pDetail) throws Exception {
        // Yearly vacation days per company; revertVacations uses it as the ceiling when it refills
        // regular vacation days.
        Integer diasAnuales=ParameterHelper.getInstance().obtainParameterNumber("VACACIONES_AL_ANIO", pDetail.getCompany());
        
        // "P" marks permission records, which also keep the running permission count on the
        // generated row; "V" marks vacation history records, which do not.
        String perVac="P";
        Table tbl = pDetail.findTableByName("TNOMINAPERMISOVACACIONES");
        if (tbl == null) {
            tbl = pDetail.findTableByName("TNOMINAHISTORICOVACACIONES");
            perVac="V";
            if (tbl == null) {
                // With neither table present there is nothing to apply or price.
                return pDetail;
            }
        }
        Iterable<Record> tPermisos=tbl.getRecords();
        // Periods are compared as strings, so the order is numeric only while every period string
        // has the same width.
        String periodoActual = pDetail.findFieldByNameCreate("PERIODO_ACTUAL").getStringValue();
        for(Record rec:tPermisos){
            Integer cpersona=rec.findFieldByNameCreate("CPERSONA").getIntegerValue();
            String periodo=rec.findFieldByNameCreate("CPERIODO").getStringValue();
            Integer diasPerVac = null;
            if(perVac.compareTo("P")==0){
                diasPerVac=rec.findFieldByNameCreate("DIASPERMISO").getIntegerValue();
            }else{
                diasPerVac=rec.findFieldByNameCreate("DIASVACACIONES").getIntegerValue();
            }
            Object versionControl =rec.findFieldByNameCreate("VERSIONCONTROL").getValue();
            // A missing VERSIONCONTROL counts as 0 and goes to updateVacations; only -1 reverts.
            Integer vC=versionControl!=null?(Integer)BeanManager.convertObject(versionControl, Integer.class):0;
            if(vC.compareTo(-1)==0){
                //Esto es para cuando se revierte una transacción
                this.revertVacations(cpersona, periodo, pDetail.getCompany(), diasPerVac,periodoActual,diasAnuales,perVac);
            }
            else{
                //Esto es para cuando se confirma una transacción
                this.updateVacations(cpersona, periodo, pDetail.getCompany(), diasPerVac,periodoActual, perVac);
            }
            // Runs once per record and prices all of the person's unpriced permissions, not only
            // the one in this record.
            this.calculateProvision(cpersona, pDetail.getCompany());
        }
        return pDetail;
    }

    
    /**
     * Fails with NOM001 when the row cannot cover the days; a period with no generated row is left
     * untouched.
     */
    public void updateVacations(Integer cpersona,String periodo, Integer cia, Integer diasPermisoVac, String periodoActual, String tipo) throws Exception{
        Integer cero = new Integer(0);
        Integer totalDiasPermiso=null;
        

        // A period after the current one sends the days to the advance check. The current or an
        // earlier period discounts from the stored row.
        if(periodo.compareTo(periodoActual)<=0){
            
            TpayrollvacationgenerateKey pkBean = new TpayrollvacationgenerateKey(cpersona, periodo, cia, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            Tpayrollvacationgenerate bean = (Tpayrollvacationgenerate)Helper.getBean(Tpayrollvacationgenerate.class, pkBean);
            if(bean!=null){
                Integer diasAdicionales = bean.getDiasadicionales();
                Integer diasVacacion = bean.getDiasvacaciones();
                
                if(tipo.compareTo("P")==0){
                    Integer diasPermisoIngresados = bean.getDiaspermiso();
                    // Summed before diasPermisoVac is reduced below, so the stored permission
                    // count grows by the full request.
                    totalDiasPermiso = diasPermisoVac + diasPermisoIngresados;
                }
                if(diasAdicionales.compareTo(cero)!=0){
                    if(diasPermisoVac.compareTo(diasAdicionales)==1){
                        diasPermisoVac = diasPermisoVac-diasAdicionales;
                        diasAdicionales=cero;
                        bean.setDiasadicionales(cero);
                    }
                    else{
                        diasAdicionales=diasAdicionales-diasPermisoVac;
                        diasPermisoVac=cero;
                        bean.setDiasadicionales(diasAdicionales);
                    }
                }
                // Regular days are discounted only when they cover the whole remainder; otherwise
                // the remainder stays non-zero and the check below throws.
                if(diasVacacion.compareTo(cero)>0 && (diasPermisoVac<=diasVacacion && diasPermisoVac.compareTo(cero)>0)){
                    //Aqui debo hacer el descargo de días de vacación.
                    diasVacacion = diasVacacion - diasPermisoVac;
                    bean.setDiasvacaciones(diasVacacion);
                    diasPermisoVac=cero;
                }
                
                 // Any day left here is more than the period holds. A request of 20 against 2
                 // additional and 15 regular days leaves 18, which ends here.
                 if (diasPermisoVac.compareTo(cero) != 0) {
                    TpersonKey personKey = new TpersonKey(cpersona, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
                    Tperson personBean = (Tperson) Helper.getBean(Tperson.class, personKey);
                    throw new TorravioException("NOM001", "EL EMPLEADO {0} SOBREPASA LOS DÍAS DEL PERIODO PARA DESCARGAR PERMISOS CON CARGO A VACACIÓN",
                            new Object[] { personBean.getNombrelegal() });
                 }
                 
                if(tipo.compareTo("P")==0){
                    bean.setDiaspermiso(totalDiasPermiso);
                }
                 
                // The period balance is always rebuilt as the sum of the two remaining counters.
                bean.setDiasperiodo(diasAdicionales+diasVacacion);
                Helper.saveOrUpdate(bean);
            }
        }
        else{
            // Periods after the current one change no row here; the days are only checked against
            // the next year's entitlement.
            this.reviewAditionalVacations(cpersona, BeanManager.convertObject(periodoActual, Integer.class), BeanManager.convertObject(diasPermisoVac, Integer.class),cia, periodo);
        }
    }
    
    /**
     * Reads and checks only, saving nothing; fails with NOM002 when the advance is larger than the
     * yearly days plus the seniority days.
     */
    public void reviewAditionalVacations(Integer cpersona,Integer periodoActual, Integer diasPermisoAdelantados, Integer cia, String periodo) throws Exception {
        Integer diasAnuales=ParameterHelper.getInstance().obtainParameterNumber("VACACIONES_AL_ANIO", cia);
        Integer aniosDiaExtra=ParameterHelper.getInstance().obtainParameterNumber("ANIOS_DIA_ADICIONAL", cia);
        Integer maximoDiasExtras=ParameterHelper.getInstance().obtainParameterNumber("MAX_DIAS_ADICIONALES", cia);
        Integer diasAdicionales=0;
        UtilHB utilHB = new UtilHB();
        Object fIngreso = null;
        utilHB.setSentence(HQL_EMPLEADO);
        utilHB.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        utilHB.setInteger("cpersona", cpersona);
        utilHB.setReadonly(true);
        fIngreso = utilHB.getObject();
        if (fIngreso != null) {
            // The first four characters of the entry date's string form are taken as its year.
            String anioIngreso=BeanManager.convertObject(fIngreso, String.class).substring(0, 4);
            Integer aniosTrabajo=BeanManager.convertObject(periodo, Integer.class)-BeanManager.convertObject(anioIngreso, Integer.class);
            // Extra days begin only once the years of service pass ANIOS_DIA_ADICIONAL. Eight
            // years against a threshold of 5 give 3, capped at MAX_DIAS_ADICIONALES.
            if(aniosTrabajo>aniosDiaExtra) {
                diasAdicionales=aniosTrabajo-aniosDiaExtra;
                diasAdicionales=diasAdicionales>maximoDiasExtras?maximoDiasExtras:diasAdicionales;
            }
        }
        
        Integer diasTotales=diasAnuales+diasAdicionales;
        
        if(diasPermisoAdelantados.compareTo(diasTotales)>0){
            TpersonKey personKey = new TpersonKey(cpersona, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            Tperson personBean = (Tperson) Helper.getBean(Tperson.class, personKey);
            throw new TorravioException("NOM002", "EL EMPLEADO {0} SOBREPASA LOS DÍAS DEL SIGUIENTE PERIODO PARA DESCARGAR PERMISOS CON CARGO A VACACIÓN ADELANTADOS",
                      new Object[] { personBean.getNombrelegal() });
        }
       
    }
    /**
     * Days go back into regular vacation first, up to diasAnuales, and any surplus goes into
     * additional days. With 15 yearly, 12 regular and 5 returned, regular becomes 15 and
     * additional grows by 2. Periods after the current one have nothing to undo.
     */
    public void revertVacations(Integer cpersona, String periodo, Integer cia, Integer diasPermiso,String periodoActual, Integer diasAnuales, String tipo) throws Exception{
        //Revierto lo descargado por días de permiso
        if(periodo.compareTo(periodoActual)<=0){
            TpayrollvacationgenerateKey pkBean = new TpayrollvacationgenerateKey(cpersona, periodo, cia, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
            Tpayrollvacationgenerate bean = (Tpayrollvacationgenerate)Helper.getBean(Tpayrollvacationgenerate.class, pkBean);
            // As in updateVacations, without a generated row for the period nothing is given back.
            if(bean==null){
                return;
            }
            Integer diasVacacion = bean.getDiasvacaciones();
            Integer diasAdicionales = bean.getDiasadicionales();
            Integer diasPermisoIngresados=null;
            if(tipo.compareTo("P")==0){
                diasPermisoIngresados = bean.getDiaspermiso();
            }
            
            
            if(diasVacacion<diasAnuales){
                Integer diasLibresVacacion=diasAnuales-diasVacacion;
                if(diasLibresVacacion>=diasPermiso){
                    diasVacacion+=diasPermiso;
                }
                else{
                    diasVacacion+=diasLibresVacacion;
                    Integer diasFaltantesPermiso=diasPermiso-diasLibresVacacion;
                    diasAdicionales+=diasFaltantesPermiso;
                }
            }
            else{
                diasAdicionales+=diasPermiso;
            }
            bean.setDiasvacaciones(diasVacacion);
            bean.setDiasadicionales(diasAdicionales);
            if(tipo.compareTo("P")==0){
                // Takes the returned days back out of the permission count that updateVacations
                // added them to.
                bean.setDiaspermiso(diasPermisoIngresados-diasPermiso);
            }
            
            bean.setDiasperiodo(diasVacacion+diasAdicionales);
            Helper.saveOrUpdate(bean);
        }
    }

    /**
     * Each pending permission is priced by GenerateProvisionVacations, and its value is written to
     * the row found again by its full key.
     */
    public void calculateProvision(Integer cpersona, Integer cia) throws Exception {
        UtilHB utilHB = new  UtilHB();
        
        utilHB.setSentence(HQL_PERMISOS_SIN_PROVISION);
        utilHB.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        utilHB.setInteger("cpersona", cpersona);
        utilHB.setReadonly(true);
        List<Object> permisos = utilHB.getList(false);      
        if(!permisos.isEmpty()){
           for(int i=0;i<permisos.size();i++){
              Object[] obj=(Object[])permisos.get(i);
              String periodo=(String)obj[0];
              Date salida=(Date)obj[1];
              Date ingreso=(Date)obj[2];
              Integer diasDescontar=(Integer)obj[3];

              GenerateProvisionVacations gpv=new GenerateProvisionVacations();
              BigDecimal valorProvision= gpv.obtainEmployee(cpersona, cia, BeanManager.convertObject(periodo, Integer.class),diasDescontar);
              // -1 marks a period without all its payroll roles paid: the permission stays unpriced
              if (valorProvision.compareTo(new BigDecimal(-1)) == 0)
                  continue;
              
              TpayrollvacationpermissionKey beanPK=new TpayrollvacationpermissionKey(periodo, cia, cpersona, salida, ingreso, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
              Tpayrollvacationpermission bean= (Tpayrollvacationpermission) Helper.getBean(Tpayrollvacationpermission.class, beanPK);
              bean.setValorvacacion(valorProvision);
              Helper.saveOrUpdate(bean);
           }
           
        }        
    }
    
    @Override
    public Detail executeReverse(Detail pDetail) throws Exception {
        return pDetail;
    }
    
}
