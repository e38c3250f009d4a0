/*
 * Looks up the period payroll flagged as current and writes its code and name into the
 * CODIGONOMINA and NOMBRENOMINA fields of the Detail. The reverse step returns the Detail
 * unchanged.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.payroll.Tperiodpayroll;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.sql.Timestamp;

public class CheckPresentPayroll extends MaintenanceCommand {

	/**
	 * Current payroll means nominaactual equal to "1" in the row with the default expiry.
	 */
	private String queryCheck = "FROM com.torravio.hb.persistence.payroll.Tperiodpayroll payroll WHERE payroll.nominaactual=:nominaActual AND payroll.pk.fhasta=:fhasta";

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		this.consultPresentPayroll(pDetail);
		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	/**
	 * Takes a single row from getObject; the Detail fields are set even when that row is null.
	 */
	private void consultPresentPayroll(Detail pDetail) {
		String nominaActual = "1";
		Timestamp fhasta = ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;
		UtilHB utilHb = new UtilHB(queryCheck);
		utilHb.setString("nominaActual", nominaActual);
		utilHb.setTimestamp("fhasta", fhasta);
		// With no current payroll row the fields stay empty.
		Tperiodpayroll tpp = (Tperiodpayroll) utilHb.getObject();
		String ccodigoNomina = tpp == null ? null : tpp.getPk().getCcodigonomina();
		String nombreNomina = tpp == null ? null : tpp.getNombrenomina();

		pDetail.findFieldByName("CODIGONOMINA").setValue(ccodigoNomina);
		pDetail.findFieldByName("NOMBRENOMINA").setValue(nombreNomina);
	}

}
