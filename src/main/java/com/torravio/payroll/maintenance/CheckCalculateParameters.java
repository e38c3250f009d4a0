/*
 * Fills in calculated fields of a payroll roll table for a range of people, for one payroll code
 * and roll date. Parameters of groups G07 and G08 that are flagged for the roll date's month are
 * loaded into JSON objects. For each person, default values are then written into the matching
 * columns of TROL<code>, and formulas are evaluated over fixed-data and data-sheet variables and
 * stored. The roll date, payroll code and company are kept in instance fields of the single shared
 * instance, so they must be set by generateCheckCalculateParameters before the per-person methods
 * run.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.helper.Constant;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.payroll.helper.PayrollEvalFormula;
import com.torravio.payroll.helper.PayrollHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

/**
 * One instance is shared through getInstance, and several fields are rewritten on every run, so
 * executeNormal is synchronized to keep concurrent runs from mixing each other's roll date,
 * payroll code and company.
 */
public class CheckCalculateParameters extends MaintenanceCommand {

	/**
	 * Created lazily by getInstance under the class lock and kept for the life of the class.
	 */
	private static CheckCalculateParameters instance = null;
	/**
	 * Named bind parameter for the person in every native query below.
	 */
	private String codPersona = "cpersona";
	private Timestamp fechaRol;
	private String ccodigonomina;
	private Integer company;
	/**
	 * Replaced with "TROL" plus the payroll code on each run, and passed to PayrollHelper as the
	 * roll table name.
	 */
	private String trol = "TROL";
	private String fhastaString = "fhasta";
	private String ccodigoNominaString = "ccodigonomina";
	private String companyString = "company";
	/**
	 * Only a prefix: the payroll code and a WHERE clause are appended, so the working-days query
	 * runs against TROL<code>.
	 */
	private String queryDiasTrabajadosString = "SELECT DIASTRABAJADOS FROM TROL";
	/**
	 * Person codes returned by PayrollHelper for the current run; the whole list is replaced each
	 * run.
	 */
	private List<Integer> personasGenerar = new ArrayList<>();
	/**
	 * Reset for every formula row. Holds the names of PARAMETRO variables that received a value,
	 * which decides whether a formula is evaluated.
	 */
	private List<String> parametrosProcesarFormula = new ArrayList<>();
	/**
	 * Reset for every formula row. Holds the names of DATO variables that received a value, used
	 * in the same checks as the parameter list.
	 */
	private List<String> datosFichaProcesarFormula = new ArrayList<>();

	/**
	 * HQL for parameters that have a formula code. It joins parameter definitions to their payroll
	 * link on company, expiry date and parameter code, and filters by group and payroll code. The
	 * decode picks the month column named by :ref and keeps rows where it is '1'. For example, a
	 * roll date in March gives ref "03", so MARZO must equal '1'.
	 */
	private String queryNominaParametros = "SELECT tnompar.pk.ccodigoparametro,"
			+ " tnompar.abreviado," + " tnompar.valor,"
			+ " tnompar.cnominaformula "
			+ "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, "
			+ "com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom "
			+ "WHERE tnompar.pk.fhasta=:fhasta and "
			+ "tnompar.cgruponomina=:cgruponomina and "
			+ "tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania and "
			+ "tnompar.pk.fhasta=tparnom.pk.fhasta and "
			+ "tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro and "
			+ "tparnom.pk.ccodigonomina=:ccodigonomina and "
			+ "not tnompar.cnominaformula IS NULL and "
			+ "decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' "
			+ "ORDER BY tnompar.pk.ccodigoparametro";

	/**
	 * Same join and month filter as queryNominaParametros, but it keeps parameters with a
	 * non-null, non-zero VALOR instead of a formula.
	 */
	private String queryNominaParametrosValor = "SELECT tnompar.pk.ccodigoparametro, "
			+ "tnompar.abreviado, "
			+ "tnompar.valor, "
			+ "tnompar.cnominaformula "
			+ "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, "
			+ "com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom "
			+ "WHERE tnompar.pk.fhasta=:fhasta and "
			+ "tnompar.cgruponomina=:cgruponomina and "
			+ "tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania and "
			+ "tnompar.pk.fhasta=tparnom.pk.fhasta and "
			+ "tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro and "
			+ "tparnom.pk.ccodigonomina=:ccodigonomina and "
			+ "not tnompar.valor IS NULL and tnompar.valor<>0 and "
			+ "decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' "
			+ "ORDER BY tnompar.pk.ccodigoparametro";

