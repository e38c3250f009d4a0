package com.torravio.payroll.maintenance;

import com.torravio.common.BeanManager;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.general.ParameterHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Loads the roll date, payroll code and company parameters for the liquidation, then hands on to
 * GeneratePayrollLI, which does it. Reverse returns the detail unchanged.
 */
public class PayrollLiquidation extends MaintenanceCommand {

	private Timestamp fechaRol;

	private String ccodigonomina;

	private Integer nominabase;

	private String codigoD3;

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		this.payrollLiquidation(pDetail);

		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	private void payrollLiquidation(Detail pDetail)	throws Exception {

		Field fechaRolF = pDetail.findFieldByName("FECHAROL");
		
		// FECHAROL must be present and convertible to a Timestamp, since the year is formatted
		// from it below.
		this.fechaRol = BeanManager.convertObject(fechaRolF.getValue(),Timestamp.class);
		Field ccodigonominaF = pDetail.findFieldByName("CCODIGONOMINA");
		this.ccodigonomina = BeanManager.convertObject(ccodigonominaF.getValue(),String.class);
		
		this.codigoD3 = ParameterHelper.getInstance().obtainParameterText("NOMINADECXIII",pDetail.getCompany());// CODIGO DE XIII

		this.nominabase = ParameterHelper.getInstance().obtainParameterNumber("NOMINABASE", pDetail.getCompany());// CODIGO NOMINA BASE

		SimpleDateFormat anoFormat =new SimpleDateFormat("yyyy");
		// "yyyy" yields the four-digit year.
		String anoString = anoFormat.format(this.fechaRol);
		// The liquidation itself is GeneratePayrollLI's, on the same inputs.
		new GeneratePayrollLI().executeNormal(pDetail);
	}

}
