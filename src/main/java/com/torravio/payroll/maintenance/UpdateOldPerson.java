/*
 * Recalculates a value for each payroll person in a range and stores it as the antiguedad of that
 * person's current payroll record. executeNormal validates the payroll code and builds the table
 * name TROL<code>. It then gets the people to process from PayrollHelper for the company, range,
 * table and payroll date, and asks PayrollHelper.obtainYearsOld for each one's value.
 * updateYearsOld writes that value. executeReverse changes nothing.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.payroll.Temployeedatapayroll;
import com.torravio.hb.persistence.payroll.TemployeedatapayrollKey;
import com.torravio.payroll.helper.PayrollHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.List;

public class UpdateOldPerson extends MaintenanceCommand {

	/**
	 * MessageFormat pattern for the payroll table name, e.g. code 02 gives TROL02.
	 */
	private static final String TROL = "TROL{0}";
	
	/* (non-Javadoc)
	 * @see com.torravio.processor.maintenance.MaintenanceCommand#executeNormal(com.torravio.dto.management.Detail)
	 */
	@Override
	public Detail executeNormal(Detail detail) throws Exception {
		String ccodigonomina = BeanManager.convertObject(detail.findFieldByName("CCODIGONOMINA").getValue(),
					String.class);
		
		// el codigo de nomina forma parte de nombres de tabla en el SQL
		if (ccodigonomina == null || !ccodigonomina.matches("[A-Za-z0-9_]+")) {
			throw new TorravioException("CON010", "PARAMETRO {0} NO ENVIADO O ENVIADO CON FORMATO ERRONEO",
					new Object[] { "CCODIGONOMINA" });
		}
		
		String trol = MessageFormat.format(TROL, ccodigonomina);
		
		Timestamp fechaRol = BeanManager.convertObject(detail.findFieldByName("FECHAROL").getValue(),
				Timestamp.class);
		
		// Both range bounds are passed unchanged to PayrollHelper along with the company, table
		// and date.
		Integer cpersonaDesde = BeanManager.convertObject(detail.findFieldByName("CPERSONADESDE").getValue(),
				Integer.class);
		Integer cpersonaHasta = BeanManager.convertObject(detail.findFieldByName("CPERSONAHASTA").getValue(),
				Integer.class);
		
		List<Integer> personasGenerar = PayrollHelper.getInstance().obtainCommonProcessPerson(detail.getCompany(), cpersonaDesde, cpersonaHasta, trol, fechaRol);
		
		for(Integer cpersona : personasGenerar)
		{
			// The value is computed as of the payroll date, not the current date.
			int yearsOld = PayrollHelper.getInstance().obtainYearsOld(cpersona, fechaRol);
			updateYearsOld(cpersona,yearsOld);
		}
		
		return detail;
	}

	/**
	 * Loads the record keyed by person and the default expiry timestamp, that is, the current
	 * version. A person without such a record is skipped without error.
	 */
	private void updateYearsOld(Integer cpersona, Integer yearsOld) throws Exception {
		// buscar la persona de nomina y actualizarle los datos
		TemployeedatapayrollKey temployeKey = new TemployeedatapayrollKey(cpersona,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		
		Temployeedatapayroll temploye= (Temployeedatapayroll) Helper.getBean(Temployeedatapayroll.class, temployeKey);
		
		if(temploye!=null)
		{
			temploye.setAntiguedad(yearsOld);
			Helper.saveOrUpdate(temploye);
		}
		
	}

	/* (non-Javadoc)
	 * @see com.torravio.processor.maintenance.MaintenanceCommand#executeReverse(com.torravio.dto.management.Detail)
	 */
	@Override
	public Detail executeReverse(Detail detail) throws Exception {
		return detail;
	}

}
