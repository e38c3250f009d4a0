/*
 * Creates one vacation-entitlement record per active employee for a requested period year. The
 * entitlement is the yearly base days plus seniority extra days, which are capped, less any days
 * already taken in advance for that period. executeNormal reads the period, and obtainEmployee
 * lists the employees and runs calulos for each one. calulos builds the numbers, and
 * insertVacations saves them. The field diasDescontar carries the advance days still to deduct:
 * anticipatedDays fills it first, then substractAditionalDays and substractVacations use it up in
 * that order. executeReverse undoes nothing.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.helper.Dates;
import com.torravio.dto.management.Detail;
import com.torravio.general.ParameterHelper;
import com.torravio.hb.persistence.payroll.Tpayrollvacationgenerate;
import com.torravio.hb.persistence.payroll.TpayrollvacationgenerateKey;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

public class InsertVacationsYear extends MaintenanceCommand 
{
	
	/**
	 * Selects the person code and entry date of every current employment record that has no exit
	 * date.
	 */
	private static final String HQL_EMPLEADOS="select p.pk.cpersona, p.pk.fentrada from com.torravio.hb.persistence.payroll.Tincomeoutpayroll p "+
											"where p.fsalida is null and p.pk.fhasta = :fhasta";	
	/**
	 * Sums advance permission days for one person and period; the sum is null when no rows match.
	 */
	private static final String HQL_V_ANTICIPADED="select sum(p.diaspermiso) from com.torravio.hb.persistence.payroll.Tpayrollvacationpermission p "+
												  "where p.pk.cpersona = :cpersona and p.pk.fhasta = :fhasta and p.pk.cperiodo = :cperiodo";
	/**
	 * Running remainder of advance days not yet deducted; it is reset for each employee in calulos
	 * and reduced by the two subtract methods.
	 */
	public Integer diasDescontar;
	
	@Override
	public Detail executeNormal(Detail pDetail) throws Exception 
	{
		// The period arrives as the PERIODO field and is converted to an Integer year before use.
		Object periodo = pDetail.findFieldByNameCreate("PERIODO").getValue();
		Integer dias = ParameterHelper.getInstance().obtainParameterNumber("VACACIONES_AL_ANIO",pDetail.getCompany());
		Date fcontable = pDetail.getAccountingDate();
		// A missing period raises CON010 before any query runs.
		if(periodo!=null){
			obtainEmployee(dias, BeanManager.convertObject(periodo, Integer.class), fcontable,pDetail.getCompany());		
		}else{
			throw new TorravioException("CON010", "PAR\u00c1METRO {0} NO ENVIADO O ENVIADO CON FORMATO ERR\u00d3NEO ", new Object[] {"PERIODO" });
		}
		
		return pDetail;
	}
	
	private void obtainEmployee(Integer diasVacacion,Integer periodo, Date fcontable,Integer cia) throws Exception 
	{
		UtilHB utilHB = new UtilHB();
		utilHB.setSentence(HQL_EMPLEADOS);
		utilHB.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilHB.setReadonly(true);
		List<Object> empleados = utilHB.getList();
		// Each row is an Object[] of {cpersona, fentrada}, and each employee is computed and saved
		// on its own.
		if(!empleados.isEmpty()){
			for(int i=0; i<empleados.size(); i++){
				Object[] obj = (Object[])empleados.get(i);
				Integer cpersona = (Integer)obj[0];
				Date fentrada = (Date)obj[1];
				calulos(fentrada, cpersona, diasVacacion, periodo, fcontable, cia);
			}
		}
		
	}
	
	private void calulos(Date fentrada, Integer cpersona, Integer dias, Integer periodoActual, Date fcontable,Integer cia) throws Exception 
	{
		// Both seniority parameters are read again for every employee and company.
		Integer aniosDiaExtra =ParameterHelper.getInstance().obtainParameterNumber("ANIOS_DIA_ADICIONAL",cia);
		Integer maximoDiasExtras = ParameterHelper.getInstance().obtainParameterNumber("MAX_DIAS_ADICIONALES",cia);
		// The entry year is taken as the first four characters of the date's string form.
		String anioEntrada = BeanManager.convertObject(fentrada, String.class).substring(0, 4);
		Dates datemanager = new Dates(fentrada);
		// Moves the entry date to the same day in the period year. For example, an entry of
		// 2015-03-10 with period 2024 adds 9 years and gives 2024-03-10.
		datemanager.addField(Calendar.YEAR, periodoActual - BeanManager.convertObject(anioEntrada,Integer.class));
		Date fDisp = datemanager.getDate();
		Integer diasAdicionales = 0;
		Integer aniosTrabajo = periodoActual-BeanManager.convertObject(anioEntrada, Integer.class);
		// Extra days count only the years beyond the threshold, capped at the maximum. With a
		// threshold of 5, a cap of 15 and 9 years worked, there are 4 extra days.
		if(aniosTrabajo>aniosDiaExtra){
			diasAdicionales = aniosTrabajo - aniosDiaExtra;
			diasAdicionales = diasAdicionales>maximoDiasExtras?maximoDiasExtras:diasAdicionales;
		}
		// Employees whose entry year equals or follows the period get no record for it.
		if(aniosTrabajo.compareTo(0)>0){
			diasDescontar = 0;
			diasDescontar = anticipatedDays(cpersona,BeanManager.convertObject(periodoActual, String.class));
			// Advance days come off the extra days first, and off the base days only if the
			// remainder fits within them.
			if(diasDescontar>0){
				diasAdicionales = substractAditionalDays(diasAdicionales);
				dias = substractVacations(dias);
			}
			Integer saldoDias = dias+diasAdicionales;
			// diasDescontar here is the part not absorbed, stored as the permission days; it is 0
			// when fully deducted.
			insertVacations(cpersona, fentrada, fDisp, BeanManager.convertObject(diasAdicionales,Integer.class), BeanManager.convertObject(saldoDias,Integer.class), BeanManager.convertObject(periodoActual,String.class), cia, BeanManager.convertObject(dias,Integer.class), fcontable, BeanManager.convertObject(diasDescontar,Integer.class));
			
		}
		
	}
	
	
	public void insertVacations(Integer cpersona, Date fentrada, Date fdisponible, Integer diasAdicionales, Integer SaldoDias, String periodo, Integer cia, Integer diasVacacion, Date fcontable, Integer diasPermiso) throws Exception
	{
		// The key is the person, the period as text, the company and the current-record expiry
		// timestamp, so a rerun for the same period targets the same key.
		TpayrollvacationgenerateKey pkBean = new TpayrollvacationgenerateKey(cpersona, periodo, cia, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Tpayrollvacationgenerate bean = new Tpayrollvacationgenerate(pkBean, ApplicationDates.getDBTimestamp(), BeanManager.convertObject(fentrada,Timestamp.class), fcontable);
		bean.setDiasadicionales(diasAdicionales);
		bean.setDiaspermiso(diasPermiso);
		bean.setDiasvacaciones(diasVacacion);
		// fapartir is the anniversary date in the period year, from calulos.
		bean.setFapartir(fdisponible);
		bean.setFdesde(ApplicationDates.getDBTimestamp());
		bean.setDiasperiodo(SaldoDias);
		bean.setVersioncontrol(0);
		Helper.saveOrUpdate(bean);
	}
	
	public Integer anticipatedDays(Integer cpersona, String cperiodo){
		
		UtilHB utilHB = new UtilHB();
		utilHB.setSentence(HQL_V_ANTICIPADED);
		utilHB.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilHB.setInteger("cpersona", cpersona);
		utilHB.setString("cperiodo", cperiodo);
		utilHB.setReadonly(true);
		Object diasAnticipados = utilHB.getObject();
		// With no permission rows the sum is null and 0 is returned.
		return diasAnticipados!=null? (Integer)BeanManager.convertObject(diasAnticipados,Integer.class):0;
	}
	
	/**
	 * If the remainder exceeds the extra days, the extra days drop to 0 and the rest stays to
	 * deduct. For example, remainder 6 and extras 4 leave a remainder of 2. Otherwise the extras
	 * absorb it all: remainder 3 and extras 5 leave 2 extra days and a remainder of 0.
	 */
	public Integer substractAditionalDays(Integer diasAdicionales){
		if(diasAdicionales>0){
			if(diasDescontar.compareTo(diasAdicionales)==1){
				diasDescontar = diasDescontar - diasAdicionales;
				diasAdicionales = 0;
			}else{
				diasAdicionales = diasAdicionales - diasDescontar;
				diasDescontar = 0;
			}
		}
		return diasAdicionales;
	}
	
	/**
	 * The base days are reduced only when the whole remainder fits. Remainder 2 and base 15 give
	 * 13. A remainder larger than the base leaves both values unchanged.
	 */
	public Integer substractVacations(Integer diasVacacion){
		if((diasVacacion.compareTo(0)>0) && (diasDescontar <= diasVacacion) && diasDescontar.compareTo(0)>0){
			diasVacacion = diasVacacion - diasDescontar;
			diasDescontar = 0;
		}
		return diasVacacion;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}
}
