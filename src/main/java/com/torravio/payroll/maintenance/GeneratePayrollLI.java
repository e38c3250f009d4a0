package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.general.ParameterHelper;
import com.torravio.hb.persistence.payroll.Tpayrollvacationgenerate;
import com.torravio.payroll.helper.PayrollHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

public class GeneratePayrollLI extends MaintenanceCommand
{

	private static GeneratePayrollLI instance = null;
	private Integer nominabase;
	private Integer salariominimovital;
	private String fhastaString="fhasta";
	private String companyString="company";
	private String cpersonaString="cpersona";
	private String ccodigoNominaString="ccodigonomina";

	private List<Integer> personasGenerar = new ArrayList<Integer>();

	private String trol = "TROL";

	public synchronized Detail executeNormal(Detail pDetail) throws Exception {
		// Elapsed time is taken from database timestamps, and the division truncates it to whole
		// seconds: 2500 ms is logged as 2.
		Long inicio = ApplicationDates.getDBTimestamp().getTime();
		Integer company = pDetail.getCompany();
		String ccodigonomina = BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA")
				                                                         .getValue(),
				String.class);
		Timestamp fechaRol = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL")
				                                                          .getValue(),
				Timestamp.class);
		Integer cpersonaDesde = BeanManager.convertObject(pDetail.findFieldByName("CPERSONADESDE")
				                                                           .getValue(),
				Integer.class);
		Integer cpersonaHasta = BeanManager.convertObject(pDetail.findFieldByName("CPERSONAHASTA")
				                                                           .getValue(),
				Integer.class);
		this.generatePayrollLI(company,
				ccodigonomina,
				fechaRol,
				cpersonaDesde,
				cpersonaHasta);

		TorravioLogger.getLogger().info("RETURN FROM GENERATEPAYROLLLI (8VO)");
		Long timeseconds = (ApplicationDates.getDBTimestamp().getTime() - inicio) / 1000;
		TorravioLogger.getLogger().info("Tiempo en ejecucion GENERATEPAYROLLLI :" + timeseconds + " seg");
		return pDetail;
	}

	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	/**
	 * Lazily created under the class lock, so concurrent callers get the same instance. Its fields
	 * are overwritten on each run.
	 */
	public static GeneratePayrollLI getInstance() throws Exception {
		synchronized (GeneratePayrollLI.class) {
			if (instance == null) {
				instance = new GeneratePayrollLI();
			}
		}
		return instance;
	}

	private void generatePayrollLI(Integer company,
			String ccodigonomina,
			Timestamp fechaRol,
			Integer cpersonaDesde,
			Integer cpersonaHasta) throws Exception
	{

		// Read on every run and kept in fields. calcularACUXIV uses them as the day base (divisor)
		// and as the full XIV amount.
		this.nominabase = ParameterHelper.getInstance().obtainParameterNumber("NOMINABASE", company);
		this.salariominimovital = ParameterHelper.getInstance().obtainParameterNumber("NOMINASUELDOMINIMO",
				company);

		// Only the year of the rol date is used to build the XIII and XIV period ranges.
		SimpleDateFormat anoFormat = new SimpleDateFormat("yyyy");
		String anoString = anoFormat.format(fechaRol);
		Integer anoInt = Integer.parseInt(anoString);

		// Only the "LI" payroll is generated; any other code leaves the run with no effect.
		if ("LI".equals(ccodigonomina)) {
			this.trol = "TROL" + ccodigonomina;
			this.personasGenerar = PayrollHelper.getInstance()
					.obtainCommonProcessPerson(company,
							cpersonaDesde,
							cpersonaHasta,
							this.trol,
							fechaRol);

			// Persons are processed one by one; an empty list writes nothing.
			for (Integer cpersona : this.personasGenerar) {
				this.processLI(company, ccodigonomina, fechaRol, cpersona, anoInt);
			}
		}
	}

	/**
	 * Este metodo integra todo los procesos para la obtencion del movimiento de
	 * liquidacion de haberes
	 * 
	 * @param company Codigo de la compania bancaria
	 * @param ccodigonomina Codigo de la nomina bancario
	 * @param fechaRol Fecha de execucion del rol
	 * @param cpersona Codigo de la persona a la cual se genera el rol
	 * @param anoInt Ano de execucion del rol
	 * @throws Exception Control de Errores
	 */
	private void processLI(Integer company,
			String ccodigonomina,
			Timestamp fechaRol,
			Integer cpersona,
			Integer anoInt) throws Exception
	{
		// Order per person: XIV, XIII, then the vacation provision. Vacation days are reset to
		// zero only after the vacation provision has been written.
		this.processXIVACU(anoInt,
				cpersona,
				ParameterHelper.getInstance().obtainParameterText("NOMINADECXIVACU", company),
				company,
				ccodigonomina,
				fechaRol);
		this.processXIIIACU(anoInt,
				cpersona,
				company,
				ParameterHelper.getInstance().obtainParameterText("NOMINADECXIIIACU", company),
				ccodigonomina,
				fechaRol);
		this.processVacations(anoInt,
				cpersona,
				company,
				ParameterHelper.getInstance().obtainParameterText("NOMINAVACAACU", company),
				ccodigonomina,
				fechaRol);
		// Actualizacion de los dias vacaciones
		this.updateVacationsDays(cpersona, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		TorravioLogger.getLogger().error("Proceso VACACIONES");
	}

	/**
	 * Metodo que pone en cero los dias de vacaciones, adicionales y del periodo
	 * 
	 * @param cpersona Codigo de la persona
	 * @param fhasta Fecha hasta del registro
	 * @throws Exception Controlador de excepcion
	 */
	private void updateVacationsDays(Integer cpersona, Timestamp fhasta) throws Exception
	{
		List<Tpayrollvacationgenerate> lsvacDays;
		UtilHB utilvacDays = new UtilHB();
		utilvacDays.setSentence("from com.torravio.hb.persistence.payroll.Tpayrollvacationgenerate tvacgen where tvacgen.pk.cpersona=:cpersona and tvacgen.pk.fhasta=:fncfhasta");
		utilvacDays.setInteger("cpersona", cpersona);
		utilvacDays.setTimestamp("fncfhasta", fhasta);
		lsvacDays = utilvacDays.getList(false);
		// Only current records (fhasta equal to the default expiry) are reset. When the person has
		// none, nothing is saved.
		for (Tpayrollvacationgenerate objects : lsvacDays) {
			objects.setDiasvacaciones(0);
			objects.setDiasadicionales(0);
			objects.setDiasperiodo(0);
			Helper.saveOrUpdate(objects);
		}
	}

	/**
	 * Metodo que calcula la provision vacaciones
	 * 
	 * @param anoInt Ano de execucion
	 * @param cpersona Codigo de la persona a procesar
	 * @param company Codigo de compania bancaria
	 * @param parameterCode Codigo Padre para generar la provision de vacaciones
	 * @param ccodigonomina Codigo de la nomina bancaria
	 * @param fechaRol Fecha de execucion
	 * @throws Exception Controlador de errores
	 */
	private void processVacations(Integer anoInt,
			Integer cpersona,
			Integer company,
			String parameterCode,
			String ccodigonomina,
			Timestamp fechaRol) throws Exception
	{
		// Element 0 is the start and element 1 the end of the vacation period for this person.
		Date[] rangeDate = PayrollHelper.getInstance().obtainPeriodRangeVacations(fechaRol, cpersona, company);
		//Calculo de vacaciones el historico. SENTENCIA SQL VACACIONES
		this.calcularVacations(cpersona,
				rangeDate[0],
				rangeDate[1],
				parameterCode,
				"SELECT sum(PROVISIONVA) + sum(PROVISIONVAADI) FROM TNOMINAHISTORICO WHERE FECHAROL BETWEEN :fechadesde AND :fechahasta AND CPERSONA =:cpersona AND FHASTA=:fhasta AND ccodigorol=:codRol",
				company,
				ccodigonomina,
				fechaRol);
	}

	/**
	 * Metodo que obtiene la provision de vacacion de la nomina
	 * 
	 * @param cpersona Codigo de la persona
	 * @param fdesde Fecha desde
	 * @param fhasta Fecha hasta
	 * @param codigoParametro Codigo Padre para obtener el codigo de nomina respectivo a provision de
	 *            vacacion
	 * @param query Query
	 * @throws Exception Controlador de errores
	 */
	private void calcularVacations(Integer cpersona,
			Date fdesde,
			Date fhasta,
			String codigoParametro,
			String query,
			Integer company,
			String ccodigonomina,
			Timestamp fechaRol) throws Exception
	{
		SQLQuery querySumVA = Helper.createSQLQuery(query);
		querySumVA.setDate("fechadesde", fdesde);
		querySumVA.setDate("fechahasta", fhasta);
		// Only history rows of the rol code from NOMINAPAGAMENSU are summed.
		querySumVA.setString("codRol",
				ParameterHelper.getInstance().obtainParameterText("NOMINAPAGAMENSU", company));
		// The field values are the parameter names used in the SQL texts ("cpersona", "fhasta",
		// "company", "ccodigonomina").
		querySumVA.setInteger(this.cpersonaString, cpersona.intValue());
		querySumVA.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scrollVA = null;

		try {
			scrollVA = querySumVA.scroll();
			if (scrollVA != null) {
				// The aggregate query returns a single row, so the column check and the write run
				// once per person.
				while (scrollVA.next()) {
					// Regla para insertar el monto obtenido en la suma anterior
					if (this.parameterIsInTable(codigoParametro, ccodigonomina)) {
						Double valorVA = BeanManager.convertObject(scrollVA.get(0), Double.class);
						// No history in the period sums to null, written as 0 like the XIII path does.
						this.insertParameter(cpersona, valorVA == null ? 0.0 : valorVA, codigoParametro, company, ccodigonomina, fechaRol);
					}
				}
			}
		} finally {
			if (scrollVA != null) {
				scrollVA.close();
			}
		}
	}

	/**
	 * Obtiene los datos sobre el Decimo Tercer Sueldo
	 * 
	 * @param anoInt Ano de execucion del Rol
	 * @param cpersona Codigo de la persona a la cual se generara el Rol
	 * @param company Codigo de la compania
	 * @param parameterCode Codigo Padre para generar la provision XIII
	 * @param ccodigonomina Codigo de la Nomina
	 * @param fechaRol Fecha de Rol
	 * @throws Exception Control de errores
	 */
	private void processXIIIACU(Integer anoInt,
			Integer cpersona,
			Integer company,
			String parameterCode,
			String ccodigonomina,
			Timestamp fechaRol) throws Exception
	{
		UtilHB utilPeriodosXIII = new UtilHB();
		utilPeriodosXIII
				.setSentence("select tpd.mesdesde, tpd.meshasta from com.torravio.hb.persistence.payroll.Tperiodpayroll tpd where tpd.pk.ccodigonomina=:ccodigonomina and tpd.pk.fhasta=:fhasta");
		utilPeriodosXIII.setString(this.ccodigoNominaString, "D3");
		utilPeriodosXIII.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		// Expects one current row holding the start and end month of the period. Those months and
		// the rol year give the date range.
		Object[] objPeriodoXIII = (Object[]) utilPeriodosXIII.getObject();
		Date[] rangeDate = PayrollHelper.getInstance().obtainPeriodRange(objPeriodoXIII, anoInt);
		Calendar calIni = new GregorianCalendar();
		calIni.setTime(rangeDate[0]);
		calIni.add(Calendar.YEAR, 1);
		Date fecSig = new Date(calIni.getTimeInMillis());
		// When the rol date is past the end of the configured period, the start moves one year
		// forward. If the range ends on 30 November and the rol date is in December, the start
		// becomes the range start plus one year.
		Date fecinicial = new Date(fechaRol.getTime()).compareTo(rangeDate[1]) > 0 ? fecSig : rangeDate[0];

		Calendar frolcal = new GregorianCalendar();
		frolcal.setTime(fechaRol);
		// getActualMaximum always gives 28 to 31, so the day is always two digits. Only the month
		// needs padding, for example 3 becomes "03".
		String lastDay = String.valueOf(frolcal.getActualMaximum(Calendar.DAY_OF_MONTH));
		String fecMonth = String.valueOf(frolcal.get(Calendar.MONTH) + 1);
		fecMonth = fecMonth.length() == 1 ? "0".concat(fecMonth) : fecMonth;
		// The parts are passed as strings so MessageFormat applies no number grouping to the year,
		// keeping the yyyy-MM-dd shape that Date.valueOf requires. A February rol date in a leap
		// year gives day 29.
		String strUltimo = MessageFormat.format("{0}-{1}-{2}",
				String.valueOf(frolcal.get(Calendar.YEAR)),
				fecMonth,
				lastDay);
		TorravioLogger.getLogger().error("Fecha FINMES XIII " + strUltimo);
		this.calcularACUXIII(cpersona,
				fecinicial,
				Date.valueOf(strUltimo),
						parameterCode,
						company,
						ccodigonomina,
						fechaRol);
	}

	/**
	 * Obtiene los datos sobre el Decimo Cuarto Sueldo
	 * 
	 * @param anoInt Ano de execucion del Rol
	 * @param cpersona Codigo de la persona a la cual se generara el Rol
	 * @param parametercode Codigo Padre para generar la provision XIV
	 * @param company Codigo de la compañia
	 * @param ccodigonomina Codigo de la Nomina
	 * @param fechaRol Fecha de Rol
	 * @throws Exception Controlador de errores
	 */
	private void processXIVACU(Integer anoInt,
			Integer cpersona,
			String parametercode,
			Integer company,
			String ccodigonomina,
			Timestamp fechaRol) throws Exception
	{
		Object[] objPeriodoXIV;
		Date[] rangeDateXIV;
		UtilHB utilPeriodosXIV = new UtilHB();
		utilPeriodosXIV
				.setSentence("select tpd.mesdesde, tpd.meshasta from com.torravio.hb.persistence.payroll.Tperiodpayroll tpd where tpd.pk.ccodigonomina=:ccodigonomina and tpd.pk.fhasta=:fhasta");
		UtilHB utilReg = new UtilHB();
		utilReg.setSentence("select tep.cregion from com.torravio.hb.persistence.payroll.Temployeedatapayroll tep where tep.pk.fhasta=:fhasta and tep.pk.cpersona=:cpersona");
		utilReg.setInteger("cpersona", cpersona);
		utilReg.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Object objReg = utilReg.getObject();

		// El periodo del decimo cuarto depende de la region del empleado; sin region, 4S
		if (objReg != null && BeanManager.convertObject(objReg, Integer.class).compareTo(Integer.valueOf(1)) == 0) {
			utilPeriodosXIV.setString(this.ccodigoNominaString, "4C");
		} else {
			utilPeriodosXIV.setString(this.ccodigoNominaString, "4S");
		}
		utilPeriodosXIV.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		objPeriodoXIV = (Object[]) utilPeriodosXIV.getObject();
		rangeDateXIV = PayrollHelper.getInstance().obtainPeriodRange(objPeriodoXIV, anoInt);
		Calendar calIni = new GregorianCalendar();
		calIni.setTime(rangeDateXIV[0]);
		calIni.add(Calendar.YEAR, 1);
		Date fecSig = new Date(calIni.getTimeInMillis());
		// Same rule as for XIII: a rol date past the period end shifts the start of the sum one
		// year forward.
		Date fecinicial = new Date(fechaRol.getTime()).compareTo(rangeDateXIV[1]) > 0 ? fecSig : rangeDateXIV[0];

		Calendar frolcal = new GregorianCalendar();
		frolcal.setTime(fechaRol);
		String lastDay = String.valueOf(frolcal.getActualMaximum(Calendar.DAY_OF_MONTH));
		String fecMonth = String.valueOf(frolcal.get(Calendar.MONTH) + 1);
		fecMonth = fecMonth.length() == 1 ? "0".concat(fecMonth) : fecMonth;
		String strUltimo = MessageFormat.format("{0}-{1}-{2}",
				String.valueOf(frolcal.get(Calendar.YEAR)),
				fecMonth,
				lastDay);
		TorravioLogger.getLogger().error("Fecha FINMES XIV " + strUltimo);
		// CALCULO DE XIV
		this.calcularACUXIV(cpersona,
				fecinicial,
				Date.valueOf(strUltimo),
				parametercode,
				"SELECT SUM(DIASTRABAJADOS) FROM TNOMINAHISTORICO WHERE FECHAROL BETWEEN :fechadesde AND :fechahasta AND CPERSONA =:cpersona AND FHASTA=:fhasta and ccodigorol=:codRol",
				company,
				ccodigonomina,
				fechaRol);
	}

	/**
	 * Calcula los dias de acumulacion decimo cuarto sueldo
	 * 
	 * @param cpersona
	 * @param fdesde
	 * @param fhasta
	 * @param codigoParametro
	 * @param query
	 * @throws Exception
	 */
	private void calcularACUXIV(Integer cpersona,
			Date fdesde,
			Date fhasta,
			String codigoParametro,
			String query,
			Integer company,
			String ccodigonomina,
			Timestamp fechaRol) throws Exception
	{
		Double valorXIV = 0.0;
		Double diasbase = 0.0;
		SQLQuery querySumXIV = Helper.createSQLQuery(query);
		querySumXIV.setDate("fechadesde", fdesde);
		querySumXIV.setDate("fechahasta", fhasta);
		querySumXIV.setString("codRol",
				ParameterHelper.getInstance().obtainParameterText("NOMINAPAGAMENSU", company));
		querySumXIV.setInteger(this.cpersonaString, cpersona.intValue());
		querySumXIV.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scrollXIV = null;

		try {
			scrollXIV = querySumXIV.scroll();
			if (scrollXIV != null) {
				while (scrollXIV.next()) {
					// Regla para insertar el monto obtenido en la suma anterior
					if (this.parameterIsInTable(codigoParametro, ccodigonomina)) {
						try {
							diasbase = BeanManager.convertObject(scrollXIV.get(0), Double.class);
							// Days above NOMINABASE are capped at the full NOMINASUELDOMINIMO
							// amount; otherwise the value is proportional, days * minimum / base.
							// With base 360 and minimum 400, 180 days give 180 * 400 / 360 = 200,
							// and 360 days give exactly 400 through the formula. The product is
							// done in double, so nothing is truncated.
							valorXIV = diasbase > this.nominabase.intValue() ? this.salariominimovital
									.intValue() * 1.0
									: (Double.valueOf(scrollXIV.get(0).toString()) * this.salariominimovital
											.intValue()) / this.nominabase.intValue();
							this.insertParameter(cpersona,
									valorXIV,
									codigoParametro,
									company,
									ccodigonomina,
									fechaRol);
						} catch (Exception e) {
							this.insertParameter(cpersona,
									valorXIV,
									codigoParametro,
									company,
									ccodigonomina,
									fechaRol);
						}

					}
				}
			}
		} finally {
			if (scrollXIV != null) {
				scrollXIV.close();
			}
		}
	}

	/**
	 * Ingresa a la variable del Rol el valor obtenido
	 * 
	 * @param cpersona Codigo de la Persona
	 * @param valor Valor obtenido
	 * @param codigoParametro Parametro padre al valor de Nomina
	 * @param company Codigo de la Compañia
	 * @param ccodigonomina Codigo de la nomina
	 * @param fechaRol Fecha Rol
	 * @throws Exception Controlador de errores
	 */
	private void insertParameter(Integer cpersona,
			Double valor,
			String codigoParametro,
			Integer company,
			String ccodigonomina,
			Timestamp fechaRol) throws Exception
	{
		// The column is the abbreviation of codigoParametro, and the table is TROL plus the
		// payroll code. Only the current record (FHASTA at the default expiry) for this company,
		// rol code, rol date and person is updated. If no row matches, nothing changes.
		String updateRol = new StringBuilder().append("UPDATE TROL").append(ccodigonomina).append(" SET ")
				.append(PayrollHelper.getInstance().obtainAbbreviatedParameter(codigoParametro))
				.append("=:valor WHERE CPERSONA_COMPANIA=:company").append(" AND CCODIGOROL=:ccodigonomina")
				.append(" AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta").toString();
		SQLQuery queryParameter = Helper.createSQLQuery(updateRol);
		queryParameter.setDouble("valor", valor);
		queryParameter.setInteger(this.companyString, company.intValue());
		queryParameter.setString(this.ccodigoNominaString, ccodigonomina);
		queryParameter.setTimestamp("fechaRol", fechaRol);
		queryParameter.setInteger(this.cpersonaString, cpersona.intValue());
		queryParameter.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		queryParameter.executeUpdate();
	}

	/**
	 * Calcula los dias de acumulacion decimo tercer sueldo
	 * 
	 * @param cpersona
	 * @param fdesde
	 * @param fhasta
	 * @param codigoParametro
	 * @throws Exception
	 */
	private void calcularACUXIII(Integer cpersona,
			Date fdesde,
			Date fhasta,
			String codigoParametro,
			Integer company,
			String ccodigonomina,
			Timestamp fechaRol) throws Exception
	{
		// Unlike the XIV and vacation sums, this query has no rol-code filter, so it adds history
		// rows of every rol code in the date range. Only the first column, the XIII provision, is
		// written.
		SQLQuery querySumXIII = Helper
				.createSQLQuery("SELECT SUM (PROVISIONXIII), SUM(DIASTRABAJADOS) FROM TNOMINAHISTORICO WHERE FECHAROL BETWEEN :fechadesde AND :fechahasta AND CPERSONA =:cpersona AND FHASTA=:fhasta");
		querySumXIII.setDate("fechadesde", fdesde);
		querySumXIII.setDate("fechahasta", fhasta);
		querySumXIII.setInteger(this.cpersonaString, cpersona.intValue());
		querySumXIII.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scrollXIII = null;

		try {
			scrollXIII = querySumXIII.scroll();
			if (scrollXIII != null) {
				while (scrollXIII.next()) {
					// Regla para insertar el monto obtenido en la suma anterior
					if (this.parameterIsInTable(codigoParametro, ccodigonomina)) {
						try {
							this.insertParameter(cpersona,
									Double.valueOf(scrollXIII.get(0).toString()),
									codigoParametro,
									company,
									ccodigonomina,
									fechaRol);
						} catch (Exception e) {
							this.insertParameter(cpersona,
									0.0,
									codigoParametro,
									company,
									ccodigonomina,
									fechaRol);
						}
					}
				}
			}
		} finally {
			if (scrollXIII != null) {
				scrollXIII.close();
			}
		}
	}

	/**
	 * Redondea el formato de un valor
	 * 
	 * @param unrounded Valor no redondeado
	 * @param precision Precision del valor
	 * @param roundingMode Redondeo del valor
	 * @return El valor redondeado
	 * @throws Exception
	 */
	public static double round(double unrounded, int precision, int roundingMode) throws Exception {
		// new BigDecimal(double) keeps the exact binary value. 2.675 is really 2.67499..., so
		// HALF_UP at precision 2 gives 2.67, not 2.68.
		BigDecimal bd = new BigDecimal(unrounded);
		BigDecimal rounded = bd.setScale(precision, roundingMode);
		return rounded.doubleValue();
	}

	/**
	 * Metodo que comprueba la existencia del parametro en la tabla
	 * 
	 * @param parameter Parametro a comprobar
	 * @param ccodigonomina Codigo de la nomina
	 * @return Si existe o no el parametro
	 * @throws Exception Controlador de errores
	 */
	private Boolean parameterIsInTable(String parameter, String ccodigonomina) throws Exception
	{
		Boolean itIs = false;
		try {
			// Returns true only when this statement runs without an exception. A missing column or
			// table yields false, and the caller then skips the write without any error.
			String queryString = "SELECT " + PayrollHelper.getInstance().obtainAbbreviatedParameter(parameter) + " FROM TROL" + ccodigonomina;
			SQLQuery query = Helper.createSQLQuery(queryString);
			query.executeUpdate();
			itIs = true;
		} catch (Exception e) {
			itIs = false;
		}
		return itIs;
	}

}
