/*
 * Copies each person's fixed-data values into the columns of a per-payroll table for one payroll
 * run. The shared instance from getInstance runs executeNormal, which calls generateFixedData.
 * That method reads the run's inputs from the Detail into instance fields and makes sure the
 * payroll code exists. It then loads the G07 and G08 parameter codes with their column names,
 * fetches the people to process, and calls setFixedData once per person. Each fixed value is
 * written into that person's row with an UPDATE. Because the run's state lives in fields of one
 * shared instance, executeNormal is synchronized so only one run uses them at a time.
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

public class CheckFixedData extends MaintenanceCommand {
	/**
	 * Created lazily by getInstance and then reused, so the per-run fields below are overwritten
	 * by each new run.
	 */
	private static CheckFixedData instance = null;

	/**
	 * Set from the FECHAROL field in generateFixedData; it picks the month for the parameter query
	 * and the FECHAROL of the rows to update.
	 */
	private Timestamp fechaRol;

	private String ccodigonomina;

	/**
	 * Company of the current Detail, used for the NOMINASUELDO lookup, the person search and every
	 * UPDATE.
	 */
	private Integer company;

	/**
	 * Replaced each run by "TROL" plus the payroll code; this is the table that gets updated and
	 * the name passed to obtainCommonProcessPerson.
	 */
	private String trol = "TROL";

	private List<Integer> personasGenerar = new ArrayList<Integer>();

	/**
	 * Parallel to parametrosProcesarG07Abreviado: index i here is a parameter code and index i
	 * there is the column that receives its value. Both are filled in the same loop step, so they
	 * stay aligned; the G08 pair works the same way.
	 */
	private List<String> parametrosProcesarG07 = new ArrayList<String>();

	private List<String> parametrosProcesarG07Abreviado = new ArrayList<String>();

	private List<String> parametrosProcesarG08 = new ArrayList<String>();

	private List<String> parametrosProcesarG08Abreviado = new ArrayList<String>();

	// Parameters of a group linked to the payroll and enabled for the month given in :ref
	private String queryParametros = "SELECT tnompar.pk.ccodigoparametro, tnompar.abreviado"
			+ " FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar,"
			+ " com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom "
			+ "WHERE tnompar.pk.fhasta=:fhasta "
			+ "and tnompar.cgruponomina=:cgruponomina and tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania "
			+ "and tnompar.pk.fhasta=tparnom.pk.fhasta and tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro "
			+ "and tparnom.pk.ccodigonomina=:ccodigonomina "
			+ "and tparnom.pk.ccodigoparametro !=:noccodigoparametro "
			+ "and decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' "
			+ "ORDER BY tnompar.pk.ccodigoparametro";

	/**
	 * Fixed values of one person for one parameter, limited to rows with the default expiry.
	 */
	private String queryDatosFijos = "SELECT tnomfix.valor FROM com.torravio.hb.persistence.payroll.Tfixeddatapayroll tnomfix WHERE tnomfix.pk.cpersona=:cpersona and tnomfix.pk.ccodigoparametro=:ccodigoparametro and tnomfix.pk.fhasta=:fhasta";

	/**
	 * Used only by checkPayrollCode to confirm the payroll exists in its default-expiry version.
	 */
	private String queryNomina = "FROM com.torravio.hb.persistence.payroll.Tperiodpayroll payroll WHERE payroll.pk.ccodigonomina=:ccodigonomina AND payroll.pk.fhasta=:fhasta";

	@Override
	public synchronized Detail executeNormal(Detail pDetail) throws Exception {
		Long inicio = ApplicationDates.getDBTimestamp().getTime();
		this.generateFixedData(pDetail);

		TorravioLogger.getLogger().info("RETURN FROM CHECKFIXEDDATA (2DO)");

		// Integer division keeps whole seconds only, e.g. 2500 ms gives 2.
		Long timeseconds = (ApplicationDates.getDBTimestamp().getTime() - inicio) / 1000;
		TorravioLogger.getLogger().info("Tiempo en ejecucion CHECKFIXEDDATA :" + timeseconds + " seg");
		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	public static CheckFixedData getInstance() throws Exception {
		synchronized (CheckFixedData.class) {
			if (CheckFixedData.instance == null) {
				CheckFixedData.instance = new CheckFixedData();
			}
		}
		return CheckFixedData.instance;
	}

	/**
	 * Appends matching rows to the lists for pGrupo; for any group other than G07 or G08 the rows
	 * are read but nothing is stored. "MM" formats the month as two digits, e.g. "03" for March,
	 * and the query's decode maps that to the month column, which must hold '1'.
	 */
	private void findProcess(String pProfile, Date pDate, String pGrupo) throws Exception {
		// This parameter code is left out of the results.
		String nocodeparameter = ParameterHelper.getInstance().obtainParameterText("NOMINASUELDO", company);

		UtilHB query = new UtilHB(queryParametros);
		query.setString("cgruponomina", pGrupo);
		query.setString("ccodigonomina", pProfile);
		query.setString("noccodigoparametro", nocodeparameter);
		SimpleDateFormat mes = new SimpleDateFormat("MM");
		query.setString("ref", mes.format(pDate));
		query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = query.getScroll();

		if (scroll != null) {
			while (scroll.next()) {
				if ("G07".equals(pGrupo)) {
					parametrosProcesarG07.add(scroll.get(0).toString());
					parametrosProcesarG07Abreviado.add(scroll.get(1).toString());
				} else if ("G08".equals(pGrupo)) {
					parametrosProcesarG08.add(scroll.get(0).toString());
					parametrosProcesarG08Abreviado.add(scroll.get(1).toString());
				}
			}
		}
		scroll.close();
	}

	private void generateFixedData(Detail pDetail) throws Exception {
		fechaRol = BeanManager.convertObject((pDetail.findFieldByName("FECHAROL")).getValue(),
				Timestamp.class);
		ccodigonomina = BeanManager.convertObject((pDetail.findFieldByName("CCODIGONOMINA")).getValue(),
				String.class);
		Integer cpersonaDesde = BeanManager.convertObject((pDetail.findFieldByName("CPERSONADESDE"))
				.getValue(), Integer.class);
		Integer cpersonaHasta = BeanManager.convertObject((pDetail.findFieldByName("CPERSONAHASTA"))
				.getValue(), Integer.class);
		company = pDetail.getCompany();

		// Runs before any lookup or update, so an unknown payroll code throws before anything is
		// written.
		this.checkPayrollCode(ccodigonomina);

		// Reset on every run because the instance is shared; otherwise codes from an earlier run
		// would pile up and be written again.
		parametrosProcesarG07 = new ArrayList<String>();
		parametrosProcesarG07Abreviado = new ArrayList<String>();
		parametrosProcesarG08 = new ArrayList<String>();
		parametrosProcesarG08Abreviado = new ArrayList<String>();
		this.findProcess(ccodigonomina, new Date(fechaRol.getTime()), "G07");
		this.findProcess(ccodigonomina, new Date(fechaRol.getTime()), "G08");

		trol = "TROL" + ccodigonomina;

		personasGenerar = PayrollHelper.getInstance().obtainCommonProcessPerson(company, cpersonaDesde, cpersonaHasta,
				trol, fechaRol);

		for (int i = 0; i < personasGenerar.size(); i++) {
			this.setFixedData(personasGenerar.get(i));
		}
	}

	/**
	 * For each G07 parameter and then each G08 parameter, every fixed-data row found for this
	 * person runs one UPDATE on the same target row. If several rows match, the last value written
	 * stays.
	 */
	private void setFixedData(Integer cpersona) throws Exception {
		UtilHB query = null;
		ScrollableResults scroll = null;
		String updateFixedData;
		SQLQuery queryUpdate = null;

		for (int i = 0; i < parametrosProcesarG07.size(); i++) {
			query = new UtilHB(queryDatosFijos);
			query.setInteger("cpersona", cpersona);
			query.setString("ccodigoparametro", parametrosProcesarG07.get(i));
			query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			scroll = query.getScroll();
			if (scroll != null) {
				while (scroll.next()) {
					// The table name and column name are spliced into the SQL text from the
					// payroll code and the abbreviation. Only the values are bound as parameters.
					updateFixedData = "UPDATE TROL" + ccodigonomina + " SET " + parametrosProcesarG07Abreviado.get(i)
							+ "=:valor" + " WHERE CPERSONA_COMPANIA=:company"
							+ " AND CCODIGOROL=:ccodigoNomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";

					queryUpdate = Helper.createSQLQuery(updateFixedData);
					Object scrollValue = scroll.get(0);

					// A missing fixed value is written as 0.
					Double value = new Double(0);
					if (scrollValue != null) {
						value = Double.valueOf(scrollValue.toString());
					}
					queryUpdate.setDouble("valor", round(value, 2, BigDecimal.ROUND_HALF_UP));
					queryUpdate.setInteger("company", company);
					queryUpdate.setString("ccodigoNomina", ccodigonomina);
					queryUpdate.setTimestamp("fechaRol", fechaRol);
					queryUpdate.setInteger("cpersona", cpersona);
					queryUpdate.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
					queryUpdate.executeUpdate();
				}
			}
			scroll.close();
		}
		for (int i = 0; i < parametrosProcesarG08.size(); i++) {
			query = new UtilHB(queryDatosFijos);
			query.setInteger("cpersona", cpersona);
			query.setString("ccodigoparametro", parametrosProcesarG08.get(i));
			query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			scroll = query.getScroll();
			if (scroll != null) {
				while (scroll.next()) {
					updateFixedData = "UPDATE TROL" + ccodigonomina + " SET " + parametrosProcesarG08Abreviado.get(i)
							+ "=:valor" + " WHERE CPERSONA_COMPANIA=:company"
							+ " AND CCODIGOROL=:ccodigoNomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";

					queryUpdate = Helper.createSQLQuery(updateFixedData);
					Object scrollValue = scroll.get(0);

					Double value = new Double(0);
					if (scrollValue != null) {
						value = Double.valueOf(scrollValue.toString());
					}
					queryUpdate.setDouble("valor", round(value, 2, BigDecimal.ROUND_HALF_UP));
					queryUpdate.setInteger("company", company);
					queryUpdate.setString("ccodigoNomina", ccodigonomina);
					queryUpdate.setTimestamp("fechaRol", fechaRol);
					queryUpdate.setInteger("cpersona", cpersona);
					queryUpdate.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
					queryUpdate.executeUpdate();
				}
			}
			scroll.close();
		}
	}

	/**
	 * Counts the payroll as existing only if the query returns at least one row. A null scroll is
	 * treated as missing, and the method throws with the code in the message.
	 */
	private void checkPayrollCode(String pCode) throws Exception {
		UtilHB query = new UtilHB(queryNomina);
		query.setString("ccodigonomina", pCode);
		query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = query.getScroll();
		boolean exists = false;
		if (scroll != null) {
			exists = scroll.next();
			scroll.close();
		}
		if (!exists) {
			throw new Exception("CODIGO DE NOMINA NO EXISTE: " + pCode);
		}
	}

	/**
	 * new BigDecimal(double) keeps the exact binary value, so halves are not always rounded up.
	 * For example, 2.675 is stored as 2.67499999…, so with scale 2 and HALF_UP it rounds to 2.67.
	 */
	public static double round(double unrounded, int precision, int roundingMode) {
		BigDecimal bd = new BigDecimal(unrounded);
		BigDecimal rounded = bd.setScale(precision, roundingMode);
		return rounded.doubleValue();
	}

}
