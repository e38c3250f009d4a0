package com.torravio.payroll.query;

import com.torravio.common.ApplicationDates;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.payroll.Tperiodpayroll;
import com.torravio.processor.query.QueryCommand;

import java.sql.Timestamp;

/**
 * Consulta si existe una nomina presente
 */
public class CheckPresentPayroll extends QueryCommand {

	/**
	 * Selects the payroll period marked as current ('1') whose FHASTA is the default expiry
	 * timestamp.
	 */
	private String queryCheck="FROM com.torravio.hb.persistence.payroll.Tperiodpayroll payroll " +
			"WHERE payroll.nominaactual=:nominaActual AND payroll.pk.fhasta=:fhasta";
	
	
	public Detail execute(Detail pDetail) throws Exception {
		
		consultPresentPayroll(pDetail);
		
		return pDetail;
	}
	
	/**
	 * Consulta si existe una nomina como actual
	 * @param pDetail that contains the detail
	 */
	private void consultPresentPayroll(Detail pDetail){
		Timestamp fhasta = ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;
		
		UtilHB utilHb = new UtilHB(queryCheck);
		utilHb.setString("nominaActual","1");
		utilHb.setTimestamp("fhasta", fhasta);
		// Expects one current period. Its code and name are copied to the CODIGONOMINA and
		// NOMBRENOMINA fields, which stay empty when no period is current.
		Tperiodpayroll tpp = (Tperiodpayroll) utilHb.getObject();
		String ccodigoNomina = tpp == null ? null : tpp.getPk().getCcodigonomina();
		String nombreNomina = tpp == null ? null : tpp.getNombrenomina();
		
		pDetail.findFieldByName("CODIGONOMINA").setValue(ccodigoNomina);
		pDetail.findFieldByName("NOMBRENOMINA").setValue(nombreNomina);
	}

}
