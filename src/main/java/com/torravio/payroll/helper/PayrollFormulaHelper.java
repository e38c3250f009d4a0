/*
 * Looks up the text of a payroll formula by its code, reading only the row whose fhasta equals
 * ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP, and hands out one lazily created shared instance.
 */
package com.torravio.payroll.helper;

import com.torravio.common.ApplicationDates;
import com.torravio.common.hb.UtilHB;

public class PayrollFormulaHelper 
{
	private static final String HQL_TNOMINAFORMULA="select tfp.formula "
			+ "from com.torravio.hb.persistence.payroll.Tformulapayroll tfp "
			+ "where tfp.pk.cnominaformula=:vcnominaformula and "
			+ "tfp.pk.fhasta=:vfhasta ";

	private static PayrollFormulaHelper instance = null;

	public static PayrollFormulaHelper getInstance() throws Exception {
		synchronized (PayrollHelper.class) {
			if (PayrollFormulaHelper.instance == null)
				PayrollFormulaHelper.instance = new PayrollFormulaHelper();
		}
		return PayrollFormulaHelper.instance;
	}	

	/**
	 * Binds the code and the default expiry timestamp, then returns the formula column of the
	 * matching row cast to String.
	 */
	public String obtainFormulaByCode(String code)
	{
		UtilHB utilhb=new UtilHB();
		utilhb.setSentence(HQL_TNOMINAFORMULA);
		utilhb.setTimestamp("vfhasta",ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilhb.setString("vcnominaformula",code);
		return (String)utilhb.getObject();
	}
}
