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
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

/**
 *
 *   Diseñado para calcular el ingreso total anual, base imponible y el impuesto
 *   a la renta de la persona.
 */
public class GenerateIR extends MaintenanceCommand {

	/**
	 * The year is passed as a String so MessageFormat does not add digit grouping to it.
	 */
	private static final String DATEIRFROM = "{0}-01-01";
	/**
	 * Month start of the history range end. generarIR later replaces it with the month's last day.
	 */
	private static final String DATEIREND = "{0}-{1}-01";

	/**
	 * Year, month and the real last day of the month, from getActualMaximum, for example 28 or 29
	 * in February.
	 */
	private static final String DATEIRENDCALENDAR = "{0}-{1}-{2}";

	// Desde que persona se va aprocesar
	private Integer cpersonaDesde;
	// Hasta que persona se va aprocesar

	private Integer cpersonaHasta;
	/**
	 * Indica si ya se registro la primera persona procesada
	 */
	private Boolean setCpersonaDesde = false;

	// Fechaa el rol
	private Timestamp fechaRol;
	// El codigo de la nomina a procesar
	private String ccodigonomina;
	// El identificador de la compañia
	private Integer company;
	/*
	 * Datos para generar la query de los ingresos mensuales
	 */
	private Integer parametroG07 = 0;
	/**
	 * Lists and query strings only accumulate, so one instance serves a single executeNormal. A
	 * second call would append the columns again.
	 */
	private Integer parametroG08 = 0;

	/**
	 * Before setup these are counts of columns, and setup turns the G08 ones into end indexes.
	 */
	private Integer parametroG07Prorrateo = 0;
	private Integer parametroG08Prorrateo = 0;
	private Integer parametroG07IESS = 0;
	private Integer parametroG08IESS = 0;

	// El parametro en el que se actualiza el impuesto a la renta
	private String ccodigoparametroIREgreso;
	// El parametro de ingreso en el que se actualiza el impuesto a la renta asumido
	private String ccodigoparametroIRIngreso;
	// Establecer el fhasta comun
	private String fhastaString = "fhasta";
	// Indica el nombre comun para indicar la persona
	private String cpersonaString = "cpersona";
	// Indica el grupo G07
	private String g07String = "G07";
	// Indica el grupo G08
	private String g08String = "G08";
	// indica el comienza
	private String updateRolString = "UPDATE TROL";
	// Indica la parte final de la actualizacion
	private String updateExtraString = " AND CCODIGOROL=:ccodigonomina " + "AND FECHAROL=:fechaRol "
			+ "AND CPERSONA=:cpersona " + "AND FHASTA=:fhasta";
	// Indica el nombre comun para indicar el valor
	private String valorString = "valor";
	// Indica el nombre comun para indicar la fecha del rol
	private String fechaRolString = "fechaRol";
	// Indica el nombre comun para indicar el grupo de nomina
	private String cgrupoString = "cgruponomina";
	// Indica el valor de la tabla
	private String trol = "TROL";
	// Indica [EL / LA] texto para construir el query
	private String queryRol = "SELECT CPERSONA ";
	// Indica [EL / LA] texto para construir el query para el prorrateo de
	// ingresos mensuales
	private String queryRolProrrateo = "SELECT CPERSONA ";
	// Indica [EL / LA] texto para construir el query para el prorrateo de
	// lngresos mensuales sobre el aportable al IESS
	private String queryRolIESS = "SELECT CPERSONA ";
	// Indica el query para obtener los parametros
	private String queryNominaParametros = "SELECT tnompar.pk.ccodigoparametro, "
			+ "tnompar.abreviado, tnompar.aplicair "
			+ "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, "
			+ "com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom "
			+ "WHERE tnompar.pk.fhasta=:fhasta and tnompar.cgruponomina=:cgruponomina " + "and "
			+ "tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania and " + "tnompar.pk.fhasta=tparnom.pk.fhasta "
			+ "and tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro " + "and "
			+ "tparnom.pk.ccodigonomina=:ccodigonomina " + "and "
			+ "decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,"
			+ "'06',JUNIO,'07', JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',"
			+ "NOVIEMBRE,'12',DICIEMBRE)='1' " + "ORDER BY tnompar.pk.ccodigoparametro";
	// Indica el query para obtener los parametros para el prorrateo
	private String queryNominaParametrosProrratea = "SELECT tnompar.pk.ccodigoparametro, "
			+ "tnompar.abreviado, tnompar.aplicaprorrateoir "
			+ "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, "
			+ "com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom "
			+ "WHERE tnompar.pk.fhasta=:fhasta and tnompar.cgruponomina=:cgruponomina " + "and "
			+ "tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania and " + "tnompar.pk.fhasta=tparnom.pk.fhasta "
			+ "and tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro " + "and "
			+ "tparnom.pk.ccodigonomina=:ccodigonomina " + "and "
			+ "decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,"
			+ "'06',JUNIO,'07', JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',"
			+ "NOVIEMBRE,'12',DICIEMBRE)='1' " + "ORDER BY tnompar.pk.ccodigoparametro";
	// Indica el query para obtener los parametros para el prorrateo para el
	// IESS
	private String queryNominaParametrosIESS = "SELECT tnompar.pk.ccodigoparametro, "
			+ "tnompar.abreviado, tnompar.aplicaiess "
			+ "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, "
			+ "com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom "
			+ "WHERE tnompar.pk.fhasta=:fhasta and tnompar.cgruponomina=:cgruponomina " + "and "
			+ "tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania and " + "tnompar.pk.fhasta=tparnom.pk.fhasta "
			+ "and tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro " + "and "
			+ "tparnom.pk.ccodigonomina=:ccodigonomina " + "and "
			+ "decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,"
			+ "'06',JUNIO,'07', JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',"
			+ "NOVIEMBRE,'12',DICIEMBRE)='1' " + "ORDER BY tnompar.pk.ccodigoparametro";
	// Indica el query para obtener el porcentaje de aporte personal del
	// trabajador
	private String queryIESSPorcentajeString = "SELECT tnpi.aportepersonal "
			+ "from com.torravio.hb.persistence.payroll.Tiesssheetpayroll tnpi " + "WHERE tnpi.pk.ccodigoiess="
			+ "(SELECT tnde.ccodigoiess FROM com.torravio.hb.persistence.payroll.Temployeedatapayroll tnde "
			+ "WHERE tnde.pk.cpersona=:cpersona AND tnde.pk.fhasta=:fhasta) " + "AND tnpi.pk.fhasta=:fhasta";
	// Se obtiene la suma del valor de los gastos G10
	private String querySumaGastosDeducibles = "SELECT SUM(tndf.valor) " + "FROM "
			+ "com.torravio.hb.persistence.payroll.Tpayrolldeductibleexpense tndf " + "WHERE tndf.pk.cpersona=:cpersona "
			+ "and tndf.pk.fhasta=:fhasta and tndf.pk.periodo=:periodo";
	// Indica el query para obtener los valores de la tabla de impuesto a la
	// renta
	private String queryTablaRentaInternaString = "SELECT tntir.limiteinferior, tntir.limitesuperior, "
			+ "tntir.impuestobasico, tntir.porcentajeexcedente "
			+ "FROM  com.torravio.hb.persistence.payroll.Trenttaxchartpayroll tntir "
			+ "WHERE tntir.pk.fhasta=:fhasta  and tntir.pk.periodo=:periodo " + "ORDER BY tntir.pk.stablaimpuestorenta";
	// Indica el query para obtener la discapacidad de la persona
	private String queryDiscapacitadosString = "SELECT tnde.discapacitado "
			+ "FROM com.torravio.hb.persistence.payroll.Temployeedatapayroll tnde "
			+ "WHERE tnde.pk.cpersona=:cpersona AND tnde.pk.fhasta=:fhasta";
	// Indica el query para saber si la persona tiene mayor e igual a 65
	private String queryMayor65String = "SELECT tnib.fnacimiento "
			+ "FROM com.torravio.hb.persistence.person.natural.Tbasicinformationnatural tnib "
			+ "WHERE tnib.pk.cpersona=:cpersona AND tnib.pk.fhasta=:fhasta";
	// Indica sia la persona asume el impuesto a la renta
	private String asumeIR = "SELECT tnde.asumeir, tnde.asumeiess "
			+ "FROM com.torravio.hb.persistence.payroll.Temployeedatapayroll tnde "
			+ "WHERE tnde.pk.cpersona=:cpersona AND tnde.pk.fhasta=:fhasta";
	// Parametros para procesar la G07
	private List<String> parametrosProcesarG07 = new ArrayList<String>();
	// Abreviados de los parametros para procesar la G07
	private List<String> parametrosProcesarG07Abreviado = new ArrayList<String>();
	// Parametros que aplican el impuesto a la renta
	private List<String> parametrosProcesarG07AplicaIR = new ArrayList<String>();
	// Parametros para procesar la G08
	private List<String> parametrosProcesarG08 = new ArrayList<String>();
	// Abreviados de los parametros para procesar la G08
	private List<String> parametrosProcesarG08Abreviado = new ArrayList<String>();

