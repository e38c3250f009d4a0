/*
 * Writes a provision to PROVISIONXIV for each person row of the payroll table named TROL plus the
 * payroll code. generateXIV reads the NOMINASUELDOMINIMO and NOMINABASE parameters for the
 * company, along with the roll date and the validated payroll code. It then scrolls CPERSONA and
 * DIASTRABAJADOS from that table and calls generarXIV for each row. Each row's value is the
 * minimum salary divided by the base, times the days worked, rounded to two decimals and written
 * by one UPDATE.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.general.ParameterHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

public class GenerateXIV extends MaintenanceCommand {

	private BigDecimal salarioMinoVital;
	private BigDecimal base;

	private Timestamp fechaRol;
	private String ccodigonomina;
	private Integer company;
	private String fhastaString = "fhasta";
	private String trol = "TROL";
	private String queryRol = "SELECT CPERSONA, DIASTRABAJADOS ";
	private String ccodigoNominaString = "ccodigonomina";
	private String companyString = "company";

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		Long inicio = ApplicationDates.getDBTimestamp().getTime();

		generateXIV(pDetail);

		TorravioLogger.getLogger().info("RETURN FROM GenerateXIV");
		Long timeseconds = (ApplicationDates.getDBTimestamp().getTime() - inicio) / 1000;

		TorravioLogger.getLogger().info("Tiempo en ejecucion GenerateXIV :" + timeseconds + " seg");

		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	private void generateXIV(Detail pDetail) throws Exception {
		// intValue drops any fractional part of both parameters before they become BigDecimals.
		this.salarioMinoVital = new BigDecimal(ParameterHelper.getInstance()
				.obtainParameterNumber("NOMINASUELDOMINIMO", pDetail.getCompany()).intValue());

		// A base of zero makes the divide in every generarXIV call throw ArithmeticException.
		this.base = new BigDecimal(ParameterHelper.getInstance().obtainParameterNumber("NOMINABASE", pDetail.getCompany())
				.intValue());

		fechaRol = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL").getValue(), Timestamp.class);
		// The code is validated because it is concatenated into both the table name and the UPDATE
		// statement.
		this.ccodigonomina = identificador(BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class));
		
		this.company = pDetail.getCompany();

		this.trol = this.trol + this.ccodigonomina;

		this.queryRol = this.queryRol + " FROM " + this.trol + " ORDER BY CPERSONA";

		SQLQuery query = Helper.createSQLQuery(this.queryRol);
		ScrollableResults scroll = query.scroll();
		if (scroll != null) {
			while (scroll.next()) {
				generarXIV(scroll);
			}
			scroll.close();
		}
	}

	/**
	 * Accepts only non-empty names made of letters, digits, _, $ and #; otherwise throws
	 * IllegalArgumentException.
	 */
	private static String identificador(String pNombre) {
		if (pNombre == null || !pNombre.matches("[A-Za-z0-9_$#]+")) {
			throw new IllegalArgumentException("Identificador no valido: " + pNombre);
		}
		return pNombre;
	}

	private void generarXIV(ScrollableResults scroll) {
		// Days worked come from column 1 and are parsed from their string form.
		BigDecimal diasTrabajados = new BigDecimal(scroll.get(1).toString());

		TorravioLogger.getLogger().info("diasTrabajados :" + diasTrabajados);
		TorravioLogger.getLogger().info("base :" + this.base);
		TorravioLogger.getLogger().info("salarioMinoVital :" + this.salarioMinoVital);

		// Minimum salary prorated by the days worked
		BigDecimal aplicaXIV = this.salarioMinoVital.divide(this.base, 10, BigDecimal.ROUND_HALF_UP).multiply(diasTrabajados);

		// Dividing by 1 only rescales to two decimals half-up. For example, minimum 450, base 30
		// and 15 days give 15.0000000000 × 15 = 225.0000000000, stored as 225.00.
		aplicaXIV = aplicaXIV.divide(new BigDecimal(1), 2, BigDecimal.ROUND_HALF_UP);

		String updateFormula = "UPDATE TROL" + this.ccodigonomina
				+ " SET PROVISIONXIV=:valor"
				+ " WHERE CPERSONA_COMPANIA=:company"
				+ " AND CCODIGOROL=:ccodigonomina"
				+ " AND FECHAROL=:fechaRol"
				+ " AND CPERSONA=:cpersona AND FHASTA=:fhasta";

		SQLQuery updateXIV = Helper.createSQLQuery(updateFormula);
		updateXIV.setBigDecimal("valor", aplicaXIV);
		updateXIV.setInteger(this.companyString, this.company);
		updateXIV.setString(this.ccodigoNominaString, this.ccodigonomina);
		updateXIV.setTimestamp("fechaRol", this.fechaRol);
		updateXIV.setInteger("cpersona", Integer.parseInt(scroll.get(0).toString()));
		// Only the current version of the row, whose FHASTA is the default expiry timestamp, is
		// updated.
		updateXIV.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		updateXIV.executeUpdate();
	}
}
