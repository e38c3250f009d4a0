/*
 * Writes new salary (sueldo) values onto current Tworknatural rows of the detail's company, taking
 * the amounts from tables in the request detail. When ACCION is "EMP", one person comes from
 * CPERSONAESPECIAL, and every record of tnominadatosfijos1 whose CCODIGOPARAMETRO is "0001"
 * supplies the amount. Otherwise, and only when CCODIGOPARAMETROESPECIAL is "0001", each record of
 * tnominadatosfijos2 supplies both its own person and its amount. Both paths use the same query
 * and save through Helper.saveOrUpdate.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.general.ParameterHelper;
import com.torravio.hb.persistence.person.natural.Tworknatural;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class PayrollUpdateSalary extends MaintenanceCommand {

	/**
	 * sueldo and cpersona are overwritten for each record processed, so after a call they hold
	 * only the values of the last record handled.
	 */
	private BigDecimal sueldo;
	/**
	 * Matches the row whose fhasta equals the bound expiry timestamp, for the given employing
	 * company, and whose fsalida is empty, meaning the current row of a person who has not left.
	 */
	private String tnatHql = "FROM com.torravio.hb.persistence.person.natural.Tworknatural tn WHERE tn.pk.cpersona=:cpersona and tn.pk.fhasta=:fhasta and tn.cpersona_empleadora=:company and tn.fsalida is null ";
	private Integer cpersona;
	private String codigoParametro;
	private String ccodigoparametroSueldo;

	public Detail executeNormal(Detail pDetail) throws Exception {
		updateSalary(pDetail);
		return pDetail;
	}

	public Detail executeReverse(Detail pDetail) throws Exception {
		

		return pDetail;
	}

	private void updateSalary(Detail pDetail) throws Exception{
		this.ccodigoparametroSueldo = ParameterHelper.getInstance().obtainParameterText("NOMINASUELDO", pDetail.getCompany());
		// The default expiry timestamp is the fhasta of current row versions, and both branches
		// bind it as :fhasta.
		Timestamp fechaHasta = ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;
		
		String accion = BeanManager.convertObject(pDetail.findFieldByName("ACCION").getValue(),String.class);
		if (null!=accion && "EMP".equals(accion)) {
			this.cpersona = BeanManager.convertObject(pDetail.findFieldByName("CPERSONAESPECIAL").getValue(),Integer.class);
		
		Table pTable = pDetail.findTableByAlias("tnominadatosfijos1");
		for (Record r : pTable.getRecords()) {
			// If several records here carry "0001", each one writes to the same person's row in
			// turn, so the last record's VALOR is what remains.
			if(r.findFieldByName("CCODIGOPARAMETRO").getValue().equals("0001")){
				
				UtilHB util = new UtilHB(tnatHql);
				this.sueldo = BeanManager.convertObject(r.findFieldByName("VALOR").getValue(),BigDecimal.class);
				util.setInteger("cpersona", this.cpersona);
				util.setTimestamp("fhasta", fechaHasta);
				util.setInteger("company",pDetail.getCompany());

				Tworknatural tn = (Tworknatural) util.getObject();
				// A person who has left, or has no current row for this company, is skipped.
				if (tn != null) {
					tn.setSueldo(this.sueldo);
					Helper.saveOrUpdate(tn);
				}
			}
		}
		}else{
			this.codigoParametro = BeanManager.convertObject(pDetail.findFieldByName("CCODIGOPARAMETROESPECIAL")
					.getValue(),String.class);
			
			if("0001".equals(this.codigoParametro)){
				Table pTable = pDetail.findTableByAlias("tnominadatosfijos2");
				for (Record r : pTable.getRecords()) {
					// Here the person is taken from each record, unlike the EMP branch, where a
					// single person is fixed before the loop.
					this.cpersona = r.findFieldByName("CPERSONA").getIntegerValue();
					UtilHB util = new UtilHB(tnatHql);
					this.sueldo = BeanManager.convertObject(r.findFieldByName("VALOR").getValue(),BigDecimal.class);
					util.setInteger("cpersona", this.cpersona);
					util.setTimestamp("fhasta", fechaHasta);
					util.setInteger("company",pDetail.getCompany());

					Tworknatural tn = (Tworknatural) util.getObject();
					// A person who has left, or has no current row for this company, is skipped.
					if (tn != null) {
						tn.setSueldo(this.sueldo);
						Helper.saveOrUpdate(tn);
					}
				}
			}	
		}
		
		}
	
	
}
