/*
 * Computes a contribution amount for every row of the payroll table TROL<code> and writes it back
 * into that table. gererateIESSSalary reads the company parameters and the request fields, loads
 * the G07 and G08 parameter lists, builds a SELECT over the flagged columns and scrolls it,
 * calling generarIESS once per person. For each row, the G07 columns are added, the G08 columns
 * are subtracted, and the result is multiplied by the person's percentage. The rounded amount is
 * written to one parameter column, and also to a second one when the person's flag is "1". The
 * fields set at the start are shared state that every per-row call reads, so they must be filled
 * before the scroll begins.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.general.ParameterHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

public class GenerateIESS extends MaintenanceCommand {
	/**
	 * First and last CPERSONA met while scrolling; since the query orders by CPERSONA these are
	 * the lowest and highest, and setCpersonaDesde marks that the first one is already captured.
	 */
	private Integer cpersonaDesde;

	private Integer cpersonaHasta;

	private Boolean setCpersonaDesde = false;

	private Timestamp fechaRol;

	private String ccodigonomina;

	private Integer company;

	/**
	 * Number of G07 columns appended to queryRol, which are result indexes 1..parametroG07.
	 */
	private Integer parametroG07 = 0;

	/**
	 * Counts G08 columns while they are appended, then is shifted to hold the index of the last
	 * G08 column.
	 */
	private Integer parametroG08 = 0;

	private String ccodigoparametroIESS;

	private String ccodigoparametroIESSIngreso;

	private String fhastaString = "fhasta";

	private String trol = "TROL";

	/**
	 * Grows by appended column names, so CPERSONA stays at result index 0 and the parameter
	 * columns follow in append order.
	 */
	private String queryRol = "SELECT CPERSONA ";

	/**
	 * Returns code, column name and apply flag for the parameters of one group and payroll whose
	 * month column, picked by decode from the two-digit :ref month, holds '1'.
	 */
	private String queryNominaParametros = "SELECT tnompar.pk.ccodigoparametro, tnompar.abreviado, tnompar.aplicaiess FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, "
			+ "com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom "
			+ "WHERE tnompar.pk.fhasta=:fhasta " + "and tnompar.cgruponomina=:cgruponomina "
			+ "and tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania "
			+ "and tnompar.pk.fhasta=tparnom.pk.fhasta "
			+ "and tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro "
			+ "and tparnom.pk.ccodigonomina=:ccodigonomina "
			+ "and decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', JULIO,"
			+ "'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' ORDER BY tnompar.pk.ccodigoparametro";

	/**
	 * Looks up the person's personal-contribution percentage through the sheet code stored on the
	 * person's payroll data, with both rows at the same fhasta.
	 */
	private String queryIESS = "SELECT tnpi.aportepersonal from com.torravio.hb.persistence.payroll.Tiesssheetpayroll tnpi "
			+ "WHERE tnpi.pk.ccodigoiess=(SELECT tnde.ccodigoiess FROM com.torravio.hb.persistence.payroll.Temployeedatapayroll tnde "
			+ "WHERE tnde.pk.cpersona=:cpersona AND tnde.pk.fhasta=:fhasta) " + "AND tnpi.pk.fhasta=:fhasta";

	private String asumeIESS = "SELECT tnde.asumeiess FROM com.torravio.hb.persistence.payroll.Temployeedatapayroll tnde "
			+ "WHERE tnde.pk.cpersona=:cpersona AND tnde.pk.fhasta=:fhasta";

	/**
	 * The three lists of each group are parallel: index i in each holds the code, column name and
	 * apply flag of the same query row.
	 */
	private List<String> parametrosProcesarG07 = new ArrayList<String>();

	private List<String> parametrosProcesarG07Abreviado = new ArrayList<String>();

	private List<String> parametrosProcesarG07AplicaIESS = new ArrayList<String>();

	private List<String> parametrosProcesarG08 = new ArrayList<String>();

	private List<String> parametrosProcesarG08Abreviado = new ArrayList<String>();

	private List<String> parametrosProcesarG08AplicaIESS = new ArrayList<String>();

	private String ccodigoNominaString = "ccodigonomina";

	private String companyString = "company";

	public GenerateIESS() {
		super();
	}

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		// Elapsed time uses database timestamps and integer division, so a run under one second
		// logs 0.
		Long inicio=ApplicationDates.getDBTimestamp().getTime();
		gererateIESSSalary(pDetail);
		TorravioLogger.getLogger().trace("RETURN FROM GENERATEIESS");
		Long timeseconds=(ApplicationDates.getDBTimestamp().getTime()-inicio)/1000;
		TorravioLogger.getLogger().info("Tiempo en ejecucion GENERATEIESS :"+timeseconds+" seg");
		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		// Nothing is undone on reverse; the detail is returned unchanged.
		return pDetail;
	}

	private void gererateIESSSalary(Detail pDetail) throws Exception {
		// These fields must be set before any call to generarIESS, which reads them for every row.
		ccodigoparametroIESS = ParameterHelper.getInstance().obtainParameterText("NOMINAIESSPARAMETRO",
				pDetail.getCompany());
		ccodigoparametroIESSIngreso = ParameterHelper.getInstance().obtainParameterText("NOMINAIESSINGRESO",
				pDetail.getCompany());
		fechaRol = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL").getValue(), Timestamp.class);
		// The payroll code is checked here because it is later concatenated into table names and
		// statements.
		ccodigonomina = checkTableSuffix(BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class));
		company = pDetail.getCompany();
		getParameters("G07", ccodigonomina, new Date(fechaRol.getTime()));
		getParameters("G08", ccodigonomina, new Date(fechaRol.getTime()));
		// Only parameters flagged "1" become columns, with G07 first; for example, three flagged
		// G07 and two flagged G08 parameters give columns 1 to 3 to add and 4 to 5 to subtract,
		// and parametroG08 ends at 5.
		for (int i = 0; i < parametrosProcesarG07AplicaIESS.size(); i++) {
			if (parametrosProcesarG07AplicaIESS.get(i).equals("1")) {
				queryRol = queryRol + ", " + parametrosProcesarG07Abreviado.get(i).toString();
				parametroG07++;
			}
		}
		for (int j = 0; j < parametrosProcesarG08AplicaIESS.size(); j++) {
			if (parametrosProcesarG08AplicaIESS.get(j).equals("1")) {
				queryRol = queryRol + ", " + parametrosProcesarG08Abreviado.get(j).toString();
				parametroG08++;
			}
		}
		// G08 columns follow the G07 ones, so this becomes the last G08 column index
		parametroG08 = parametroG08 + parametroG07;
		trol = trol + ccodigonomina;
		queryRol = queryRol + " FROM " + trol + " ORDER BY CPERSONA";
		SQLQuery query = Helper.createSQLQuery(queryRol);
		ScrollableResults scroll = query.scroll();
		// The finally block closes the scroll even when a per-row call throws.
		if (scroll != null) {
			try {
				while (scroll.next()) {
					generarIESS(scroll);
				}
			} finally {
				scroll.close();
			}
		}
		// Filled only when neither field exists; with no rows scrolled, both values passed are
		// null.
		if (pDetail.findFieldByName("CPERSONADESDE") == null && pDetail.findFieldByName("CPERSONAHASTA") == null) {
			setCpersonaDesdeHasta(cpersonaDesde, cpersonaHasta, pDetail);
		}
	}

	private void generarIESS(ScrollableResults scroll) throws Exception {
		if (!setCpersonaDesde) {
			cpersonaDesde = Integer.parseInt(scroll.get(0).toString());
			setCpersonaDesde = true;
		}
		cpersonaHasta = Integer.parseInt(scroll.get(0).toString());
		// A row is skipped entirely when the target column cannot be selected from the table, and
		// this probe runs again for every row.
		if (parameterIsInTable(returnAbreviadoParametro(ccodigoparametroIESS))) {
			Double baseIESS = 0.0;
			Double aportePersonal = 0.0;
			for (int j = 1; j <= parametroG07; j++) {
				baseIESS = baseIESS + Double.valueOf(scroll.get(j).toString());
			}
			for (int w = parametroG07 + 1; w <= parametroG08; w++) {
				baseIESS = baseIESS - Double.valueOf(scroll.get(w).toString());
			}
			UtilHB queryIess = new UtilHB(queryIESS);
			queryIess.setInteger("cpersona", Integer.parseInt(scroll.get(0).toString()));
			queryIess.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			ScrollableResults scrollIESS = queryIess.getScroll();
			if (scrollIESS != null) {
				// If several rows match, the last percentage wins; with none it stays 0, so the
				// amount written is 0.
				while (scrollIESS.next()) {
					aportePersonal = Double.valueOf(scrollIESS.get(0).toString());
				}
				scrollIESS.close();
			}
			// Example: a base of 1000 and a percentage of 9.45 give 94.5, written as 94.5 after
			// rounding to two places.
			Double aplicaIESS = baseIESS * aportePersonal / 100;
			UtilHB queryAsume = new UtilHB(asumeIESS);
			queryAsume.setInteger("cpersona", Integer.parseInt(scroll.get(0).toString()));
			queryAsume.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			ScrollableResults scrollAsume = queryAsume.getScroll();
			if (scrollAsume != null) {
				while (scrollAsume.next()) {
					// When the person's flag is "1", the same amount also goes into the income
					// column named by the second parameter, before the main update below.
					if ("1".equals(scrollAsume.get(0).toString())) {
						String updateFormulaIngreso = "UPDATE TROL" + ccodigonomina + " SET "
								+ returnAbreviadoParametro(ccodigoparametroIESSIngreso)
								+ "=:valor WHERE CPERSONA_COMPANIA=:company" + " AND CCODIGOROL=:ccodigonomina"
								+ " AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";
						SQLQuery updateIESSIngreso = Helper.createSQLQuery(updateFormulaIngreso);
						updateIESSIngreso.setDouble("valor", round(aplicaIESS, 2, BigDecimal.ROUND_HALF_UP));
						updateIESSIngreso.setInteger(companyString, company.intValue());
						updateIESSIngreso.setString(ccodigoNominaString, ccodigonomina);
						updateIESSIngreso.setTimestamp("fechaRol", fechaRol);
						updateIESSIngreso.setInteger("cpersona", Integer.parseInt(scroll.get(0).toString()));
						updateIESSIngreso.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
						updateIESSIngreso.executeUpdate();
					}
				}
				scrollAsume.close();
			}
			// The update is keyed by company, payroll code, roll date, person and the default
			// expiry fhasta, so it only touches the current row of this roll.
			String updateFormula = "UPDATE TROL" + ccodigonomina + " SET "
					+ returnAbreviadoParametro(ccodigoparametroIESS)
					+ "=:valor WHERE CPERSONA_COMPANIA=:company" + " AND CCODIGOROL=:ccodigonomina"
					+ " AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";
			SQLQuery updateIESS = Helper.createSQLQuery(updateFormula);
			updateIESS.setDouble("valor", round(aplicaIESS, 2, BigDecimal.ROUND_HALF_UP));
			updateIESS.setInteger(companyString, company.intValue());
			updateIESS.setString(ccodigoNominaString, ccodigonomina);
			updateIESS.setTimestamp("fechaRol", fechaRol);
			updateIESS.setInteger("cpersona", Integer.parseInt(scroll.get(0).toString()));
			updateIESS.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			updateIESS.executeUpdate();
		}
	}

	private String returnAbreviadoParametro(String ccodigoparametro) {
		// Returns "" when no current parameter row matches; if several match, the last one wins.
		String abreviado = "";
		String queryString = "SELECT tnp.abreviado FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnp "
				+ "WHERE tnp.pk.ccodigoparametro=:ccodigoparametro and tnp.pk.fhasta=:fhasta";
		UtilHB query = new UtilHB(queryString);
		query.setString("ccodigoparametro", ccodigoparametro);
		query.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = query.getScroll();
		if (scroll != null) {
			while (scroll.next()) {
				abreviado = scroll.get(0).toString();
			}
			scroll.close();
		}
		return abreviado;
	}

	@SuppressWarnings("deprecation")
	public static double round(double unrounded, int precision, int roundingMode) {
		// new BigDecimal(double) keeps the exact binary value, so round(2.675, 2, ROUND_HALF_UP)
		// yields 2.67, because 2.675 is stored slightly below it.
		BigDecimal bd = new BigDecimal(unrounded);
		BigDecimal rounded = bd.setScale(precision, roundingMode);
		return rounded.doubleValue();
	}

	private void getParameters(String pGrupo, String pProfile, Date pDate) {
		// Appends to the G07 or G08 lists by group, and any other group string adds nothing;
		// pProfile is bound as the payroll code.
		UtilHB queryFormula = new UtilHB(queryNominaParametros);
		queryFormula.setString("cgruponomina", pGrupo);
		queryFormula.setString(ccodigoNominaString, pProfile);
		SimpleDateFormat mes = new SimpleDateFormat("MM");

		// The month comes from pDate as two digits, for example March gives "03", which selects
		// that month's flag column.
		queryFormula.setString("ref", mes.format(pDate));
		queryFormula.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		ScrollableResults scroll = queryFormula.getScroll();
		if (scroll != null) {
			while (scroll.next()) {
				if ("G07".equals(pGrupo)) {
					parametrosProcesarG07.add(scroll.get(0).toString());
					parametrosProcesarG07Abreviado.add(scroll.get(1).toString());
					parametrosProcesarG07AplicaIESS.add(scroll.get(2).toString());
				} else if ("G08".equals(pGrupo)) {
					parametrosProcesarG08.add(scroll.get(0).toString());
					parametrosProcesarG08Abreviado.add(scroll.get(1).toString());
					parametrosProcesarG08AplicaIESS.add(scroll.get(2).toString());
				}
			}
			scroll.close();
		}
	}

	// Probes whether the column exists in the payroll table; any failure means it does not
	private Boolean parameterIsInTable(String parameter) throws Exception {
		Boolean itIs = false;
		try {
			String queryString = "SELECT " + parameter + " FROM TROL" + ccodigonomina;
			SQLQuery query = Helper.createSQLQuery(queryString);
			query.executeUpdate();
			itIs = true;
		} catch (Exception e) {
			itIs = false;
		}
		return itIs;
	}

	// The payroll code forms part of the table name TROL<code>, so it must be a plain SQL identifier part
	private String checkTableSuffix(String codigo) {
		// Accepts one or more letters, digits, _, $ or #; a null or empty code throws
		// IllegalArgumentException before any query runs.
		if (codigo == null || !codigo.matches("[A-Za-z0-9_$#]+")) {
			throw new IllegalArgumentException("Codigo de nomina no valido");
		}
		return codigo;
	}

	private void setCpersonaDesdeHasta(Integer cpersonaDesde, Integer cpersonaHasta, Detail pDetail) {
		Field fieldDesde = new Field("CPERSONADESDE", cpersonaDesde);
		Field fieldHasta = new Field("CPERSONAHASTA", cpersonaHasta);
		pDetail.addField(fieldDesde);
		pDetail.addField(fieldHasta);
	}
}
