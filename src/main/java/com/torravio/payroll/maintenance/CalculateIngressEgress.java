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
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

/**
 * Clase para el calculo del liquido incomes - expenses
 * 
 */
public class CalculateIngressEgress extends MaintenanceCommand {

	/**
	 * The fields below hold per-run state. calculateIngressEgress sets them, and the setIngress,
	 * setEgress and setIngressEgress helpers read them.
	 */
	private static CalculateIngressEgress instance = null;

	private Timestamp fechaRol;

	private String ccodigonomina;

	private Integer company;

	/**
	 * This is the roll table. calculateIngressEgress sets it to the prefix plus the payroll code,
	 * so for example "TROL" + "X1" becomes "TROLX1".
	 */
	private String trol = "TROL";

	private String companyString = "company";

	private String fhastaString = "fhasta";

	private String cpersonaString = "cpersona";

	private String ccodigoNominaString = "ccodigonomina";

	private List<Integer> personasGenerar = new ArrayList<Integer>();

	private List<String> ingresosString = new ArrayList<String>();

	private List<String> egresosString = new ArrayList<String>();

	/**
	 * {0} is the comma-joined column list and {1} the payroll code used as table suffix. For
	 * example, ["A","B"] with "X1" gives "SELECT A, B, CPERSONA FROM TROLX1 ...". The listed
	 * columns come first and CPERSONA comes last.
	 */
	private static final String SQLQUERYROL = "SELECT {0}, CPERSONA FROM TROL{1} WHERE CPERSONA=:cpersona AND FHASTA=:fhasta ";

	/**
	 * The payroll code is spliced into table names, so only letters, digits, _, $ and # are
	 * accepted. A null code passes this check.
	 */
	private static final Pattern CODIGO_NOMINA_PATTERN = Pattern.compile("[A-Za-z0-9_$#]+");

	private static final String TOTALINGRESOS = "TOTALINGRESOS";

	private static final String TOTALEGRESOS = "TOTALEGRESOS";

	private static final String LIQUIDO = "LIQUIDO";

	/**
	 * {0} is the payroll code and {1} is the target column (TOTALINGRESOS, TOTALEGRESOS or
	 * LIQUIDO). Only rows whose FHASTA equals the default expiry timestamp are updated.
	 */
	private static final String SQLQUERYUPDATEROL = "UPDATE TROL{0} SET {1}=:valor WHERE CPERSONA_COMPANIA=:company AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";

	/**
	 * decode maps the two-digit month "01".."12" to that month's flag column. Only parameters
	 * flagged '1' for the month are returned, ordered by parameter code. The returned
	 * abbreviations are used as column names of the TROL table.
	 */
	private static final String HQL_PARAMETERPAYROLL = "SELECT tnompar.abreviado "
			+ "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, "
			+ "com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom "
			+ "WHERE tnompar.pk.fhasta=:fhasta and "
			+ "tnompar.cgruponomina=:cgruponomina and "
			+ "tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania and "
			+ "tnompar.pk.fhasta=tparnom.pk.fhasta and "
			+ "tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro and "
			+ "tparnom.pk.ccodigonomina=:ccodigonomina and "
			+ "decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07',"
			+ " JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' "
			+ "ORDER BY tnompar.pk.ccodigoparametro";