	/**
	 * Times the run using database timestamps and flushes the transaction after all updates are
	 * issued. Elapsed time is whole seconds by long division, so 2500 ms logs as 2.
	 */
	public synchronized Detail executeNormal(Detail pDetail) throws Exception {
		Long inicio = ApplicationDates.getDBTimestamp().getTime();
		generateCheckCalculateParameters(pDetail);
		Helper.flushTransaction();
		TorravioLogger.getLogger().info("RETURN FROM CHECKCALCULATEPARAMETERS (4TO)");
		Long timeseconds = (ApplicationDates.getDBTimestamp().getTime() - inicio) / 1000;
		TorravioLogger.getLogger().info("Tiempo en ejecucion CHECKCALCULATEPARAMETERS :"+ timeseconds+" seg");
		return pDetail;
	}

	/**
	 * Reversal does nothing and returns the detail unchanged.
	 */
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	/**
	 * The null check runs inside the class lock, so two first callers cannot create two instances.
	 */
	public static CheckCalculateParameters getInstance() throws Exception {
		synchronized (CheckCalculateParameters.class) {
			if (instance == null) {
				instance = new CheckCalculateParameters();
			}
		}
		return instance;
	}

	/**
	 * Builds one JSON object per group. Valued parameters are added first, then parameters with a
	 * formula. Keys are the group plus a running counter, such as "G070" and "G071". The counter
	 * continues across both queries, so keys never collide. A parameter with both a value and a
	 * formula appears under two keys. Each key holds a one-element array with Codigo, Abreviado,
	 * Valor and Formula.
	 */
	private JSONObject setCalculateParameters(String pProfile, Date pDate,
			String pGrupo, JSONObject jsonGRUPO) {
		// SE CARGAN LOS CAMPOS QUE TIENEN VALOR
		UtilHB queryValor = new UtilHB(queryNominaParametrosValor);
		queryValor.setString("cgruponomina", pGrupo);
		queryValor.setString(ccodigoNominaString, pProfile);
		// "MM" yields the two-digit month that the decode in both queries compares against '01' to
		// '12'.
		SimpleDateFormat mes = new SimpleDateFormat("MM");
		queryValor.setString("ref", mes.format(pDate));
		queryValor.setTimestamp(fhastaString,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scrollValor = queryValor.getScroll();
		// The object passed in is discarded and a new one is filled and returned.
		jsonGRUPO = new JSONObject();
		Integer posGroup = 0;
		if (scrollValor != null) {
			while (scrollValor.next()) {
				JSONArray jarray = new JSONArray();
				JSONObject objColumn = new JSONObject();
				objColumn.put("Codigo", scrollValor.get(0).toString());
				objColumn.put("Abreviado", scrollValor.get(1).toString());
				objColumn.put("Valor", scrollValor.get(2) != null ? scrollValor
						.get(2).toString() : null);
				objColumn.put("Formula", scrollValor.get(3) != null ? scrollValor
						.get(3).toString() : null);

				jarray.add(objColumn);
				// Post-increment uses the current counter and then advances it, so the first row
				// of G07 gets key "G070".
				jsonGRUPO.put(pGrupo + (posGroup++).toString(), jarray);
			}
			scrollValor.close();
		}

		// SE CARGAN LOS CAMPOS QUE TIENEN FORMULA
		UtilHB queryFormula = new UtilHB(queryNominaParametros);
		queryFormula.setString("cgruponomina", pGrupo);
		queryFormula.setString(ccodigoNominaString, pProfile);
		queryFormula.setString("ref", mes.format(pDate));
		queryFormula.setTimestamp(fhastaString,
				ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = queryFormula.getScroll();
		// A null scroll skips the formula rows, leaving only the valued parameters in the result.
		if (scroll != null) {
			while (scroll.next()) {
				JSONArray jarray = new JSONArray();
				JSONObject objColumn = new JSONObject();
				objColumn.put("Codigo", scroll.get(0).toString());
				objColumn.put("Abreviado", scroll.get(1).toString());
				objColumn.put("Valor", scroll.get(2) != null ? scroll.get(2)
						.toString() : null);
				objColumn.put("Formula", scroll.get(3) != null ? scroll.get(3)
						.toString() : null);
				jarray.add(objColumn);
				jsonGRUPO.put(pGrupo + (posGroup++).toString(), jarray);
			}
			scroll.close();
		}
		return jsonGRUPO;

	}

	/**
	 * Reads the request fields and sets fechaRol, ccodigonomina and company, which every later
	 * method reads. It then loads both parameter groups once and applies them to each selected
	 * person.
	 */
	private void generateCheckCalculateParameters(Detail pDetail)
			throws Exception {

		fechaRol = BeanManager.convertObject(pDetail
				.findFieldByName("FECHAROL").getValue(), Timestamp.class);
		ccodigonomina = BeanManager.convertObject(pDetail
				.findFieldByName("CCODIGONOMINA").getValue(), String.class);
		// The payroll code is concatenated into table names such as TROL<code>. Only letters,
		// digits, '_', '$' and '#' are accepted; null or any other character throws
		// IllegalArgumentException before any query runs.
		if (ccodigonomina == null
				|| !ccodigonomina.matches("[A-Za-z0-9_$#]+")) {
			throw new IllegalArgumentException(
					"CCODIGONOMINA no valido: " + ccodigonomina);
		}
		// Range bounds for the people to process; they are handed unchanged to PayrollHelper
		// together with the roll table and roll date.
		Integer cpersonaDesde = BeanManager.convertObject(pDetail
				.findFieldByName("CPERSONADESDE").getValue(), Integer.class);
		Integer cpersonaHasta = BeanManager.convertObject(pDetail
				.findFieldByName("CPERSONAHASTA").getValue(), Integer.class);
		company = pDetail.getCompany();

		// OBTENCION DE LOS GRUPOS PARA PONER VALORES POR DEFECTO
		JSONObject jsonG07 = new JSONObject();
		// The roll timestamp is converted to java.sql.Date only so setCalculateParameters can take
		// its month.
		jsonG07 = setCalculateParameters(ccodigonomina, new Date(
				fechaRol.getTime()), "G07", jsonG07);
		JSONObject jsonG08 = new JSONObject();
		jsonG08 = setCalculateParameters(ccodigonomina, new Date(
				fechaRol.getTime()), "G08", jsonG08); 
		trol = "TROL" + ccodigonomina;
		personasGenerar = PayrollHelper.getInstance().obtainCommonProcessPerson(
				company, cpersonaDesde,  cpersonaHasta, trol, fechaRol );
		
		// SE PONEN LOS VALORES DE LOS CAMPOS EN CASO DE NO TENER VALOR
		for (int i = 0; i < personasGenerar.size(); i++) {
			setCheckCalculateParameters(personasGenerar.get(i), jsonG07, jsonG08);
		}
	}

	/**
	 * For each group entry whose Valor is non-null and not the text "0", reads that column from
	 * the person's current TROL<code> row (FHASTA at the default expiry). If the stored value is
	 * zero, the configured value replaces it. The row is then updated with the resulting number,
	 * so a non-zero stored value is written back unchanged.
	 */
	private void processJSONGroup(Integer cpersona, JSONObject jsonGroup) {
		Iterator<?> keysIterator = jsonGroup.keys();
		while (keysIterator.hasNext()) {
			String key = (String) keysIterator.next();
			JSONArray output = jsonGroup.getJSONArray(key);
			JSONObject columnsValues = (JSONObject) output.get(0);

			String valorColumn = (String) columnsValues.get("Valor");
			if (valorColumn != null
					&& valorColumn.compareTo("0") != 0) {

				// The column name comes from the parameter's Abreviado, and the table from the
				// payroll code.
				String queryGroupValor = "SELECT " + columnsValues.get("Abreviado")
						+ " FROM TROL" + ccodigonomina
						+ " WHERE CPERSONA=:cpersona AND FHASTA=:fhasta";
				SQLQuery queryGroup = Helper.createSQLQuery(queryGroupValor);
				queryGroup.setInteger(codPersona, cpersona);
				queryGroup.setTimestamp(fhastaString,
						ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				ScrollableResults scroll = queryGroup.scroll();

				if (scroll != null) {
					while (scroll.next()) {
						// The stored column value is parsed through its text form; the configured
						// Valor is parsed the same way when needed.
						Double valor = Double.valueOf(scroll.get(0).toString());
						// Example: stored 0 and configured "25" gives 25.0 written back; stored 40
						// keeps 40.0.
						if (valor == 0) {
							valor = Double.valueOf(valorColumn);
						}
						// actualizamos rubro
						String queryGroupValorUpdate = "UPDATE TROL"
								+ ccodigonomina + " SET "
								+ columnsValues.get("Abreviado")
								+ "=:valor WHERE CPERSONA_COMPANIA=:company"
								+ " AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";
						SQLQuery updateGroupValor = Helper
								.createSQLQuery(queryGroupValorUpdate);
						updateGroupValor.setDouble("valor", valor);
						updateGroupValor.setInteger(companyString, company);
						updateGroupValor.setString(ccodigoNominaString,
								ccodigonomina);
						updateGroupValor.setTimestamp("fechaRol", fechaRol);
						updateGroupValor.setInteger(codPersona, cpersona);
						updateGroupValor.setTimestamp(fhastaString,
								ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
						updateGroupValor.executeUpdate();
					}
				}
				scroll.close();
			}
		}
	}

	/**
	 * For each group entry with a formula code, and for each current TROL<code> row of the person,
	 * loads the formula rows (code, operation, text). For each formula row it collects
	 * PARAMETRO<code> values from TNOMINADATOSFIJOS and DATO<code> values from the table and
	 * column named in TNOMINADATOSFICHA. It adds DIAS_TRABAJADOS and DIAS_PROCESO when the text
	 * mentions them. The formula is evaluated under the checks below, and the signed result is
	 * written into the column.
	 */
	private void processJSONGroupFormulaG07(Integer cpersona, JSONObject jsonGroup)
			throws Exception {
		Iterator<?> keysIterator = jsonGroup.keys();
		while (keysIterator.hasNext()) {
			String key = (String) keysIterator.next();
			JSONArray output = jsonGroup.getJSONArray(key);
			JSONObject columnsValues = (JSONObject) output.get(0);

			String formulaColumn = (String) columnsValues.get("Formula");
			if (formulaColumn != null) {

				String queryG07Valor = "SELECT " + columnsValues.get("Abreviado")
						+ " FROM TROL" + ccodigonomina
						+ " WHERE CPERSONA=:cpersona AND FHASTA=:fhasta";
				SQLQuery queryGroup = Helper.createSQLQuery(queryG07Valor);
				queryGroup.setInteger(codPersona, cpersona);
				queryGroup.setTimestamp("fhasta",
						ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				ScrollableResults scroll = queryGroup.scroll();

				if (scroll != null) {
					while (scroll.next()) {
						// The stored column value is not read; each selected row only drives one
						// pass of formula evaluation starting from zero.
						BigDecimal valor = BigDecimal.ZERO;

						String queryG07Formula = "SELECT CNOMINAFORMULA, OPERACION, FORMULA"
								+ " FROM TNOMINAFORMULA"
								+ " WHERE CNOMINAFORMULA=:cnominaformula AND FHASTA=:fhasta";

						SQLQuery queryFormula = Helper.createSQLQuery(queryG07Formula);
						queryFormula.setString("cnominaformula",
								(String) columnsValues.get("Formula"));
						queryFormula.setTimestamp(fhastaString,
								ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
						ScrollableResults scrollFormula = queryFormula.scroll();

						if (scrollFormula != null) {
							while (scrollFormula.next()) {
								// Variables and both name lists are rebuilt per formula row, so
								// checks never see names left from another formula.
								Map<String, Object> vars = new HashMap<String, Object>();
								parametrosProcesarFormula = new ArrayList<String>();
								datosFichaProcesarFormula = new ArrayList<String>();
								String queryParametros = "SELECT CCODIGOPARAMETRO FROM TNOMINAFORMULAPARAMETRO"
										+ " WHERE CNOMINAFORMULA=:cnominaformula "
										+ "AND FHASTA=:fhasta";

								String queryDatosFicha = "SELECT CDATOFICHA FROM TNOMINAFORMULADATOSFICHA"
										+ " WHERE CNOMINAFORMULA=:cnominaformula AND FHASTA=:fhasta ";
								SQLQuery queryGroupParam = Helper
										.createSQLQuery(queryParametros);
								queryGroupParam.setString("cnominaformula",
										scrollFormula.get(0).toString());
								queryGroupParam.setTimestamp(fhastaString,
										ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
								ScrollableResults scrollGroupVarsPara = queryGroupParam
										.scroll();

								// Variable names are the prefix plus the parameter code; code "15"
								// gives "PARAMETRO15".
								String para = "PARAMETRO";
								Double valorPara = 0.0;
								if (scrollGroupVarsPara != null) {
									while (scrollGroupVarsPara.next()) {
										para = "PARAMETRO"
												+ scrollGroupVarsPara.get(0)
														.toString();

										String queryParametrosValor = "SELECT VALOR"
												+ " FROM TNOMINADATOSFIJOS"
												+ " WHERE CPERSONA=:cpersona"
												+ " AND CCODIGOPARAMETRO=:ccodigoparametro"
												+ " AND FHASTA=:fhasta";
										SQLQuery queryPara = Helper
												.createSQLQuery(queryParametrosValor);
										queryPara.setInteger(codPersona,
												cpersona);
										queryPara.setString("ccodigoparametro",
												scrollGroupVarsPara.get(0)
														.toString());
										queryPara
												.setTimestamp(
														fhastaString,
														ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
										ScrollableResults scrollPara = queryPara
												.scroll();
										if (scrollPara != null) {
											while (scrollPara.next()) {
												Object v = scrollPara.get(0);
												// A null VALOR leaves the variable out and the list
												// unchanged, so the formula may then be skipped by
												// the checks below. If several rows come back, the
												// last non-null one wins.
												if (v != null) {
													valorPara = Double
															.valueOf(v.toString());
													vars.put(para, valorPara);
													parametrosProcesarFormula
															.add(para);
												}
											}
										}
										scrollPara.close();
									}
								}
								scrollGroupVarsPara.close();

								SQLQuery queryGroupVars = Helper
										.createSQLQuery(queryDatosFicha);
								queryGroupVars.setString("cnominaformula",
										scrollFormula.get(0).toString());
								queryGroupVars.setTimestamp(fhastaString,
										ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
								ScrollableResults scrollGroupVars = queryGroupVars
										.scroll();

								String dato = "DATO";
								Double valorDato = 0.0;

								if (scrollGroupVars != null) {
									while (scrollGroupVars.next()) {

										dato = "DATO"
												+ scrollGroupVars.get(0)
														.toString();

										String queryDataFicha = "SELECT CDATOFICHA, TABLA, CAMPO"
												+ " FROM TNOMINADATOSFICHA"
												+ " WHERE CDATOFICHA=:cdatoficha"
												+ " AND FHASTA=:fhasta";
										SQLQuery queryData = Helper
												.createSQLQuery(queryDataFicha);
										queryData.setString(
												"cdatoficha",
												scrollGroupVars.get(0)
														.toString());
										queryData.setTimestamp(fhastaString,
												ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
										ScrollableResults scrollData = queryData
												.scroll();

										if (scrollData != null) {
											while (scrollData.next()) {

												// The data-sheet row supplies the column (CAMPO) and
												// table (TABLA) to read for this person. Each
												// non-null result overwrites the same DATO key, so
												// the last row wins.
												String queryVistaS = "SELECT "
														+ scrollData.get(2)
																.toString()
														+ " FROM "
														+ scrollData.get(1)
																.toString()
														+ " WHERE CPERSONA=:cpersona";
												SQLQuery queryVista = Helper
														.createSQLQuery(queryVistaS);
												queryVista.setInteger(
														codPersona, cpersona);
												ScrollableResults scrollVista = queryVista
														.scroll();
												if (scrollVista != null) {
													while (scrollVista.next()) {
														Object v = scrollVista
																.get(0);
														if (v != null) {
															valorDato = Double
																	.valueOf(v
																			.toString());
															vars.put(dato,
																	valorDato);
															datosFichaProcesarFormula
																	.add(dato);
														}
													}
												}
												scrollVista.close();
											}
										}
										scrollData.close();
									}
								}
								scrollGroupVars.close();
								// The match is a substring test on the formula text. The value is
								// DIASTRABAJADOS from the person's current TROL<code> row, the
								// last row if several, or 0.0 if none.
								if (scrollFormula.get(2).toString()
										.contains("DIAS_TRABAJADOS")) {
									Double diasTrabajados = 0.0;
									SQLQuery queryDiasTrabajados = Helper
											.createSQLQuery(queryDiasTrabajadosString
													+ ccodigonomina
													+ " WHERE CPERSONA=:cpersona AND FHASTA=:fhasta");
									queryDiasTrabajados.setInteger("cpersona",
											cpersona);
									queryDiasTrabajados
											.setTimestamp(
													fhastaString,
													ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
									ScrollableResults scrollDiasTrabajados = queryDiasTrabajados
											.scroll();
									if (scrollDiasTrabajados != null) {
										while (scrollDiasTrabajados.next()) {
											diasTrabajados = Double
													.valueOf(scrollDiasTrabajados
															.get(0).toString());
										}
									}
									vars.put("DIAS_TRABAJADOS", diasTrabajados);
									scrollDiasTrabajados.close();
								}

								// DIAS_PROCESO is always supplied as 0.0 when the text mentions
								// it.
								if (scrollFormula.get(2).toString()
										.contains("DIAS_PROCESO")) {
									Double diasProceso = 0.0;
									vars.put("DIAS_PROCESO", diasProceso);
								}
								// Addition path. When at least one PARAMETRO or DATO value was
								// found, the formula text decides the requirement. A text naming
								// both kinds needs both lists filled. A text naming only PARAMETRO
								// needs parameters, and one naming only DATO needs data. A text
								// naming neither leaves valor at zero.
								if (scrollFormula.get(1).toString().equals("+")) {
									if (!vars.isEmpty() && (!(datosFichaProcesarFormula.isEmpty())
											|| !(parametrosProcesarFormula.isEmpty()))) {
										if (scrollFormula.get(2).toString()
												.contains("PARAMETRO")
												&& scrollFormula.get(2).toString()
														.contains("DATO")) {
											if (!(parametrosProcesarFormula
													.isEmpty())
													&& !(datosFichaProcesarFormula
															.isEmpty())) {
												valor = valor
														.add(aplicarFormula(
																scrollFormula.get(2)
																		.toString(),
																vars));
											}

										} else if (scrollFormula.get(2).toString()
												.contains("PARAMETRO")
												&& !(scrollFormula.get(2)
														.toString()
														.contains("DATO"))) {
											if (!(parametrosProcesarFormula.isEmpty())) {
												valor = valor
														.add(aplicarFormula(
																scrollFormula.get(2)
																		.toString(),
																vars));
											}
										} else if (!(scrollFormula.get(2)
												.toString().contains("PARAMETRO"))
												&& scrollFormula.get(2).toString()
														.contains("DATO")) {
											if (!(datosFichaProcesarFormula
													.isEmpty())) {
												valor = valor
														.add(aplicarFormula(
																scrollFormula.get(2)
																		.toString(),
																vars));
											}
										}

									} else {
										if (!vars.isEmpty()) {
											valor = valor
													.add(aplicarFormula(
															scrollFormula
																	.get(2)
																	.toString(),
															vars));
										}
									}
								} else {
									if (!vars.isEmpty()
											&& (!(datosFichaProcesarFormula
													.isEmpty()) || !(parametrosProcesarFormula
													.isEmpty()))) {
										if ((scrollFormula.get(2).toString()
												.contains("PARAMETRO") && !(parametrosProcesarFormula
												.isEmpty()))
												|| (scrollFormula.get(2)
														.toString().contains(
																"DATO") && (!(datosFichaProcesarFormula
														.isEmpty())))) {
											if (scrollFormula.get(2).toString()
													.contains("PARAMETRO")
													&& !(parametrosProcesarFormula
															.isEmpty())) {
												valor = valor
														.subtract(aplicarFormula(
																scrollFormula.get(2)
																		.toString(),
																vars));
											} else {
												if (scrollFormula.get(2)
														.toString()
														.contains("DATO")
														&& (!(datosFichaProcesarFormula
																.isEmpty()))) {
													valor = valor
															.subtract(aplicarFormula(
																	scrollFormula.get(2)
																			.toString(),
																	vars));
												}
											}
										}

									}
								}

								String updateFormula = "UPDATE TROL"
										+ ccodigonomina + " SET "
										+ columnsValues.get("Abreviado")
										+ "=:valor WHERE CPERSONA_COMPANIA=:company"
										+ " AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";
								
								// The result is set to scale 2 with HALF_UP rounding before it is
								// stored.
								valor = valor.divide(Constant.BD_ONE, 2, BigDecimal.ROUND_HALF_UP);
								
								SQLQuery updateGroupFormula = Helper
										.createSQLQuery(updateFormula);
								// The update runs even when no branch evaluated the formula, so
								// the column is then overwritten with zero.
								updateGroupFormula.setBigDecimal("valor", valor);
								updateGroupFormula
										.setInteger(companyString, company);
								updateGroupFormula.setString(ccodigoNominaString,
										ccodigonomina);
								updateGroupFormula.setTimestamp("fechaRol",
										fechaRol);
								updateGroupFormula.setInteger(codPersona,
										cpersona);
								updateGroupFormula
										.setTimestamp(
												fhastaString,
												ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
								updateGroupFormula.executeUpdate();
								// Resets the running value so the next formula row for the same
								// TROL row starts from zero instead of accumulating.
								valor = BigDecimal.ZERO;
							}
						}
						scrollFormula.close();
					}
					scroll.close();
				}

			}
		}
	}

	/**
	 * Same flow as processJSONGroupFormulaG07 with three differences. Fixed-data values are used
	 * without a null check. No DIAS_TRABAJADOS or DIAS_PROCESO variables are added. Both
	 * operations share a single condition. A formula is evaluated only when variables exist and
	 * the text names PARAMETRO with parameters found, or names DATO with data found.
	 */
	private void processJSONGroupFormulaG08(Integer cpersona, JSONObject jsonGroup)
			throws Exception {
		Iterator<?> keysIterator = jsonGroup.keys();
		while (keysIterator.hasNext()) {
			String key = (String) keysIterator.next();
			JSONArray output = jsonGroup.getJSONArray(key);
			JSONObject columnsValues = (JSONObject) output.get(0);

			String formulaColumn = (String) columnsValues.get("Formula");
			if (formulaColumn != null) {

				String queryG08Valor = "SELECT " + columnsValues.get("Abreviado")
						+ " FROM TROL" + ccodigonomina
						+ " WHERE CPERSONA=:cpersona AND FHASTA=:fhasta";
				SQLQuery queryG08 = Helper.createSQLQuery(queryG08Valor);
				queryG08.setInteger(codPersona, cpersona);
				queryG08.setTimestamp(fhastaString,
						ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				ScrollableResults scroll = queryG08.scroll();

				if (scroll != null) {
					while (scroll.next()) {
						BigDecimal valor = BigDecimal.ZERO;

						String queryG08Formula = "SELECT CNOMINAFORMULA, OPERACION, FORMULA"
								+ " FROM TNOMINAFORMULA"
								+ " WHERE CNOMINAFORMULA=:cnominaformula AND FHASTA=:fhasta";

						SQLQuery queryFormula = Helper.createSQLQuery(queryG08Formula);
						queryFormula.setString("cnominaformula",
								(String) columnsValues.get("Formula"));
						queryFormula.setTimestamp(fhastaString,
								ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
						ScrollableResults scrollFormula = queryFormula.scroll();

						if (scrollFormula != null) {
							while (scrollFormula.next()) {
								Map<String, Object> vars = new HashMap<String, Object>();
								parametrosProcesarFormula = new ArrayList<String>();
								datosFichaProcesarFormula = new ArrayList<String>();
								String queryParametros = "SELECT CCODIGOPARAMETRO FROM TNOMINAFORMULAPARAMETRO"
										+ " WHERE CNOMINAFORMULA=:cnominaformula "
										+ "AND FHASTA=:fhasta";

								String queryDatosFicha = "SELECT CDATOFICHA FROM TNOMINAFORMULADATOSFICHA"
										+ " WHERE CNOMINAFORMULA=:cnominaformula AND FHASTA=:fhasta ";
								SQLQuery queryG08Param = Helper
										.createSQLQuery(queryParametros);
								queryG08Param.setString("cnominaformula",
										scrollFormula.get(0).toString());
								queryG08Param.setTimestamp(fhastaString,
										ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
								ScrollableResults scrollG08VarsPara = queryG08Param
										.scroll();

								String para = "PARAMETRO";
								Double valorPara = 0.0;
								if (scrollG08VarsPara != null) {
									while (scrollG08VarsPara.next()) {
										para = "PARAMETRO"
												+ scrollG08VarsPara.get(0)
														.toString();

										String queryParametrosValor = "SELECT VALOR"
												+ " FROM TNOMINADATOSFIJOS"
												+ " WHERE CPERSONA=:cpersona"
												+ " AND CCODIGOPARAMETRO=:ccodigoparametro"
												+ " AND FHASTA=:fhasta";
										SQLQuery queryPara = Helper
												.createSQLQuery(queryParametrosValor);
										queryPara.setInteger(codPersona,
												cpersona);
										queryPara.setString("ccodigoparametro",
												scrollG08VarsPara.get(0)
														.toString());
										queryPara
												.setTimestamp(
														fhastaString,
														ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
										ScrollableResults scrollPara = queryPara
												.scroll();
										if (scrollPara != null) {
											while (scrollPara.next()) {
												// Every returned row is parsed and recorded; the
												// last row per parameter code is what the formula
												// sees.
												valorPara = Double
														.valueOf(scrollPara
																.get(0).toString());
												vars.put(para, valorPara);
												parametrosProcesarFormula
														.add(para);
											}
										}
										scrollPara.close();
									}
								}
								scrollG08VarsPara.close();

								SQLQuery queryG08Vars = Helper
										.createSQLQuery(queryDatosFicha);
								queryG08Vars.setString("cnominaformula",
										scrollFormula.get(0).toString());
								queryG08Vars.setTimestamp(fhastaString,
										ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
								ScrollableResults scrollG08Vars = queryG08Vars
										.scroll();

								String dato = "DATO";
								Double valorDato = 0.0;
								if (scrollG08Vars != null) {
									while (scrollG08Vars.next()) {

										dato = "DATO"
												+ scrollG08Vars.get(0)
														.toString();

										String queryDataFicha = "SELECT CDATOFICHA, TABLA, CAMPO"
												+ " FROM TNOMINADATOSFICHA"
												+ " WHERE CDATOFICHA=:cdatoficha"
												+ " AND FHASTA=:fhasta";
										SQLQuery queryData = Helper
												.createSQLQuery(queryDataFicha);
										queryData.setString(
												"cdatoficha",
												scrollG08Vars.get(0).toString());
										queryData.setTimestamp(fhastaString,
												ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
										ScrollableResults scrollData = queryData
												.scroll();

										if (scrollData != null) {
											while (scrollData.next()) {
												String queryVistaS = "SELECT "
														+ scrollData.get(2)
																.toString()
														+ " FROM "
														+ scrollData.get(1)
																.toString()
														+ " WHERE CPERSONA=:cpersona";
												SQLQuery queryVista = Helper
														.createSQLQuery(queryVistaS);
												queryVista.setInteger(
														codPersona, cpersona);
												ScrollableResults scrollVista = queryVista
														.scroll();
												if (scrollVista != null) {
													while (scrollVista.next()) {
														// Each row from the named table and column
														// overwrites the same DATO key, so the last row
														// wins.
														valorDato = Double
																.valueOf(scrollVista
																		.get(0)
																		.toString());
														vars.put(dato, valorDato);
														datosFichaProcesarFormula
																.add(dato);
													}
												}
												scrollVista.close();
											}
										}
										scrollData.close();
									}
								}
								scrollG08Vars.close();
								// Addition is applied once: the PARAMETRO condition is tried
								// first, and the DATO condition only if it fails.
								if (scrollFormula.get(1).toString().equals("+")) {
									if (!vars.isEmpty()
											&& (!(datosFichaProcesarFormula
													.isEmpty()) || !(parametrosProcesarFormula
													.isEmpty()))
											&& ((scrollFormula.get(2).toString()
													.contains("PARAMETRO") && !(parametrosProcesarFormula
													.isEmpty())) || (scrollFormula
													.get(2).toString()
													.contains("DATO") && (!(datosFichaProcesarFormula
													.isEmpty()))))) {
										if (scrollFormula.get(2).toString()
												.contains("PARAMETRO")
												&& !(parametrosProcesarFormula
														.isEmpty())) {
											valor = valor
													.add(aplicarFormula(
															scrollFormula.get(2)
																	.toString(),
															vars));
										} else {
											if (scrollFormula.get(2).toString()
													.contains("DATO")
													&& (!(datosFichaProcesarFormula
															.isEmpty()))) {
												valor = valor
														.add(aplicarFormula(
																scrollFormula.get(2)
																		.toString(),
																vars));
											}
										}
									}
								} else {
									if (!vars.isEmpty()
											&& (!(datosFichaProcesarFormula
													.isEmpty()) || !(parametrosProcesarFormula
													.isEmpty()))
											&& ((scrollFormula.get(2).toString()
													.contains("PARAMETRO") && !(parametrosProcesarFormula
													.isEmpty())) || (scrollFormula
													.get(2).toString()
													.contains("DATO") && (!(datosFichaProcesarFormula
													.isEmpty()))))) {
										if (scrollFormula.get(2).toString()
												.contains("PARAMETRO")
												&& !(parametrosProcesarFormula
														.isEmpty())) {
											valor = valor
													.subtract(aplicarFormula(
															scrollFormula.get(2)
																	.toString(),
															vars));
										} else {
											if (scrollFormula.get(2).toString()
													.contains("DATO")
													&& (!(datosFichaProcesarFormula
															.isEmpty()))) {
												valor = valor
														.subtract(aplicarFormula(
																scrollFormula.get(2)
																		.toString(),
																vars));
											}
										}
									}
								}

								String updateFormula = "UPDATE TROL"
										+ ccodigonomina + " SET "
										+ columnsValues.get("Abreviado")
										+ "=:valor WHERE CPERSONA_COMPANIA=:company"
										+ " AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";

								// Rounded to two decimals with HALF_UP before the update; a
								// skipped formula stores zero.
								valor = valor.divide(Constant.BD_ONE, 2, BigDecimal.ROUND_HALF_UP);
								
								SQLQuery updateG08Formula = Helper
										.createSQLQuery(updateFormula);
								updateG08Formula.setBigDecimal("valor", valor);
								updateG08Formula
										.setInteger(companyString, company);
								updateG08Formula.setString(ccodigoNominaString,
										ccodigonomina);
								updateG08Formula.setTimestamp("fechaRol",
										fechaRol);
								updateG08Formula.setInteger(codPersona,
										cpersona);
								updateG08Formula
										.setTimestamp(
												fhastaString,
												ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
								updateG08Formula.executeUpdate();
								// Clears the running value so each further formula row for this
								// TROL row starts at zero.
								valor = BigDecimal.ZERO;
							}
						}
						scrollFormula.close();
					}
				}
				scroll.close();
			}
		}
	}
	
	/**
	 * Default values for both groups are written before any formula is evaluated. A column that
	 * has both a default and a formula therefore ends with the formula result, or zero if the
	 * formula was skipped. G07 formulas are written before G08 formulas.
	 */
	private void setCheckCalculateParameters(Integer cpersona, JSONObject jsonG07,
	JSONObject jsonG08) throws Exception {

		processJSONGroup(cpersona, jsonG07);
		processJSONGroup(cpersona, jsonG08);
		processJSONGroupFormulaG07(cpersona, jsonG07);
		processJSONGroupFormulaG08(cpersona, jsonG08);
	}

	/**
	 * Delegates evaluation to PayrollEvalFormula with the collected variables and turns a null
	 * result into zero, so the add and subtract calls above always receive a number.
	 */
	private BigDecimal aplicarFormula(String formula, Map<String, Object> vars)
			throws Exception {
		BigDecimal valor = PayrollEvalFormula.getInstance()
				.evalFormulaBigDecimal(formula, vars);
		return valor == null ? BigDecimal.ZERO : valor;
	}

}