	// Parametros G08 que aplican el impuesto a la renta
	private List<String> parametrosProcesarG08AplicaIR = new ArrayList<String>();

	/*
	 * Parametros para el prorrateo
	 */

	private List<String> parametrosProcesarG07Prorrateo = new ArrayList<String>();
	// Abreviados de los parametros para procesar la G07
	private List<String> parametrosProcesarG07AbreviadoProrrateo = new ArrayList<String>();
	// Parametros que aplican el impuesto a la renta
	private List<String> parametrosProcesarG07AplicaIRProrrateo = new ArrayList<String>();
	// Parametros para procesar la G08
	private List<String> parametrosProcesarG08Prorrateo = new ArrayList<String>();
	// Abreviados de los parametros para procesar la G08
	private List<String> parametrosProcesarG08AbreviadoProrrateo = new ArrayList<String>();
	// Parametros G08 que aplican el prorrateo
	private List<String> parametrosProcesarG08AplicaIRProrrateo = new ArrayList<String>();

	/*
	 * Parametros para el prorrateo del IESS
	 */
	// Parametros para procesar la G07
	private List<String> parametrosProcesarG07IESS = new ArrayList<String>();
	// Abreviados de los parametros para procesar la G07
	private List<String> parametrosProcesarG07AbreviadoIESS = new ArrayList<String>();
	// Parametros que aplican el impuesto a la renta
	private List<String> parametrosProcesarG07AplicaIRIESS = new ArrayList<String>();
	// Parametros para procesar la G08
	private List<String> parametrosProcesarG08IESS = new ArrayList<String>();
	// Abreviados de los parametros para procesar la G08
	private List<String> parametrosProcesarG08AbreviadoIESS = new ArrayList<String>();
	// Parametros G08 que aplican el IESS
	private List<String> parametrosProcesarG08AplicaIRIESS = new ArrayList<String>();

	/*
	 * Tabla del impuesto a la renta
	 */

	private List<Double> tablaImpuestoRentaLimiteInferior = new ArrayList<Double>();
	/**
	 * The four tax-table lists are parallel, and index x in each is the same table row.
	 */
	private List<Double> tablaImpuestoRentaLimiteSuperior = new ArrayList<Double>();
	private List<Double> tablaImpuestoRentaImpuestoBasico = new ArrayList<Double>();
	private List<Double> tablaImpuestoRentaPorcentajeExcedente = new ArrayList<Double>();
	// base de cálculo
	private Double baseImpuestoRenta = 0.0;

	// Indica el nombre comun para la nomina

	private String ccodigoNominaString = "ccodigonomina";
	// Indica el nombre comun para la compaia

	private String companyString = "company";
	// Numero base de dias de la nomina
	private Integer nominaBase = 0;

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {

		// Elapsed time is logged in whole seconds through integer division.
		Long inicio = ApplicationDates.getDBTimestamp().getTime();

		// Proceso
		this.generateImpuestoRenta(pDetail);
		TorravioLogger.getLogger().trace("RETURN FROM GenerateIR");

		Long timeseconds = (ApplicationDates.getDBTimestamp().getTime() - inicio) / 1000;
		TorravioLogger.getLogger().info("Tiempo en ejecucion GenerateIR :" + timeseconds + " seg");

		return pDetail;

	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		// Reversal changes nothing and returns the detail as received.
		return pDetail;
	}
	// Procesa lo inicial para generar el impuesto a la renta

	private void generateImpuestoRenta(Detail pDetail) throws Exception {

		// Both parameter codes and NOMINABASE are read for the detail's company.
		this.ccodigoparametroIRIngreso = ParameterHelper.getInstance().obtainParameterText("NOMINAIRINGRESO",
				pDetail.getCompany());
		this.ccodigoparametroIREgreso = ParameterHelper.getInstance().obtainParameterText("NOMINAIRPARAMETRO",
				pDetail.getCompany());
		this.nominaBase = ParameterHelper.getInstance().obtainParameterNumber("NOMINABASE", pDetail.getCompany());

		// Obtener los datos generales
		this.fechaRol = BeanManager
				.convertObject(pDetail.findFieldByName("FECHAROL").getValue(), Timestamp.class);
		this.ccodigonomina = BeanManager
				.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class);
		// Must run before the code is concatenated into any table name. It throws
		// IllegalArgumentException for null or for characters outside the allowed set.
		this.validarCodigoNomina(this.ccodigonomina);
		this.company = pDetail.getCompany();

		// Obtener los parámetros necesarios para calcular el IR

		this.getParameters(this.g07String, this.ccodigonomina, new Date(this.fechaRol.getTime()));
		this.getParameters(this.g08String, this.ccodigonomina, new Date(this.fechaRol.getTime()));
		this.getParametersProrrateo(this.g07String, this.ccodigonomina, new Date(this.fechaRol.getTime()));
		this.getParametersProrrateo(this.g08String, this.ccodigonomina, new Date(this.fechaRol.getTime()));
		this.getParametersIESS(this.g07String, this.ccodigonomina, new Date(this.fechaRol.getTime()));
		this.getParametersIESS(this.g08String, this.ccodigonomina, new Date(this.fechaRol.getTime()));
		// Obtener la tabla del impuesto a la renta
		this.getTablaImpuestoRenta();