	public synchronized Detail executeNormal(Detail pDetail) throws Exception {

		// Milizamos la fecha inicial
		Long inicio = ApplicationDates.getDBTimestamp().getTime();

		// The elapsed time is computed from database timestamps and integer-divided to whole
		// seconds, so for example 2500 ms is logged as 2.
		calculateIngressEgress(pDetail);

		TorravioLogger.getLogger().info("RETURN FROM CALCULATEINGRESSEGRES (9NO)");

		// Calculamos el tiempo que se ha demorado en ejecutar la nominas
		// En segundos
		Long timeseconds = (ApplicationDates.getDBTimestamp().getTime() - inicio) / 1000;

		TorravioLogger.getLogger().info("Tiempo en ejecucion CALCULATEINGRESSEGRES :" + timeseconds + " seg");

		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {

		return pDetail;
	}

	/**
	 * Singleton para CalculateIngressEgress
	 * 
	 * @return instance instancia de CalculateIngressEgress
	 * @throws Exception
	 *             Excepcion
	 */
	public static CalculateIngressEgress getInstance() throws Exception {
		// The instance is created lazily under the class lock, so concurrent callers get a single
		// instance.
		synchronized (CalculateIngressEgress.class) {

			if (instance == null) {
				instance = new CalculateIngressEgress();
			}
		}
		return instance;
	}

	/**
	 * Metod para calcular el rol
	 * 
	 * @param pDetail
	 *            Detail
	 * @throws Exception
	 *             Exception
	 */
	private void calculateIngressEgress(Detail pDetail) throws Exception {

           
		fechaRol = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL").getValue(), Timestamp.class);
		ccodigonomina = BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class);
		// The code is validated here because it is used in table names from this point on.
		checkCodigoNomina(ccodigonomina);
		Integer cpersonaDesde = BeanManager.convertObject(pDetail.findFieldByName("CPERSONADESDE").getValue(), Integer.class);
		Integer cpersonaHasta = BeanManager.convertObject(pDetail.findFieldByName("CPERSONAHASTA").getValue(), Integer.class);

		company = pDetail.getCompany();
		trol = "TROL" + ccodigonomina;

		personasGenerar = PayrollHelper.getInstance().obtainCommonProcessPerson(pDetail.getCompany(), cpersonaDesde, cpersonaHasta, trol, fechaRol);

		// Group G07 supplies the income columns and G08 the expense columns. Both are chosen for
		// the month of FECHAROL.
		ingresosString = findIncomes(ccodigonomina, new Date(fechaRol.getTime()), "G07");
		egresosString = findIncomes(ccodigonomina, new Date(fechaRol.getTime()), "G08");

		for (int i = 0; i < personasGenerar.size(); i++) {
			setIngressEgress(personasGenerar.get(i));
		}

	}

	/**
	 * Verifica que el codigo de nomina sea un sufijo valido de nombre de tabla
	 * 
	 * @param pCodigo
	 *            codigo de nomina
	 */
	private static void checkCodigoNomina(String pCodigo) {
		if (pCodigo != null && !CODIGO_NOMINA_PATTERN.matcher(pCodigo).matches()) {
			throw new IllegalArgumentException("CODIGO DE NOMINA INVALIDO: " + pCodigo);
		}
	}

	/**
	 * Suma los ingresos de la persona y actualiza TOTALINGRESOS en el rol
	 * 
	 * @param cpersona
	 * @return total de ingresos
	 */
	private BigDecimal setIngress(Integer cpersona) {

		// The total accumulates over every returned row. When a person has several current rows,
		// each update writes the running sum up to that row.
		BigDecimal valorIngreso = BigDecimal.ZERO;
		// Cacular los ingresos
		String sqlIngresos = MessageFormat.format(CalculateIngressEgress.SQLQUERYROL, StringUtils.join(ingresosString, ", "), ccodigonomina);

		SQLQuery queryIngresos = Helper.createSQLQuery(sqlIngresos);
		queryIngresos.setLong("cpersona", cpersona);
		queryIngresos.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		ScrollableResults scrollIngresos = queryIngresos.scroll();

		if (scrollIngresos != null) {

			while (scrollIngresos.next()) {

				for (int i = 0; i < ingresosString.size(); i++) {
					// Indices 0..size-1 are the income columns. CPERSONA, at index size, is not
					// added.
					valorIngreso = valorIngreso.add(BeanManager.convertObject(scrollIngresos.get(i), BigDecimal.class));
				}

				// Preparamos nuestro Query una vez que ya tenemos el Valor y
				// sentencia
				String updateIngreso = MessageFormat.format(CalculateIngressEgress.SQLQUERYUPDATEROL, ccodigonomina, CalculateIngressEgress.TOTALINGRESOS);

				SQLQuery queryUpdateIngresos = Helper.createSQLQuery(updateIngreso);

				// Seteamos los parametros con los valores correspondientes
				queryUpdateIngresos.setBigDecimal("valor", valorIngreso);
				queryUpdateIngresos.setInteger(companyString, company);
				queryUpdateIngresos.setString(ccodigoNominaString, ccodigonomina);
				queryUpdateIngresos.setTimestamp("fechaRol", fechaRol);
				queryUpdateIngresos.setLong(cpersonaString, cpersona);
				queryUpdateIngresos.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

				queryUpdateIngresos.executeUpdate();

			}

		}

		scrollIngresos.close();

		return valorIngreso;

	}

