/*
 * Computes two vacation provisions for each row of a payroll table and writes them back into that
 * row. generateVacations checks the payroll code and loads the G07 and G08 parameters active in
 * the payroll month. It reads the company type from its identification and builds a SELECT of
 * CPERSONA plus each column flagged for vacations. generarVaca turns those columns into a net base
 * and divides it by 24 or 12 according to company type. It derives extra days from years worked
 * and two company parameters, then updates PROVISIONVA and PROVISIONVAADI. Flags, counters, lists
 * and query text are instance fields filled during one run.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.general.ParameterHelper;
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

public class GenerateVacations extends MaintenanceCommand {

	/**
	 * Set by getEstatusCompany; when neither flag becomes true, aplicaVa stays zero and both
	 * written provisions are 0.00.
	 */
	private Boolean privada = false;

	private Boolean publica = false;

	private Timestamp fechaRol;

	private String ccodigonomina;

	private Integer company;

	/**
	 * Number of G07 columns selected; parametroG08 later becomes the last column index, e.g. 2 G07
	 * and 1 G08 columns give 3.
	 */
	private Integer parametroG07 = 0;

	private Integer parametroG08 = 0;

	private String fhastaString = "fhasta";

	private String trol = "TROL";

	private String queryRol = "SELECT CPERSONA ";

	/**
	 * Same month filter as for reserve funds, but the third column read is the vacation flag.
	 */
	private String queryNominaParametros = "SELECT tnompar.pk.ccodigoparametro, tnompar.abreviado, tnompar.aplicavacaciones "
			+ "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom "
			+ "WHERE tnompar.pk.fhasta=:fhasta "
			+ "and tnompar.cgruponomina=:cgruponomina "
			+ "and tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania "
			+ "and tnompar.pk.fhasta=tparnom.pk.fhasta "
			+ "and tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro "
			+ "and tparnom.pk.ccodigonomina=:ccodigonomina "
			+ "and decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' "
			+ "ORDER BY tnompar.pk.ccodigoparametro";

	private List<String> parametrosProcesarG07 = new ArrayList<String>();

	private List<String> parametrosProcesarG07Abreviado = new ArrayList<String>();
	
	/**
	 * Parallel to the other two G07 lists: one index per parameter row.
	 */
	private List<String> parametrosProcesarG07AplicaVacaciones = new ArrayList<String>();
	
	private List<String> parametrosProcesarG08 = new ArrayList<String>();

	private List<String> parametrosProcesarG08Abreviado = new ArrayList<String>();
	
	private List<String> parametrosProcesarG08AplicaVacaciones = new ArrayList<String>();
	
	private String ccodigoNominaString = "ccodigonomina";
	
	private String companyString = "company";

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		// Elapsed seconds are measured on the database clock and truncated by the long division.
		Long inicio = ApplicationDates.getDBTimestamp().getTime();
		generateVacations(pDetail);
		TorravioLogger.getLogger().info("RETURN FROM GenerateVacations");
		Long timeseconds = (ApplicationDates.getDBTimestamp().getTime() - inicio) / 1000;
		TorravioLogger.getLogger().info("Tiempo en ejecucion GenerateVacations :" + timeseconds + " seg");
		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		// Reversal does no work and returns the detail unchanged.
		return pDetail;
	}

	/**
	 * Metodo para generar el proceso transaccional de los vacaciones
	 * 
	 * @param pDetail
	 */
	private void generateVacations(Detail pDetail) throws Exception {
		fechaRol = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL").getValue(), Timestamp.class);
		// The code becomes part of table names in SQL text, so it is checked before any query is
		// built.
		ccodigonomina = checkTableSuffix(
				BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class));
		company = pDetail.getCompany();
				
		getParameters("G07", ccodigonomina, new Date(fechaRol.getTime()));
		getParameters("G08", ccodigonomina, new Date(fechaRol.getTime()));
		// Must run before the rows are processed, because generarVaca picks its divisors from the
		// flags this call sets.
		getEstatusCompany(company);
				
		for (int i = 0; i < parametrosProcesarG07AplicaVacaciones.size(); i++) {
			// Only columns flagged "1" are selected, G07 first, matching the index ranges in
			// generarVaca.
			if(parametrosProcesarG07AplicaVacaciones.get(i).equals("1")) {
				queryRol = queryRol + ", " + parametrosProcesarG07Abreviado.get(i).toString();
				parametroG07++;
			}
		}
		
		for (int j = 0; j < parametrosProcesarG08AplicaVacaciones.size(); j++) {
			if(parametrosProcesarG08AplicaVacaciones.get(j).equals("1")) {
				queryRol = queryRol + ", " + parametrosProcesarG08Abreviado.get(j).toString();
				parametroG08++;
			}
		}
		parametroG08 = parametroG08 + parametroG07;
		trol += ccodigonomina;
		queryRol += " FROM " + trol + " ORDER BY CPERSONA";

		SQLQuery query = Helper.createSQLQuery(queryRol);
		ScrollableResults scroll = query.scroll();
		if (scroll != null) {
			while (scroll.next()) {
				// The company comes from the detail again, the same value stored in the field.
				generarVaca(scroll, pDetail.getCompany());
			}
			scroll.close();
		}
	}

	/**
	 * Metodo para generar las provisiones de vacaciones
	 * 
	 * @param scroll
	 */
	private void generarVaca(ScrollableResults scroll, Integer company) throws Exception {
		Integer cperson= BeanManager.convertObject(scroll.get(0),Integer.class);
		// Both company parameters are read again for every row.
		Integer aniosCeil = ParameterHelper.getInstance().obtainParameterNumber("ANIOS_DIA_ADICIONAL",company);
		Integer maxExtraDays = ParameterHelper.getInstance().obtainParameterNumber("MAX_DIAS_ADICIONALES",company);
		
		BigDecimal baseVa = new BigDecimal(0);
		// Column 0 holds CPERSONA, so netting starts at index 1, adding G07 columns and
		// subtracting the G08 columns after them.
		for (int j = 1; j <= parametroG07; j++) {
			baseVa = baseVa.add(BeanManager.convertObject(scroll.get(j), BigDecimal.class));
		}
		for (int w = parametroG07 + 1; w <= parametroG08; w++) {
			baseVa = baseVa.subtract(BeanManager.convertObject(scroll.get(w), BigDecimal.class));
		}
		BigDecimal aplicaVa = new BigDecimal(0);
		BigDecimal divisor=new BigDecimal(15);
		// Intermediate values keep 10 decimals; for privada the base is divided by 24 and the
		// extra-day divisor stays 15, for publica by 12 with divisor 30.
		if (privada) {
			aplicaVa = baseVa.divide(new BigDecimal(24), 10, BigDecimal.ROUND_HALF_UP);
		} else if (publica) {
			aplicaVa = baseVa.divide(new BigDecimal(12), 10, BigDecimal.ROUND_HALF_UP);
			divisor=new BigDecimal(30);
		}
		
		Integer worksYears = PayrollHelper.getInstance().obtainLastWorkYear(cperson);
		// Extra days are years worked minus (aniosCeil - 1), clamped to 0..maxExtraDays; e.g.
		// aniosCeil 5, 7 years and a maximum of 15 give 3, while 3 years give 0.
		Integer rangeYears = worksYears-(aniosCeil-1);
		Integer extraDays= Math.max(0,Math.min(rangeYears,maxExtraDays));
		
		// Example for privada: base 2400 gives aplicaVa 100, 100 / 15 = 6.6666666667, times 3
		// extra days = 20.0000000001.
		BigDecimal provisionAdicional=aplicaVa.divide(divisor,10,BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(extraDays));
		StringBuilder updateFormula = new StringBuilder();
		updateFormula.append("UPDATE TROL").append(ccodigonomina).append(" SET PROVISIONVA=:valor, PROVISIONVAADI=:provisionAdicional")
				.append(" WHERE CPERSONA_COMPANIA=:company")
				.append(" AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta");
		
		// Both amounts are rounded to two decimals half-up only now, after all intermediate
		// arithmetic; the example above is stored as 20.00 and 100.00.
		provisionAdicional = provisionAdicional.divide(new BigDecimal(1),2,BigDecimal.ROUND_HALF_UP);
		aplicaVa = aplicaVa.divide(new BigDecimal(1),2,BigDecimal.ROUND_HALF_UP);
		
		SQLQuery updateVacations = Helper.createSQLQuery(updateFormula.toString());
		updateVacations.setBigDecimal("valor", aplicaVa);
		updateVacations.setBigDecimal("provisionAdicional", provisionAdicional);
		updateVacations.setInteger(companyString, company);
		updateVacations.setString(ccodigoNominaString, ccodigonomina);
		updateVacations.setTimestamp("fechaRol", fechaRol);
		updateVacations.setInteger("cpersona", Integer.parseInt(scroll.get(0).toString()));
		updateVacations.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		updateVacations.executeUpdate();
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
	 * The third character of the identification decides the type: '9' sets privada, '6' sets
	 * publica, and any other value leaves both flags as they were; with several rows the last
	 * match wins.
	 */
	private void getEstatusCompany(Integer company) {
		String queryCompany = "select tp.identificacion from com.torravio.hb.persistence.person.Tperson tp where tp.pk.cpersona=:company and tp.pk.fhasta=fncfhasta";
		
		UtilHB query = new UtilHB(queryCompany);
		query.setInteger(companyString, company);
		query.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = query.getScroll();
		if (scroll != null) {
			while (scroll.next()) {
				if (scroll.get(0).toString().charAt(2) == '9') {
					privada = true;
					publica = false;
				} else if (scroll.get(0).toString().charAt(2) == '6') {
					privada = false;
					publica = true;
				}
			}
			scroll.close();
		}
	}

	/**
	 * Fills the three parallel lists of the given group from the month-filtered query; rows for
	 * any other group are read and dropped.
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
					parametrosProcesarG07AplicaVacaciones.add(scroll.get(2).toString());
				} else if ("G08".equals(pGrupo)) {
					parametrosProcesarG08.add(scroll.get(0).toString());
					parametrosProcesarG08Abreviado.add(scroll.get(1).toString());
					parametrosProcesarG08AplicaVacaciones.add(scroll.get(2).toString());
				}
			}
			scroll.close();
		}
	}
}