		// Columns are appended in the order the parameter lists were filled, which is by
		// ccodigoparametro. The index arithmetic in generarIR depends on this order matching the
		// SELECT.
		for (int i = 0; i < this.parametrosProcesarG07AplicaIR.size(); i++) {

			if (this.parametrosProcesarG07AplicaIR.get(i).equals("1")) {
				this.queryRol += ", " + this.parametrosProcesarG07Abreviado.get(i).toString();
				this.parametroG07++;

			}

		}

		for (int j = 0; j < this.parametrosProcesarG08AplicaIR.size(); j++) {

			if (this.parametrosProcesarG08AplicaIR.get(j).equals("1")) {
				this.queryRol += ", " + this.parametrosProcesarG08Abreviado.get(j).toString();
				this.parametroG08++;
			}

		}

		// From here on, parametroG08 is the last column index of the deductions, not their count.
		// Column 0 is CPERSONA, columns 1..G07 are incomes, and G07+1..G08 are deductions. With 3
		// incomes and 2 deductions, incomes are 1-3, deductions 4-5, and parametroG08 is 5.
		this.parametroG08 += this.parametroG07;

		// The roll table name is TROL followed by the payroll code, for example TROL plus the code
		// "A1" gives TROLA1.
		this.trol += this.ccodigonomina;

		// Only the current rows of this company, payroll and roll date, the rows the updates write.
		// ORDER BY CPERSONA is what makes the first and last rows the range bounds written back to
		// the detail.
		this.queryRol += " FROM " + this.trol + " WHERE CPERSONA_COMPANIA=:company AND CCODIGOROL=:ccodigonomina"
				+ " AND FECHAROL=:fechaRol AND FHASTA=:fhasta ORDER BY CPERSONA";

		// Armar el query del proratreo de ingresos

		for (int i = 0; i < this.parametrosProcesarG07AplicaIRProrrateo.size(); i++) {

			if (this.parametrosProcesarG07AplicaIRProrrateo.get(i).equals("1")) {
				this.queryRolProrrateo += ", " + this.parametrosProcesarG07AbreviadoProrrateo.get(i).toString();
				this.parametroG07Prorrateo++;

			}

		}

		for (int j = 0; j < this.parametrosProcesarG08AplicaIRProrrateo.size(); j++) {

			if (this.parametrosProcesarG08AplicaIRProrrateo.get(j).equals("1")) {
				this.queryRolProrrateo += ", " + this.parametrosProcesarG08AbreviadoProrrateo.get(j).toString();
				this.parametroG08Prorrateo++;
			}

		}

		// Same cumulative end index as parametroG08, for the projection query.
		this.parametroG08Prorrateo += this.parametroG07Prorrateo;

		this.queryRolProrrateo += " FROM " + this.trol + " WHERE CPERSONA=:cpersona AND FHASTA=:fhasta";

		// Para el IESS

		for (int i = 0; i < this.parametrosProcesarG07AplicaIRIESS.size(); i++) {

			if (this.parametrosProcesarG07AplicaIRIESS.get(i).equals("1")) {
				this.queryRolIESS += ", " + this.parametrosProcesarG07AbreviadoIESS.get(i).toString();
				this.parametroG07IESS++;

			}

		}

		for (int j = 0; j < this.parametrosProcesarG08AplicaIRIESS.size(); j++) {

			if (this.parametrosProcesarG08AplicaIRIESS.get(j).equals("1")) {
				this.queryRolIESS += ", " + this.parametrosProcesarG08AbreviadoIESS.get(j).toString();
				this.parametroG08IESS++;
			}

		}

		// Same cumulative end index, for the IESS query.
		this.parametroG08IESS += this.parametroG07IESS;

		this.queryRolIESS += " FROM " + this.trol + " WHERE CPERSONA=:cpersona AND FHASTA=:fhasta";

		SQLQuery query = Helper.createSQLQuery(this.queryRol);
		query.setInteger(this.companyString, this.company);
		query.setString(this.ccodigoNominaString, this.ccodigonomina);
		query.setTimestamp(this.fechaRolString, this.fechaRol);
		query.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		ScrollableResults scroll = query.scroll();

		if (scroll != null) {
			while (scroll.next() == true) {
				this.generarIR(scroll, new Date(this.fechaRol.getTime()));
			}
			scroll.close();
		}