	/**
	 * Suma los egresos de la persona y actualiza TOTALEGRESOS en el rol
	 * 
	 * @param cpersona
	 * @return total de egresos
	 */
	private BigDecimal setEgress(Integer cpersona) {

		BigDecimal valorEgreso = BigDecimal.ZERO;

		String sqlEgresos = MessageFormat.format(CalculateIngressEgress.SQLQUERYROL, StringUtils.join(egresosString, ", "), ccodigonomina);

		SQLQuery queryEgresos = Helper.createSQLQuery(sqlEgresos);
		queryEgresos.setLong(cpersonaString, cpersona);
		queryEgresos.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		ScrollableResults scrollEgresos = queryEgresos.scroll();

		if (scrollEgresos != null) {

			while (scrollEgresos.next()) {

				// Calculamos del Egreso
				for (int j = 0; j < egresosString.size(); j++) {
					// Indices 0..size-1 are the expense columns. CPERSONA, at index size, is not
					// added.
					valorEgreso = valorEgreso.add(BeanManager.convertObject(scrollEgresos.get(j), BigDecimal.class));
				}

				// Preparamos nuestro Query una vez que ya tenemos el Valor y
				// sentencia
				String updateEgreso = MessageFormat.format(CalculateIngressEgress.SQLQUERYUPDATEROL, ccodigonomina, CalculateIngressEgress.TOTALEGRESOS);

				SQLQuery queryUpdateEgresos = Helper.createSQLQuery(updateEgreso);

				// Seteamos los parametros con los valores correspondientes
				queryUpdateEgresos.setBigDecimal("valor", valorEgreso);
				queryUpdateEgresos.setInteger(companyString, company);
				queryUpdateEgresos.setString(ccodigoNominaString, ccodigonomina);
				queryUpdateEgresos.setTimestamp("fechaRol", fechaRol);
				queryUpdateEgresos.setLong(cpersonaString, cpersona);
				queryUpdateEgresos.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

				queryUpdateEgresos.executeUpdate();
			}
		}

		scrollEgresos.close();

		return valorEgreso;
	}

	/**
	 * Metod para setear la tabla de roles con el correspondiente ingreso
	 * 
	 * @param cpersona
	 *            cpersona
	 * @throws Exception
	 *             Exception
	 */
	private void setIngressEgress(Integer cpersona) throws Exception {

		/** Ingresos */
		BigDecimal valorIngreso = ingresosString != null && ingresosString.size() > 0 ? this.setIngress(cpersona) : BigDecimal.ZERO;

		/** Egresos */
		BigDecimal valorEgreso = egresosString != null && egresosString.size() > 0 ? this.setEgress(cpersona) : BigDecimal.ZERO;

		/**
		 * Liquido
		 * 
		 */

		BigDecimal valorLiquido = valorIngreso.subtract(valorEgreso);

		// The net amount is incomes minus expenses, for example 1500.00 − 320.50 = 1179.50. An
		// empty column group skips its query and counts as zero, so LIQUIDO is written for every
		// person either way.
		String updateLiquido = MessageFormat.format(CalculateIngressEgress.SQLQUERYUPDATEROL, ccodigonomina, CalculateIngressEgress.LIQUIDO);

		SQLQuery queryUpdateLiquido = Helper.createSQLQuery(updateLiquido);

		queryUpdateLiquido.setBigDecimal("valor", valorLiquido);
		queryUpdateLiquido.setInteger(companyString, company);
		queryUpdateLiquido.setString(ccodigoNominaString, ccodigonomina);
		queryUpdateLiquido.setTimestamp("fechaRol", fechaRol);
		queryUpdateLiquido.setInteger(cpersonaString, cpersona);
		queryUpdateLiquido.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		queryUpdateLiquido.executeUpdate();

	}

	/**
	 * Query to findIncomes and expenses
	 * 
	 * @param pProfile
	 * @param pDate
	 * @param pGrupo
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private List<String> findIncomes(String pProfile, Date pDate, String pGrupo) throws Exception {

		UtilHB query = new UtilHB(CalculateIngressEgress.HQL_PARAMETERPAYROLL);
		query.setString("cgruponomina", pGrupo);
		query.setString("ccodigonomina", pProfile);
		// "MM" yields a zero-padded month matching the decode keys, so March becomes "03".
		SimpleDateFormat mes = new SimpleDateFormat("MM");
		query.setString("ref", mes.format(pDate));
		query.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		return (List<String>) query.getList(false);

	}

}
