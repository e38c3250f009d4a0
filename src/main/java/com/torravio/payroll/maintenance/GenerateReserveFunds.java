/*
 * Computes a reserve-fund provision for each row of a payroll table and writes it back into that
 * row. generateReserveFunds checks the payroll code and loads the G07 and G08 parameters active in
 * the payroll month. It then builds a SELECT of CPERSONA plus each parameter column whose flag is
 * "1", with the G07 columns first. generarFR adds the G07 columns, subtracts the G08 columns and
 * takes 8.33 percent of the result, then hands that amount to updateFR according to the employee's
 * payment flag and a seniority check. Counters, lists and query text are instance fields filled
 * during a run and read for each row.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.payroll.helper.PayrollHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

public class GenerateReserveFunds extends MaintenanceCommand {

	
	
	private static final long serialVersionUID = 1L;

	private Timestamp fechaRol;

	private String ccodigonomina;

	private Integer company;

	/**
	 * Number of G07 columns selected; columns 1 to parametroG07 of each row are added to the base.
	 */
	private Integer parametroG07 = 0;

	/**
	 * Starts as the G08 column count and is then turned into the index of the last selected
	 * column; e.g. 2 G07 and 1 G08 columns give 3, so column 3 is the only one subtracted.
	 */
	private Integer parametroG08 = 0;

	private String fhastaString = "fhasta";

	private String trol = "TROL";

	private String queryRol = "SELECT CPERSONA ";

	/**
	 * Reads the current version of one group's parameters for one payroll code; decode reads the
	 * month column named by :ref ("01" to "12") and keeps a parameter only when that column is
	 * '1', and ordering by code fixes the column order in queryRol.
	 */
	private String queryNominaParametros = "SELECT tnompar.pk.ccodigoparametro, tnompar.abreviado, tnompar.aplicaiess "
			+ "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom "
			+ "WHERE tnompar.pk.fhasta=:fhasta "
			+ "and tnompar.cgruponomina=:cgruponomina "
			+ "and tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania "
			+ "and tnompar.pk.fhasta=tparnom.pk.fhasta "
			+ "and tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro "
			+ "and tparnom.pk.ccodigonomina=:ccodigonomina "
			+ "and decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' "
			+ "ORDER BY tnompar.pk.ccodigoparametro";

	private String asumePagoMensualFR = "SELECT tnde.pagofondos "
			+ "FROM com.torravio.hb.persistence.payroll.Temployeedatapayroll tnde "
			+ "WHERE tnde.pk.cpersona=:cpersona AND tnde.pk.fhasta=:fhasta";

	/**
	 * The three lists of each group are parallel: getParameters appends code, column name and flag
	 * per row, so one index describes one parameter.
	 */
	private List<String> parametrosProcesarG07 = new ArrayList<String>();

	private List<String> parametrosProcesarG07Abreviado = new ArrayList<String>();
	
	private List<String> parametrosProcesarG07AplicaFR = new ArrayList<String>();
	
	private List<String> parametrosProcesarG08 = new ArrayList<String>();

	private List<String> parametrosProcesarG08Abreviado = new ArrayList<String>();
	
	private List<String> parametrosProcesarG08AplicaFR = new ArrayList<String>();
	
	private String ccodigoNominaString = "ccodigonomina";
	
	private String companyString = "company";

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		// Elapsed time is measured on the database clock, and the long division truncates, so a
		// run shorter than one second logs 0.
		Long inicio = ApplicationDates.getDBTimestamp().getTime();
		generateReserveFunds(pDetail);
		TorravioLogger.getLogger().info("RETURN FROM GenerateReserveFunds");
		Long timeseconds = (ApplicationDates.getDBTimestamp().getTime() - inicio) / 1000;
		TorravioLogger.getLogger().info("Tiempo en ejecucion GenerateReserveFunds :" + timeseconds + " seg");
		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		// Reversal does no work and returns the detail unchanged.
		return pDetail;
	}

	/**
	 * Metodo para generar el proceso transaccional de los fondos de reserva
	 * 
	 * @param pDetail
	 */
	private void generateReserveFunds(Detail pDetail) throws Exception {
		fechaRol = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL").getValue(), Timestamp.class);
		// The code is concatenated into table names in SQL text rather than bound, so it is
		// checked before any query is built.
		ccodigonomina = checkTableSuffix(
				BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class));
		company = pDetail.getCompany();
				
		// Both groups must be loaded before the column list is built; only the month of the
		// payroll date is used.
		getParameters("G07", ccodigonomina, new Date(fechaRol.getTime()));
		getParameters("G08", ccodigonomina, new Date(fechaRol.getTime()));				
			
		for (int i = 0; i < parametrosProcesarG07AplicaFR.size(); i++) {
			if(parametrosProcesarG07AplicaFR.get(i).equals("1")) {
			// Only parameters flagged "1" become columns, and the order in which they are appended
			// here matches the index ranges read in generarFR.
			queryRol = queryRol + ", " + parametrosProcesarG07Abreviado.get(i).toString();
			parametroG07++;
			}
		}
		
		for (int j = 0; j < parametrosProcesarG08AplicaFR.size(); j++) {
			if(parametrosProcesarG08AplicaFR.get(j).equals("1")) {
			queryRol = queryRol + ", " + parametrosProcesarG08Abreviado.get(j).toString();
			parametroG08++;
			}
		}
		parametroG08 = parametroG08 + parametroG07;
		trol += ccodigonomina;
		queryRol += " FROM " + trol + " ORDER BY CPERSONA";

		SQLQuery query = Helper.createSQLQuery(queryRol);
		ScrollableResults scroll = query.scroll();
		// Each row is processed and updated while the scroll is open; it is closed after the last
		// row.
		if (scroll != null) {
			while (scroll.next()) {
				generarFR(scroll);
			}
			scroll.close();
		}
	}

	/**
	 * Metodo para generar los F.R Virtuales
	 * 
	 * @param scroll
	 */
	private void generarFR(ScrollableResults scroll) throws Exception {
		Double baseFR = 0.0;
		// Column 0 holds CPERSONA, so the sum starts at index 1; each value is parsed from its
		// string form.
		for (int j = 1; j <= parametroG07; j++) {
			baseFR = baseFR + Double.valueOf(scroll.get(j).toString());
		}
		for (int w = parametroG07 + 1; w <= parametroG08; w++) {
			baseFR = baseFR - Double.valueOf(scroll.get(w).toString());
		}
		// Example: G07 columns of 1000 and 200 with a G08 column of 200 give baseFR 1000 and
		// aplicaFR 83.3.
		Double aplicaFR = baseFR * 8.33 / 100;
		
		UtilHB queryAsume = new UtilHB(asumePagoMensualFR);
		queryAsume.setInteger("cpersona", Integer.parseInt(scroll.get(0).toString()));
		queryAsume.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scrollAsume = queryAsume.getScroll();
		
		if (scrollAsume != null) {
			while (scrollAsume.next()) {
				// Only a pagofondos value of "0" can lead to an update; any other value leaves the
				// row untouched.
				if ("0".equals(scrollAsume.get(0).toString())) {
					// When the first element of the seniority result computed with flag true is at
					// least 13, the full amount is written.
					if(PayrollHelper.getInstance()
							.diferenciaAntiguedad(BeanManager.convertObject(scroll.get(0), Integer.class), fechaRol, true)[0].compareTo(Double.valueOf(13)) >= 0) {
						updateFR(scroll, aplicaFR);
					}else if(PayrollHelper.getInstance()
							.diferenciaAntiguedad(BeanManager.convertObject(scroll.get(0), Integer.class), fechaRol, false)[0].compareTo(Double.valueOf(12)) == 0){
						aplicaFR = (aplicaFR / 30)
								* PayrollHelper.getInstance()
										.diferenciaAntiguedad(BeanManager.convertObject(scroll.get(0), Integer.class), fechaRol, false)[1];
						updateFR(scroll, aplicaFR);						
					}
				}
			}
			scrollAsume.close();
		}
		
	}
	
	/**
	 * Accepts only letters, digits, '_', '$' and '#'; any other character throws
	 * IllegalArgumentException, and null is returned unchanged.
	 */
	private static String checkTableSuffix(String pCode) {
		if (pCode != null) {
			for (int i = 0; i < pCode.length(); i++) {
				char c = pCode.charAt(i);
				if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '#') {
					throw new IllegalArgumentException("CCODIGONOMINA no valido: " + pCode);
				}
			}
		}
		return pCode;
	}

	/**
	 * Un metodo para redondear
	 * 
	 * new BigDecimal(double) keeps the exact binary value, so the half-up decision is made on
	 * that value, not on its decimal text.
	 * 
	 * @param unrounded,
	 *            precision, roundingMode
	 */
	public static double round(double unrounded, int precision, int roundingMode) {
		// The scale is set on the BigDecimal and converted back to a double; e.g. 83.3 at
		// precision 2 stays 83.3.
		BigDecimal bd = new BigDecimal(unrounded);
		BigDecimal rounded = bd.setScale(precision, roundingMode);
		return rounded.doubleValue();
	}

	private void updateFR(ScrollableResults scroll, Double aplicaFR) {
		StringBuilder updateFormula = new StringBuilder();
		// The row is matched by company, payroll code in CCODIGOROL, payroll date, person and the
		// current version, in the table whose suffix is the checked code.
		updateFormula.append("UPDATE TROL").append(ccodigonomina).append(" SET PROVISIONFR=:valor")
				.append(" WHERE CPERSONA_COMPANIA=:company")
				.append(" AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta");
		SQLQuery queryUpdateFR = Helper.createSQLQuery(updateFormula.toString());
		queryUpdateFR.setDouble("valor", round(aplicaFR, 2, BigDecimal.ROUND_HALF_UP));
		queryUpdateFR.setInteger(companyString, company);
		queryUpdateFR.setString(ccodigoNominaString, ccodigonomina);
		queryUpdateFR.setTimestamp("fechaRol", fechaRol);
		queryUpdateFR.setInteger("cpersona", Integer.parseInt( scroll.get(0).toString()));
		queryUpdateFR.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		queryUpdateFR.executeUpdate();
	}	
	
	/**
	 * Rows are stored only for G07 or G08; for any other group they are read and dropped.
	 */
	private void getParameters(String pGrupo, String pProfile, Date pDate) {
		UtilHB queryFormula = new UtilHB(queryNominaParametros);
		queryFormula.setString("cgruponomina", pGrupo);
		queryFormula.setString(ccodigoNominaString, pProfile);
		SimpleDateFormat mes = new SimpleDateFormat("MM");
		queryFormula.setString("ref", mes.format(pDate));
		queryFormula.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = queryFormula.getScroll();
		if (scroll != null) {
			while (scroll.next()) {
				if ("G07".equals(pGrupo)) {
					parametrosProcesarG07.add(scroll.get(0).toString());
					parametrosProcesarG07Abreviado.add(scroll.get(1).toString());
					parametrosProcesarG07AplicaFR.add(scroll.get(2).toString());
				} else if ("G08".equals(pGrupo)) {
					parametrosProcesarG08.add(scroll.get(0).toString());
					parametrosProcesarG08Abreviado.add(scroll.get(1).toString());
					parametrosProcesarG08AplicaFR.add(scroll.get(2).toString());
				}
			}
			scroll.close();
		}
	}
}