		// The range is added only when the request carried neither bound, as in GenerateIESS. If
		// no rows were read, both values are null.
		if (pDetail.findFieldByName("CPERSONADESDE") == null && pDetail.findFieldByName("CPERSONAHASTA") == null) {
			this.setCpersonaDesdeHasta(this.cpersonaDesde, this.cpersonaHasta, pDetail);
		}

	}
	// Proceso para sumar y actualizar el IR por cada persona

	private void generarIR(ScrollableResults scroll, Date frol) throws Exception {
		// setear la persona desde de manera dinamica
		if (!this.setCpersonaDesde) {
			// The first row sets the range start. Rows come ordered by CPERSONA, so this is the
			// lowest person.
			this.cpersonaDesde = Integer.parseInt(scroll.get(0).toString());
			this.setCpersonaDesde = true;
		}
		// Generar el acumulado

		// Inicio fecha

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(frol);

		String strdateFrom = MessageFormat.format(this.DATEIRFROM, String.valueOf(calendar.get(Calendar.YEAR)));
		// TNOMINAACUMULADOSANTERIOR holds one row per person and year; the roll's year is read.
		String periodo = String.valueOf(calendar.get(Calendar.YEAR));

		// Calendar.MONTH is zero-based, so this is the previous month's number. For a roll in
		// March it gives "02", and the history range ends at the end of February. This way the
		// current month is never read from TNOMINAHISTORICO.
		String mothend = String.valueOf(calendar.get(Calendar.MONTH));
		mothend = mothend.length() == 1 ? "0".concat(mothend) : mothend;

		// January yields "00", which would be an invalid date. Forcing "01" keeps Date.valueOf
		// from failing, and the history queries are skipped in January anyway.
		if (mothend.compareTo("00") == 0) {
			mothend = "01";
		}

		String strdateEnd = MessageFormat.format(this.DATEIREND, String.valueOf(calendar.get(Calendar.YEAR)), mothend);

		Date dateFrom = Date.valueOf(strdateFrom);
		Date dateEnd = Date.valueOf(strdateEnd);

		calendar.setTime(dateEnd);

		int daymothmaxend = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The day is at most 31, so MessageFormat's number formatting adds no separators.
		strdateEnd = MessageFormat.format(this.DATEIRENDCALENDAR, String.valueOf(calendar.get(Calendar.YEAR)), mothend,
				daymothmaxend);

		TorravioLogger.getLogger().error("Fecha Final evaluar:" + strdateEnd);
		dateEnd = Date.valueOf(strdateEnd);

		// Overwritten on every row, so after the loop it holds the last, highest person.
		this.cpersonaHasta = Integer.parseInt(scroll.get(0).toString());

		/*
		 * Verificar que exista el parametro en la tabla
		 */

		if (this.parameterIsInTable(this.returnAbreviadoParametro(this.ccodigoparametroIREgreso))) {
			// Obener el imponible desde la tabla histórica

			Double imponibleIR = 0.0;
			SimpleDateFormat mes = new SimpleDateFormat("MM");

			// In January there are no earlier months of the year, so history is not read.
			if (!"01".equals(mes.format(this.fechaRol))
					&& this.existTable()) {

				try {

					String queryImponibleIRString = "SELECT SUM(IMPONIBLEIR) "
							+ " FROM TNOMINAHISTORICO WHERE CPERSONA=:cpersona AND FHASTA=:fhasta AND "
							+ "fecharol >= :vdateFrom and fecharol<=:vdateEnd ";
					SQLQuery queryImponilbe = Helper.createSQLQuery(queryImponibleIRString);
					queryImponilbe.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
					queryImponilbe.setDate("vdateFrom", dateFrom);
					queryImponilbe.setDate("vdateEnd", dateEnd);
					queryImponilbe.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

					ScrollableResults scrollImponible = queryImponilbe.scroll();

					// SUM returns one row. When there is no history it is null, and toString
					// throws inside the try, which leaves 0.0.
					if (scrollImponible != null) {
						while (scrollImponible.next() == true) {
							imponibleIR = Double.valueOf(scrollImponible.get(0).toString());

						}
						scrollImponible.close();
					}

				} catch (Exception e) {
					imponibleIR = 0.0;
				}
			}

			// Obtener la suma del acumulado actual desde la tabla acumulada

			Double acumuladoIR = 0.0;

			// A missing row leaves 0.0. Any failure of the query is also read as 0.0.
			try {
				String queryAcumuladoIRString = "SELECT ACUMULADOIR FROM "
						+ "TNOMINAACUMULADOSANTERIOR WHERE CPERSONA=:cpersona AND FHASTA=:fhasta AND PERIODO=:periodo";
				SQLQuery queryAcumuladoIR = Helper.createSQLQuery(queryAcumuladoIRString);
				queryAcumuladoIR.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
				queryAcumuladoIR.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				queryAcumuladoIR.setString("periodo", periodo);

				ScrollableResults scrollAcumuladoIR = queryAcumuladoIR.scroll();

				if (scrollAcumuladoIR != null) {
					while (scrollAcumuladoIR.next() == true) {
						acumuladoIR = Double.valueOf(scrollAcumuladoIR.get(0).toString());

					}
					scrollAcumuladoIR.close();
				}

			} catch (Exception e) {
				acumuladoIR = 0.0;

			}
			/*
			 * Procesar los ingresos mensuales
			 */
			Double baseIR = 0.0;
			for (int j = 1; j <= this.parametroG07.intValue(); j++) {
				baseIR += Double.valueOf(scroll.get(j).toString());
			}
			// Deductions start right after the last income column and end at the cumulative index.
			for (int w = this.parametroG07 + 1; w <= this.parametroG08.intValue(); w++) {
				baseIR -= Double.valueOf(scroll.get(w).toString());
			}

			// Actualizar la fila del imponible

			String updateImponibleString = this.updateRolString + this.ccodigonomina + " SET IMPONIBLEIR=:valor "
					+ "WHERE CPERSONA_COMPANIA=:company" + this.updateExtraString;

			SQLQuery updateImponible = Helper.createSQLQuery(updateImponibleString);
			// The stored value is rounded half-up to 2 decimals, while the unrounded baseIR is
			// used in the annual total.
			updateImponible.setDouble(this.valorString, round(baseIR, 2, BigDecimal.ROUND_HALF_UP));
			updateImponible.setInteger(this.companyString, this.company);
			updateImponible.setString(this.ccodigoNominaString, this.ccodigonomina);
			updateImponible.setTimestamp(this.fechaRolString, this.fechaRol);
			updateImponible.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			updateImponible.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

			updateImponible.executeUpdate();

			/**
			 * Calcular el prorrateo de ingresos
			 */

			Double prorrateoIR = 0.0;

			SQLQuery queryProrrateo = Helper.createSQLQuery(this.queryRolProrrateo);
			queryProrrateo.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			queryProrrateo.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

			ScrollableResults scrollProrrateo = queryProrrateo.scroll();
			if (scrollProrrateo != null) {

				// Every TROL row for the person with this fhasta adds to the projection, not only
				// the first.
				while (scrollProrrateo.next() == true) {

					for (int h = 1; h <= this.parametroG07Prorrateo.intValue(); h++) {
						// Each current-month value is projected over the months left after this
						// one. A 1000 income in March adds 1000 * (12 - 3) = 9000.
						prorrateoIR += Double.valueOf(scrollProrrateo.get(h).toString())
								* (12 - Integer.parseInt(mes.format(this.fechaRol)));
					}
					for (int x = this.parametroG07Prorrateo + 1; x <= this.parametroG08Prorrateo.intValue(); x++) {
						prorrateoIR -= Double.valueOf(scrollProrrateo.get(x).toString())
								* (12 - Integer.parseInt(mes.format(this.fechaRol)));
					}

				}
				scrollProrrateo.close();
			}

			// Annual income is this year's earlier months from history, plus amounts accumulated
			// before, plus this month, plus the projection. In January the history term is always
			// 0.
			Double totalIngresoAnual = imponibleIR + acumuladoIR + baseIR + prorrateoIR;

			/***************************************************************************/
			// Proceso relacionado con las rebajas del IESS
			/***************************************************************************/

			Double aportableIESS = 0.0;

			if (!"01".equals(mes.format(this.fechaRol))
					&& this.existTable()) {
				

				// Procesar el aportable del IESS

				try {
					String queryAportableIESSString = "SELECT SUM(APORTABLEIESS) "
							+ " FROM TNOMINAHISTORICO WHERE CPERSONA=:cpersona AND FHASTA=:fhasta AND "
							+ "fecharol >= :vdateFrom and fecharol<=:vdateEnd ";
					SQLQuery queryAportable = Helper.createSQLQuery(queryAportableIESSString);
					queryAportable.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
					queryAportable.setDate("vdateFrom", dateFrom);
					queryAportable.setDate("vdateEnd", dateEnd);
					queryAportable.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

					ScrollableResults scrollAportable = queryAportable.scroll();

					if (scrollAportable != null) {
						while (scrollAportable.next() == true) {
							aportableIESS = Double.valueOf(scrollAportable.get(0).toString());

						}
						scrollAportable.close();
					}

				} catch (Exception e) {
					aportableIESS = 0.0;
				}
			}

			// Proccesar los acumulados

			Double acumuladoIESS = 0.0;
			// Unlike the acumuladoIR read, this one is not inside a try, so a query error
			// propagates out of executeNormal.
			String queryAcumuladoIESSString = "SELECT ACUMULADOIESS FROM "
					+ "TNOMINAACUMULADOSANTERIOR WHERE CPERSONA=:cpersona AND FHASTA=:fhasta AND PERIODO=:periodo";
			SQLQuery queryAcumuladoIESS = Helper.createSQLQuery(queryAcumuladoIESSString);
			queryAcumuladoIESS.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			queryAcumuladoIESS.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			queryAcumuladoIESS.setString("periodo", periodo);

			ScrollableResults scrollAcumuladoIESS = queryAcumuladoIESS.scroll();

			if (scrollAcumuladoIESS != null) {
				while (scrollAcumuladoIESS.next() == true) {
					acumuladoIESS = Double.valueOf(scrollAcumuladoIESS.get(0).toString());

				}
				scrollAcumuladoIESS.close();
			}
			// Procesar lo variable

			Double baseIESS = 0.0;

			SQLQuery queryIESS = Helper.createSQLQuery(this.queryRolIESS);
			queryIESS.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			queryIESS.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

			ScrollableResults scrollIESS = queryIESS.scroll();
			if (scrollIESS != null) {

				// All rows for the person are summed, using the same column layout as the income
				// query: incomes first, then deductions.
				while (scrollIESS.next() == true) {

					for (int j = 1; j <= this.parametroG07IESS.intValue(); j++) {
						baseIESS += Double.valueOf(scrollIESS.get(j).toString());
					}
					for (int w = this.parametroG07IESS + 1; w <= this.parametroG08IESS.intValue(); w++) {
						baseIESS -= Double.valueOf(scrollIESS.get(w).toString());
					}

				}
				scrollIESS.close();
			}
			// Actualizar el aportable

			String updateAportableIESSString = this.updateRolString + this.ccodigonomina + " SET APORTABLEIESS=:valor "
					+ "WHERE CPERSONA_COMPANIA=:company" + this.updateExtraString;

			SQLQuery updateAportableIESS = Helper.createSQLQuery(updateAportableIESSString);
			updateAportableIESS.setDouble(this.valorString, round(baseIESS, 2, BigDecimal.ROUND_HALF_UP));
			updateAportableIESS.setInteger(this.companyString, this.company);
			updateAportableIESS.setString(this.ccodigoNominaString, this.ccodigonomina);
			updateAportableIESS.setTimestamp(this.fechaRolString, this.fechaRol);
			updateAportableIESS.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			updateAportableIESS.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

			updateAportableIESS.executeUpdate();

			// Obtener el porcentaje de aporte personal

			Double aportePersonal = 0.0;
			UtilHB queryIESSPorcentaje = new UtilHB(this.queryIESSPorcentajeString);
			queryIESSPorcentaje.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			queryIESSPorcentaje.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

			ScrollableResults scrollPorcentaje = queryIESSPorcentaje.getScroll();
			if (scrollPorcentaje != null) {
				while (scrollPorcentaje.next() == true) {
					aportePersonal = Double.valueOf(scrollPorcentaje.get(0).toString());
				}
				scrollPorcentaje.close();
			}

			// Proyeccion del variable

			Double proyeccioniess = baseIESS * (12 - Integer.parseInt(mes.format(this.fechaRol)));

			// Total Rebajas

			Double totalRebajasIESS = ((aportableIESS + acumuladoIESS + baseIESS + proyeccioniess) * aportePersonal)
					/ 100;
			/*********************************************************************************/
			// Rebajas G10
			/*********************************************************************************/

			Double gastosG10 = 0.0;
			Calendar cfecharol = new GregorianCalendar();
			cfecharol.setTimeInMillis(this.fechaRol.getTime());
			UtilHB querySumaGastos = new UtilHB(this.querySumaGastosDeducibles);
			querySumaGastos.setString("periodo", String.valueOf(cfecharol.get(Calendar.YEAR)));
			querySumaGastos.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			querySumaGastos.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			ScrollableResults scrollGastosG10 = querySumaGastos.getScroll();

			if (scrollGastosG10 != null) {
				while (scrollGastosG10.next() == true) {
					// SUM is null when the person has no expenses for the year, so the value stays
					// 0.0.
					if (scrollGastosG10.get(0) != null) {
						gastosG10 = Double.valueOf(scrollGastosG10.get(0).toString());
					}
				}
				scrollGastosG10.close();

			}
			// Verificar que el valor ingresado no supere el maximo

			if (gastosG10 >= this.baseImpuestoRenta * 1.3) {
				gastosG10 = this.baseImpuestoRenta * 1.3;
			}

			// Verificar lo rebajado de igual menera

			if (gastosG10 >= totalIngresoAnual / 2) {
				gastosG10 = totalIngresoAnual / 2;
			}

			Double diasTrabajados = 0.0;
			// encontrar los dias trabajados del rol

			String queryDiasTrabajadosString = "SELECT DIASTRABAJADOS FROM " + "TROL" + this.ccodigonomina
					+ " WHERE CPERSONA=:cpersona AND FHASTA=:fhasta";
			// If there is no row, diasTrabajados stays 0 and the stored expense share is 0.
			SQLQuery queryDiasTrabajados = Helper.createSQLQuery(queryDiasTrabajadosString);
			queryDiasTrabajados.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			queryDiasTrabajados.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

			ScrollableResults scrollDiasTrabajados = queryDiasTrabajados.scroll();
			if (scrollDiasTrabajados != null) {
				while (scrollDiasTrabajados.next() == true) {

					diasTrabajados = Double.valueOf(scrollDiasTrabajados.get(0).toString());

				}
				scrollDiasTrabajados.close();
			}

			// Rebajar los gastos G10

			Double insertGastos = (gastosG10 / this.nominaBase) * diasTrabajados;
			// Actualizar los gastos deducibles

			String updateGastosDeduciblesString = this.updateRolString + this.ccodigonomina
					+ " SET GATOSDEDUCIBLES=:valor " + "WHERE CPERSONA_COMPANIA=:company"
					+ " AND CCODIGOROL=:ccodigonomina " + "AND FECHAROL=:fechaRol " + "AND CPERSONA=:cpersona "
					+ "AND FHASTA=:fhasta";

			SQLQuery updateGastosDeducibles = Helper.createSQLQuery(updateGastosDeduciblesString);
			updateGastosDeducibles.setDouble(this.valorString, round(insertGastos, 2, BigDecimal.ROUND_HALF_UP));
			updateGastosDeducibles.setInteger(this.companyString, this.company);
			updateGastosDeducibles.setString(this.ccodigoNominaString, this.ccodigonomina);
			updateGastosDeducibles.setTimestamp(this.fechaRolString, this.fechaRol);
			updateGastosDeducibles.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			updateGastosDeducibles.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

			updateGastosDeducibles.executeUpdate();

			/*********************************************************************************/
			// Gasto de discapacidad
			/*********************************************************************************/

			Double gastosDiscapacidad = 0.0;

			UtilHB queryDiscapacidad = new UtilHB(this.queryDiscapacitadosString);
			queryDiscapacidad.setInteger("cpersona", Integer.parseInt(scroll.get(0).toString()));
			queryDiscapacidad.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			ScrollableResults scrollDiscapacidad = queryDiscapacidad.getScroll();
			if (scrollDiscapacidad != null) {
				while (scrollDiscapacidad.next() == true) {

					if ("1".equals(scrollDiscapacidad.get(0).toString())) {
						// A disability flag of "1" deducts three times baseImpuestoRenta.
						gastosDiscapacidad = this.baseImpuestoRenta * 3;
					}

				}
				scrollDiscapacidad.close();
			}

			/*********************************************************************************/
			// Gasto de exoneración para las personas de tercera edad
			/*********************************************************************************/
			Double gastosMayorEdad = 0.0;

			UtilHB queryMayorEdad = new UtilHB(this.queryMayor65String);
			queryMayorEdad.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			queryMayorEdad.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			ScrollableResults scrollMayorEdad = queryMayorEdad.getScroll();
			if (scrollMayorEdad != null) {
				while (scrollMayorEdad.next() == true) {
					Date edad = BeanManager.convertObject(scrollMayorEdad.get(0).toString(), Date.class);

					// Age is taken from the year difference alone. Someone born late in the year
					// already counts as 65 from January of the year they turn 65.
					if (this.fechaRol.getYear() - edad.getYear() >= 65) {

						gastosMayorEdad = this.baseImpuestoRenta * 2;

					}
				}
				scrollMayorEdad.close();
			}

			// Generar proceso de las rebajas acumuladas

			Double acumuladoRebajas = 0.0;

			Double acumuladoGastosDeducibles = 0.0;

			String queryAcumuladoRebajasDeduciblesString = "SELECT VALORREBAJAS, VALORGASTOSDEDUCIBLES FROM "
					+ "TNOMINAACUMULADOSANTERIOR WHERE CPERSONA=:cpersona AND FHASTA=:fhasta AND PERIODO=:periodo";
			SQLQuery queryAcumuladoRebajaDeducible = Helper.createSQLQuery(queryAcumuladoRebajasDeduciblesString);
			queryAcumuladoRebajaDeducible.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			queryAcumuladoRebajaDeducible.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			queryAcumuladoRebajaDeducible.setString("periodo", periodo);

			ScrollableResults scrollAcumuladoRebajasDeducible = queryAcumuladoRebajaDeducible.scroll();
			if (scrollAcumuladoRebajasDeducible != null) {
				while (scrollAcumuladoRebajasDeducible.next() == true) {
					acumuladoRebajas = Double.valueOf(scrollAcumuladoRebajasDeducible.get(0).toString());
					acumuladoGastosDeducibles = Double.valueOf(scrollAcumuladoRebajasDeducible.get(1).toString());

				}
				scrollAcumuladoRebajasDeducible.close();
			}

			/******************************************************
			 * Saber si la persona asume o no el impuesto a la renta
			 ******************************************************/

			Boolean acumulaIR = false;
			UtilHB queryAsume = new UtilHB(this.asumeIR);
			queryAsume.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			queryAsume.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			// Column 0 is asumeir and column 1 is asumeiess.
			Object[] objAsume = (Object[]) queryAsume.getObject();

			Double totalGastosDeducibles = 0.0;

			// asumeiess "0" includes the IESS rebate, and any other value leaves it out. With no
			// employee row, every deduction stays 0, including the G10, disability and age
			// amounts.
			if (objAsume!=null) {
				if ("0".equals(objAsume[1].toString())) {
					totalGastosDeducibles = totalRebajasIESS + gastosG10 + gastosDiscapacidad + gastosMayorEdad
							+ acumuladoRebajas + acumuladoGastosDeducibles;
				} else {
					totalGastosDeducibles = gastosG10 + gastosDiscapacidad + gastosMayorEdad + acumuladoRebajas
							+ acumuladoGastosDeducibles;
				}
			}
			Double baseImponible = 0.0;

			baseImponible = totalIngresoAnual - totalGastosDeducibles;
			if (baseImponible < 0.0) {
				baseImponible = 0.0;
			}
			Double impuestoBasico = 0.0;
			Double porcentajeExcedente = 0.0;
			Integer auxFor = 0;
			// Obtener el impuesto basico
			for (int x = 0; x < this.tablaImpuestoRentaLimiteInferior.size(); x++) {
				// The lower bound is inclusive and the upper strict, so a base equal to a limit
				// falls in the row that starts there. A base outside every row matches nothing;
				// basic tax and rate then stay 0, so the tax is 0. Example: a row
				// with lower 10000, upper 20000, basic 0 and rate 5, and a base of 15000, gives 0
				// + (15000 - 10000) * 5 / 100 = 250.
				if (this.tablaImpuestoRentaLimiteInferior.get(x) <= baseImponible
						&& baseImponible < this.tablaImpuestoRentaLimiteSuperior.get(x)) {
					impuestoBasico = this.tablaImpuestoRentaImpuestoBasico.get(x);
					porcentajeExcedente = this.tablaImpuestoRentaPorcentajeExcedente.get(x);
					auxFor = x;
					break;
				}
			}

			Double valorImponibleAnual = impuestoBasico + (((baseImponible - this.tablaImpuestoRentaLimiteInferior
					.get(auxFor)) * porcentajeExcedente) / 100);

			/*****************************************************
			 * Si la persona asume el impuesto a la renta
			 *****************************************************/

			if (objAsume!=null && "1".equals(objAsume[0].toString())) {

				// El impuesto a la renta se transforma en un ingreso

				baseImponible = baseImponible + valorImponibleAnual;

				for (int x = 0; x < this.tablaImpuestoRentaLimiteInferior.size(); x++) {
					if (this.tablaImpuestoRentaLimiteInferior.get(x) <= baseImponible
							&& baseImponible < this.tablaImpuestoRentaLimiteSuperior.get(x)) {
						impuestoBasico = this.tablaImpuestoRentaImpuestoBasico.get(x);
						porcentajeExcedente = this.tablaImpuestoRentaPorcentajeExcedente.get(x);
						auxFor = x;
						break;
					}
				}

				valorImponibleAnual = impuestoBasico + (((baseImponible - this.tablaImpuestoRentaLimiteInferior
						.get(auxFor)) * porcentajeExcedente) / 100);
				acumulaIR = true;

			}

			/**
			 * Obtener la sumatoria del acumaldo de impuesto a la renta
			 */
			Double impuestoRentaEgreso = 0.0;

			// Tax already charged in the earlier months of this year, read from the history column
			// named by the IR egreso parameter.
			if (!"01".equals(mes.format(this.fechaRol)) && this.existTable()) {

				// Proccesar el impuesto a la renta

				try {
					String queryImpuestoRentaString = "SELECT SUM("
							+ this.returnAbreviadoParametro(this.ccodigoparametroIREgreso) + ")"
							+ " FROM TNOMINAHISTORICO WHERE CPERSONA=:cpersona AND FHASTA=:fhasta AND "
							+ "fecharol >= :vdateFrom and fecharol<=:vdateEnd ";
					SQLQuery queryImpuestoRenta = Helper.createSQLQuery(queryImpuestoRentaString);
					queryImpuestoRenta.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
					queryImpuestoRenta.setDate("vdateFrom", dateFrom);
					queryImpuestoRenta.setDate("vdateEnd", dateEnd);
					queryImpuestoRenta.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

					ScrollableResults scrollImpuestoRenta = queryImpuestoRenta.scroll();

					if (scrollImpuestoRenta != null) {
						while (scrollImpuestoRenta.next() == true) {
							impuestoRentaEgreso = Double.valueOf(scrollImpuestoRenta.get(0).toString());

						}
						scrollImpuestoRenta.close();
					}

				} catch (Exception e) {
					impuestoRentaEgreso = 0.0;
				}
			}

			Double acumuladoImpuestoRenta = 0.0;
			String queryAcumuladoImpuestoRentaString = "SELECT VALORRETENIDOIR FROM "
					+ "TNOMINAACUMULADOSANTERIOR WHERE CPERSONA=:cpersona AND FHASTA=:fhasta AND PERIODO=:periodo";
			SQLQuery queryAcumuladoImpuestoRenta = Helper.createSQLQuery(queryAcumuladoImpuestoRentaString);
			queryAcumuladoImpuestoRenta.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			queryAcumuladoImpuestoRenta.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			queryAcumuladoImpuestoRenta.setString("periodo", periodo);

			ScrollableResults scrollAcumuladoImpuestoRenta = queryAcumuladoImpuestoRenta.scroll();

			if (scrollAcumuladoImpuestoRenta != null) {
				while (scrollAcumuladoImpuestoRenta.next() == true) {
					acumuladoImpuestoRenta = Double.valueOf(scrollAcumuladoImpuestoRenta.get(0).toString());

				}
				scrollAcumuladoImpuestoRenta.close();
			}
			// The annual tax still owed is spread over the months left, counting the current one.
			// In March the divisor is 12 - 3 + 1 = 10. Annual tax 1200, with 200 withheld in
			// January and February and 0 carried from before, gives (1200 - 200 - 0) / 10 = 100
			// this month.
			Double valorFinalImpuestoRenta = (valorImponibleAnual - impuestoRentaEgreso - acumuladoImpuestoRenta)
					/ (12 - Integer.parseInt(mes.format(this.fechaRol)) + 1);

			// If more was already withheld than the annual tax, the monthly charge is 0 and never
			// negative.
			if (valorFinalImpuestoRenta <0) {
				valorFinalImpuestoRenta = 0.0;
			}
			/*****************************************************
			 * Actualizar los ingresos anuales si asume el impuesto a la renta
			 *****************************************************/
			if (acumulaIR) {
				// When the person assumes the tax, the same monthly amount is written both to the
				// IR income column and, below, to the IR egreso column.
				String updateImpuestoRentaString = this.updateRolString + this.ccodigonomina + " SET "
						+ this.returnAbreviadoParametro(this.ccodigoparametroIRIngreso) + "=:valor"
						+ " WHERE CPERSONA_COMPANIA=:company" + this.updateExtraString;

				SQLQuery updateImpuestoRenta = Helper.createSQLQuery(updateImpuestoRentaString);
				updateImpuestoRenta.setDouble(this.valorString,
						round(valorFinalImpuestoRenta, 2, BigDecimal.ROUND_HALF_UP));
				updateImpuestoRenta.setInteger(this.companyString, this.company);
				updateImpuestoRenta.setString(this.ccodigoNominaString, this.ccodigonomina);
				updateImpuestoRenta.setTimestamp(this.fechaRolString, this.fechaRol);
				updateImpuestoRenta.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
				updateImpuestoRenta.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

				updateImpuestoRenta.executeUpdate();

			}
			/*****************************************************************************
			 * Actualizar el Impuesto a la renta
			 ****************************************************************************/

			String updateImpuestoRentaString = this.updateRolString + this.ccodigonomina + " SET "
					+ this.returnAbreviadoParametro(this.ccodigoparametroIREgreso) + "=:valor"
					+ " WHERE CPERSONA_COMPANIA=:company" + this.updateExtraString;

			SQLQuery updateImpuestoRenta = Helper.createSQLQuery(updateImpuestoRentaString);
			updateImpuestoRenta.setDouble(this.valorString,
					round(valorFinalImpuestoRenta, 2, BigDecimal.ROUND_HALF_UP));
			updateImpuestoRenta.setInteger(this.companyString, this.company);
			updateImpuestoRenta.setString(this.ccodigoNominaString, this.ccodigonomina);
			updateImpuestoRenta.setTimestamp(this.fechaRolString, this.fechaRol);
			updateImpuestoRenta.setInteger(this.cpersonaString, Integer.parseInt(scroll.get(0).toString()));
			updateImpuestoRenta.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

			updateImpuestoRenta.executeUpdate();

		}
	}

	// El codigo de nomina forma parte del nombre de la tabla TROL, por lo que
	// solo puede contener caracteres validos de un identificador SQL

	private void validarCodigoNomina(String pCodigo) {
		if (pCodigo == null || !pCodigo.matches("[A-Za-z0-9_$#]+")) {
			throw new IllegalArgumentException("Codigo de nomina no valido: " + pCodigo);
		}
	}

	// Redondeo de datos

	public static double round(double unrounded, int precision, int roundingMode) throws Exception {
		// new BigDecimal(double) keeps the exact binary value. A value that prints as .xx5 can sit
		// just below the half and round down.
		BigDecimal bd = new BigDecimal(unrounded);
		BigDecimal rounded = bd.setScale(precision, roundingMode);

		return rounded.doubleValue();
	}
	// Obtener los paramatros G07 y G08 de una nomina

	private void getParameters(String pGrupo, String pProfile, Date pDate) throws Exception {

		UtilHB queryFormula = new UtilHB(this.queryNominaParametros);
		queryFormula.setString(this.cgrupoString, pGrupo);
		queryFormula.setString(this.ccodigoNominaString, pProfile);
		SimpleDateFormat mes = new SimpleDateFormat("MM");
		// ref is the two-digit month of the roll, "01" to "12". The query keeps only parameters
		// whose matching month column is '1'.
		queryFormula.setString("ref", mes.format(pDate));

		queryFormula.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = queryFormula.getScroll();
		if (scroll != null) {
			while (scroll.next() == true) {
				// A group other than G07 or G08 reads the rows but stores nothing.
				if (this.g07String.equals(pGrupo)) {
					this.parametrosProcesarG07.add(scroll.get(0).toString());
					this.parametrosProcesarG07Abreviado.add(scroll.get(1).toString());
					this.parametrosProcesarG07AplicaIR.add(scroll.get(2).toString());
				} else if (this.g08String.equals(pGrupo)) {
					this.parametrosProcesarG08.add(scroll.get(0).toString());
					this.parametrosProcesarG08Abreviado.add(scroll.get(1).toString());
					this.parametrosProcesarG08AplicaIR.add(scroll.get(2).toString());
				}
			}
			scroll.close();
		}
	
	}

	// Para los parametros de la IESS

	private void getParametersIESS(String pGrupo, String pProfile, Date pDate) throws Exception {

		UtilHB queryIESS = new UtilHB(this.queryNominaParametrosIESS);
		queryIESS.setString(this.cgrupoString, pGrupo);
		queryIESS.setString(this.ccodigoNominaString, pProfile);
		SimpleDateFormat mes = new SimpleDateFormat("MM");
		// Same month filter as getParameters, but column 2 is aplicaiess.
		queryIESS.setString("ref", mes.format(pDate));

		queryIESS.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = queryIESS.getScroll();
		if (scroll != null) {
			while (scroll.next() == true) {
				if (this.g07String.equals(pGrupo)) {
					this.parametrosProcesarG07IESS.add(scroll.get(0).toString());
					this.parametrosProcesarG07AbreviadoIESS.add(scroll.get(1).toString());
					this.parametrosProcesarG07AplicaIRIESS.add(scroll.get(2).toString());
				} else if (this.g08String.equals(pGrupo)) {
					this.parametrosProcesarG08IESS.add(scroll.get(0).toString());
					this.parametrosProcesarG08AbreviadoIESS.add(scroll.get(1).toString());
					this.parametrosProcesarG08AplicaIRIESS.add(scroll.get(2).toString());
				}
			}
			scroll.close();
		}
	
	}

	// Obtener el porrateo de los datos

	private void getParametersProrrateo(String pGrupo, String pProfile, Date pDate) throws Exception {

		UtilHB queryFormula = new UtilHB(this.queryNominaParametrosProrratea);
		queryFormula.setString(this.cgrupoString, pGrupo);
		queryFormula.setString(this.ccodigoNominaString, pProfile);
		SimpleDateFormat mes = new SimpleDateFormat("MM");
		// Same month filter as getParameters, but column 2 is aplicaprorrateoir.
		queryFormula.setString("ref", mes.format(pDate));

		queryFormula.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = queryFormula.getScroll();
		if (scroll != null) {
			while (scroll.next() == true) {
				if (this.g07String.equals(pGrupo)) {
					this.parametrosProcesarG07Prorrateo.add(scroll.get(0).toString());
					this.parametrosProcesarG07AbreviadoProrrateo.add(scroll.get(1).toString());
					this.parametrosProcesarG07AplicaIRProrrateo.add(scroll.get(2).toString());
				} else if (this.g08String.equals(pGrupo)) {
					this.parametrosProcesarG08Prorrateo.add(scroll.get(0).toString());
					this.parametrosProcesarG08AbreviadoProrrateo.add(scroll.get(1).toString());
					this.parametrosProcesarG08AplicaIRProrrateo.add(scroll.get(2).toString());
				}
			}
			scroll.close();
		}

	}

	// Obtener la tabla de impuesto a la renta

	private void getTablaImpuestoRenta() {

		Calendar cfecharol = new GregorianCalendar();
		cfecharol.setTimeInMillis(this.fechaRol.getTime());

		UtilHB query = new UtilHB(this.queryTablaRentaInternaString);
		query.setString("periodo", String.valueOf(cfecharol.get(Calendar.YEAR)));
		query.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		ScrollableResults scroll = query.getScroll();
		if (scroll != null) {
			while (scroll.next() == true) {
				this.tablaImpuestoRentaLimiteInferior.add(Double.valueOf(scroll.get(0).toString()));
				this.tablaImpuestoRentaLimiteSuperior.add(Double.valueOf(scroll.get(1).toString()));
				this.tablaImpuestoRentaImpuestoBasico.add(Double.valueOf(scroll.get(2).toString()));
				this.tablaImpuestoRentaPorcentajeExcedente.add(Double.valueOf(scroll.get(3).toString()));
			}
			scroll.close();
		}
		// baseImpuestoRenta is the upper limit of the first table row in stablaimpuestorenta
		// order. An empty table throws IndexOutOfBoundsException here, so the whole run stops
		// before any person is processed.
		this.baseImpuestoRenta = this.tablaImpuestoRentaLimiteSuperior.get(0);
	}
	// Obtener el abreviado del parámetro para crear el query

	private String returnAbreviadoParametro(String ccodigoparametro) {

		// Returns "" when the parameter is not found. If several rows match, the last one wins.
		String abreviado = "";
		String queryString = "SELECT tnp.abreviado "
				+ "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnp "
				+ "WHERE tnp.pk.ccodigoparametro=:ccodigoparametro and tnp.pk.fhasta=:fhasta";
		UtilHB query = new UtilHB(queryString);
		query.setString("ccodigoparametro", ccodigoparametro);
		query.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		ScrollableResults scroll = query.getScroll();
		if (scroll != null) {
			while (scroll.next() == true) {
				abreviado = scroll.get(0).toString();
			}
			scroll.close();
		}
		return abreviado;
	}

	/**
	 * Setear el CPERSONADESDE y el CPERSONAHASTA
	 * 
	 * @param cpersonaDesde
	 * @param cpersonaHasta
	 * @param pDetail
	 * @throws Exception
	 */

	private void setCpersonaDesdeHasta(Integer cpersonaDesde, Integer cpersonaHasta, Detail pDetail) throws Exception {
		/*** setear cpersonadesde y cpersonahasta */
		Field fieldDesde = new Field("CPERSONADESDE", cpersonaDesde);
		Field fieldHasta = new Field("CPERSONAHASTA", cpersonaHasta);
		// The range is added to the detail so the caller receives the persons actually processed.
		pDetail.addField(fieldDesde);
		pDetail.addField(fieldHasta);

	}

	/**
	 * Verificar que el parametro a insertar existe en la tabla.
	 * 
	 * @param parameter
	 * @return
	 * @throws Exception
	 */

	private Boolean parameterIsInTable(String parameter) throws Exception {

		Boolean itIs = false;
		try {
			String queryString = "SELECT " + parameter + " FROM " + "TROL" + this.ccodigonomina;
			SQLQuery query = Helper.createSQLQuery(queryString);
			// Probes whether the column exists in the roll table. Any exception from running it is
			// taken to mean the column is absent.
			query.executeUpdate();
			itIs = true;
		} catch (Exception e) {
			itIs = false;
		}
		return itIs;
	}

	/**
	 * Existe la tabla historico
	 * 
	 * @return
	 * @throws Exception
	 */
	private Boolean existTable() throws Exception {

		Boolean itIs = false;
		try {
			// Runs up to three times per person.
			String queryString = "SELECT * FROM TNOMINAHISTORICO";
			SQLQuery query = Helper.createSQLQuery(queryString);
			query.executeUpdate();
			itIs = true;
		} catch (Exception e) {
			itIs = false;
		}
		return itIs;
	}

}
