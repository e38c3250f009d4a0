/*
 * For each person selected for a payroll run, reads that person's process entries for the run's
 * month and applies them to the person's row in the run's TROL<code> table. generateProcess reads
 * the run date, payroll code and person range from the Detail and stores them in instance fields
 * that setProcess, getValorProceso and every update statement read, so it must run before them.
 * For each entry, getValorProceso evaluates each formula linked to the process and writes the
 * rounded results into parameter columns. setProcess then adds the entry's day count to the
 * process's day column and may take it off DIASTRABAJADOS.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.payroll.helper.PayrollEvalFormula;
import com.torravio.payroll.helper.PayrollHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

/**
 * getInstance hands out one shared instance, and each run overwrites the fields below, so their
 * values belong to the run in progress.
 */
public class GenerateProcess extends MaintenanceCommand {
	
	
	/**
	 * Variable name under which the entry's day count is passed to every formula.
	 */
	private static final String ZDIATOT = "zdia_tot";
	private static GenerateProcess instance = null; //singleton
	/**
	 * Run date from FECHAROL1, bound as FECHAROL in every TROL update and formatted as dd-MM-yyyy
	 * into fechar1 for the month match in queryDataProcess.
	 */
	private Timestamp fechaRol;
	private String fechar1;
	private String ccodigonomina;
	private Integer company;
	/**
	 * Replaced by TROL plus the payroll code in generateProcess before it is passed to the person
	 * lookup.
	 */
	private String trol = "TROL";
	/**
	 * Parameter names shared by the queries below so each binding uses the same spelling.
	 */
	private String fhastaString = "fhasta";
	private String companyString = "company";
	private String cpersonaString = "cpersona";
	private String ccodigoNominaString = "ccodigonomina";
	/**
	 * Set per formula in getValorProceso: the parameter's abbreviation becomes a column name and
	 * operacionFormula the SQL operator between that column and :valor.
	 */
	private String abreviadoParametro, operacionFormula;
	private List<Integer> personasGenerar = new ArrayList<Integer>();
	/**
	 * Selects (process code, number of days) entries whose fingreso has the same month and year as
	 * the run date; vrolfecha is bound to fechar1, so both sides of the comparison come from
	 * dd-mm-yyyy text.
	 */
	private String queryDataProcess = "select tdatapro.pk.cprocesonomina, tdatapro.numerodias from com.torravio.hb.persistence.payroll.Tdataprocesspayroll tdatapro where "
		+ "tdatapro.pk.cpersona=:cpersona and tdatapro.pk.cpersona_compania=:company and tdatapro.pk.ccodigonomina=:ccodigonomina and tdatapro.pk.fhasta=:fhasta "
		+ "and to_char(tdatapro.pk.fingreso,'MM') = to_char(to_date(:vrolfecha,'dd-mm-yyyy'),'MM') and to_char(tdatapro.pk.fingreso,'YYYY') = to_char(to_date(:vrolfecha,'dd-mm-yyyy'),'YYYY') ";
	/**
	 * Lists the formula codes linked to one process.
	 */
	private String queryProcessFormula = "select tproform.pk.cprocesonomina, tproform.pk.cnominaformula from com.torravio.hb.persistence.payroll.Tformulaprocesspayroll tproform where tproform.pk.cprocesonomina=:cprocesonomina and tproform.pk.fhasta=:fhasta";   
	/**
	 * Returns a formula's operation, expression and target parameter code, read as columns 1, 2
	 * and 3 in getValorProceso.
	 */
	private String queryFormulaString = "select tforpay.pk.cnominaformula, tforpay.operacion, tforpay.formula, tforpay.ccodigoparametro from com.torravio.hb.persistence.payroll.Tformulapayroll tforpay where tforpay.pk.cnominaformula=:cnominaformula and tforpay.pk.fhasta=:fhasta";    
	/**
	 * Returns the process's day column name and the restadiastrabajados flag, read as columns 1
	 * and 2 in setProcess.
	 */
	private String queryNombreDiasProcess = "select tprocess.pk.cprocesonomina, tprocess.nombredias, tprocess.restadiastrabajados from com.torravio.hb.persistence.payroll.Tprocesspayroll tprocess where tprocess.pk.cprocesonomina=:cprocesonomina and tprocess.pk.fhasta=:fhasta";
	/**
	 * Reset for each formula, so they hold only the variable names loaded for the current formula.
	 */
	private List<String> parametrosProcesarFormula = new ArrayList<String>();
	private List<String> datosFichaProcesarFormula = new ArrayList<String>();	
		
	/**
	 * Runs generateProcess and logs the elapsed time in whole seconds, measured with database
	 * timestamps; 12,500 ms of Long division by 1000 logs 12.
	 */
	public Detail executeNormal(Detail pDetail) throws Exception {
		
		Long inicio=ApplicationDates.getDBTimestamp().getTime();		
		generateProcess(pDetail);	
		TorravioLogger.getLogger().info("RETURN FROM GENERATEPROCESS (6TO)");
		
		Long timeseconds = (ApplicationDates.getDBTimestamp().getTime() - inicio ) / 1000;
		TorravioLogger.getLogger().info("Tiempo en ejecucion GENERATEPROCESS :" + timeseconds + " seg");
		
		return pDetail;
	}
	
	/**
	 * Nothing is undone on reverse; the Detail comes back unchanged.
	 */
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}
	
	/**
	 * Creates the instance lazily under the class lock, so concurrent first calls share one
	 * object.
	 */
	public static GenerateProcess getInstance() throws Exception {
		synchronized (GenerateProcess.class) {
			if (instance == null) {
				instance = new GenerateProcess();
			}
		}
		return instance;
	}
	
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void generateProcess(Detail pDetail) throws Exception {
		fechaRol = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL1").getValue(),Timestamp.class);
		SimpleDateFormat simDate = new SimpleDateFormat("dd-MM-yyyy");
		fechar1 = simDate.format(fechaRol);
		// Writes the formatted run date back into the Detail under OOOOOO, which executeNormal
		// then returns.
		pDetail.findFieldByNameCreate("OOOOOO").setValue(fechar1);
		ccodigonomina = BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class);
		// The code is concatenated into the table name TROL<code> in SQL, so only letters, digits,
		// _, $ and # pass; a null or any other value throws before any query runs. For example,
		// code 01 gives TROL01.
		if (ccodigonomina == null || !ccodigonomina.matches("[A-Za-z0-9_$#]+")) {
			throw new IllegalArgumentException("CCODIGONOMINA invalido: " + ccodigonomina);
		}
		Integer cpersonaDesde = BeanManager.convertObject(pDetail.findFieldByName("CPERSONADESDE").getValue(), Integer.class);
		Integer cpersonaHasta = BeanManager.convertObject(pDetail.findFieldByName("CPERSONAHASTA").getValue(), Integer.class);
		company = pDetail.getCompany();
		
		trol = "TROL" + ccodigonomina;
		personasGenerar = PayrollHelper.getInstance().obtainCommonProcessPerson(
				company,
				cpersonaDesde,
				cpersonaHasta,
				trol,
				fechaRol
				);
		
		// People are handled in list order; an exception for one person stops those after it.
		for(int i=0; i<personasGenerar.size(); i++){
			setProcess(personasGenerar.get(i).intValue());
		}
	}
	
	
	/**
	 * Handles one person: for each process entry, runs the process's formulas first, then adds the
	 * day count to the process's day column.
	 */
	private void setProcess(Integer cpersona) throws Exception {
		
		Double cantidad = 0.0;
		
		UtilHB queryProcess = new UtilHB(queryDataProcess);
		queryProcess.setInteger(cpersonaString, cpersona);
		queryProcess.setInteger(companyString, company);
		queryProcess.setString(ccodigoNominaString, ccodigonomina);
		queryProcess.setString("vrolfecha", fechar1);
		queryProcess.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		// Every lookup in this class also filters fhasta on
		// ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP.
		ScrollableResults scrollProcess = queryProcess.getScroll();
		
		if (scrollProcess != null) {
			while (scrollProcess.next()) {
				/*
				 *  1- detectar el proceso y la cantidad
				 */
				cantidad = Double.valueOf(scrollProcess.get(1).toString());
				// The returned value is ignored; getValorProceso writes its results to the TROL
				// row itself.
				getValorProceso(scrollProcess.get(0).toString(), cpersona, cantidad);
				
				UtilHB queryNumDias = new UtilHB(queryNombreDiasProcess);
				queryNumDias.setString("cprocesonomina", scrollProcess.get(0).toString());
				queryNumDias.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				ScrollableResults scrollNumDias = queryNumDias.getScroll();
				if (scrollNumDias != null) {
					while (scrollNumDias.next()) {
						
						/*
						 *  sumar la cantidad de dias al campo de dias del proceso en la tabla del rol
						 */
						
						String updateProcessString ="UPDATE TROL" + ccodigonomina + " SET " + scrollNumDias.get(1).toString()+"="+ scrollNumDias.get(1).toString() +"+" +":valor WHERE CPERSONA_COMPANIA=:company"
								+ " AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";
						// The day column name from nombredias is concatenated in, so SET col = col
						// + :valor adds the days; a column holding 2 with cantidad 3 becomes 5.
						SQLQuery updateProcess = Helper.createSQLQuery(updateProcessString);
						updateProcess.setDouble("valor", cantidad);
						updateProcess.setInteger(companyString, company);
						updateProcess.setString(ccodigoNominaString, ccodigonomina);
						updateProcess.setTimestamp("fechaRol", fechaRol);
						updateProcess.setInteger(cpersonaString, cpersona);
						updateProcess.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
						updateProcess.executeUpdate();
						
						// When restadiastrabajados is "1", the same day count is taken off
						// DIASTRABAJADOS. For example, 30 days read from the person's row of
						// TROL<code> minus 3 gives 27, written back to that row.
						if (scrollNumDias.get(2).toString().equals("1")){
						
						// Si disminuye los dias, resta la cantidad de los dias trabajados leidos de la TROL del rol
							String queryDiasTrabString = "SELECT DIASTRABAJADOS FROM TROL" + ccodigonomina + " WHERE CPERSONA_COMPANIA=:company"
									+ " AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";
							SQLQuery queryDiasTrab = Helper.createSQLQuery(queryDiasTrabString);
							queryDiasTrab.setInteger(companyString, company);
							queryDiasTrab.setString(ccodigoNominaString, ccodigonomina);
							queryDiasTrab.setTimestamp("fechaRol", fechaRol);
							queryDiasTrab.setInteger(cpersonaString, cpersona);
							queryDiasTrab.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
							// Reads DIASTRABAJADOS from each matching row, normally the single row
							// of this person for the run date.
							ScrollableResults scrollDiasTrab = queryDiasTrab.scroll();
							if (scrollDiasTrab != null) {
								while (scrollDiasTrab.next()) {
									
									Double diasTrabajado = Double.valueOf(scrollDiasTrab.get(0).toString());
									// The subtraction is done in Java and the result written with
									// a plain SET, not an in-SQL decrement.
									diasTrabajado = diasTrabajado - cantidad;
									String updateDiasTrabString ="UPDATE TROL" + ccodigonomina + " SET DIASTRABAJADOS=" 
											+":valor WHERE CPERSONA_COMPANIA=:company"
											+ " AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";
									SQLQuery updateDiasTrab = Helper.createSQLQuery(updateDiasTrabString);
									updateDiasTrab.setDouble("valor", diasTrabajado);
									updateDiasTrab.setInteger(companyString, company);
									updateDiasTrab.setString(ccodigoNominaString, ccodigonomina);
									updateDiasTrab.setTimestamp("fechaRol", fechaRol);
									updateDiasTrab.setInteger(cpersonaString, cpersona);
									updateDiasTrab.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
									updateDiasTrab.executeUpdate();					
								}
							}
							scrollDiasTrab.close();
						}
						
						
					}
				}
				scrollNumDias.close();
			}
		}
		scrollProcess.close();
	
	}
	
	
	
	/**
	 * Builds a fresh variable map for each formula of the process: zdia_tot holds the day count,
	 * PARAMETRO<code> holds the person's fixed value from TNOMINADATOSFIJOS, and DATO<code> holds
	 * a value read from the table and column named in TNOMINADATOSFICHA. Each result is rounded to
	 * two decimals and combined into its target column. It returns the last formula's value, or
	 * 0.0 when the process has no formulas.
	 */
	private Double getValorProceso(String cprocesonomina, Integer cpersona, Double cantidad) throws Exception {
	
		Double valor = 0.0;
		
		UtilHB query = new UtilHB(queryProcessFormula);
		query.setString("cprocesonomina", cprocesonomina);
		query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = query.getScroll();
		if (scroll != null) {
		  while (scroll.next()) {
			
			UtilHB queryFormula = new UtilHB(queryFormulaString);
			queryFormula.setString("cnominaformula", scroll.get(1).toString());
			queryFormula.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			ScrollableResults scrollFormula = queryFormula.getScroll();
			if (scrollFormula != null) {
			  while (scrollFormula.next()){
				// A new map per formula keeps one formula's variables out of the next.
				Map<String, Object> vars = new HashMap<String, Object>();
				
				vars.put(ZDIATOT, cantidad);
				
				parametrosProcesarFormula= new ArrayList<String>();
				datosFichaProcesarFormula = new ArrayList<String>();
				
				String queryParametros = "SELECT CCODIGOPARAMETRO FROM TNOMINAFORMULAPARAMETRO WHERE CNOMINAFORMULA=:cnominaformula AND FHASTA=:fhasta";
				String queryDatosFicha = "SELECT CDATOFICHA FROM TNOMINAFORMULADATOSFICHA WHERE CNOMINAFORMULA=:cnominaformula AND FHASTA=:fhasta ";
				
				SQLQuery queryG07Param = Helper.createSQLQuery(queryParametros);
				queryG07Param.setString("cnominaformula", scrollFormula.get(0).toString());
				queryG07Param.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				ScrollableResults scrollG07VarsPara = queryG07Param.scroll();
				// Keys are built from the parameter code; code 5 gives PARAMETRO5. If several
				// fixed values match, the last one read wins in the map while the name is added to
				// the list once per row.
				String para = "PARAMETRO";
				Double valorPara = 0.0;
				if (scrollG07VarsPara != null) 
				{
					while (scrollG07VarsPara.next()) 
					{
						para = "PARAMETRO" + scrollG07VarsPara.get(0).toString();
						
						String queryParametrosValor = "SELECT VALOR FROM TNOMINADATOSFIJOS WHERE CPERSONA=:cpersona AND CCODIGOPARAMETRO=:ccodigoparametro AND FHASTA=:fhasta";
						SQLQuery queryPara = Helper.createSQLQuery(queryParametrosValor);
						queryPara.setInteger(cpersonaString, cpersona);
						queryPara.setString("ccodigoparametro", scrollG07VarsPara.get(0).toString());
						queryPara.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
						ScrollableResults scrollPara = queryPara.scroll();
						if (scrollPara != null) 
						{
							while (scrollPara.next()) 
							{
								// The value goes through toString and Double.valueOf, so
								// non-numeric text throws NumberFormatException.
								valorPara = Double.valueOf( scrollPara.get(0).toString());
								vars.put(para, valorPara);
								parametrosProcesarFormula.add(para);
							}
						}
						scrollPara.close();
					}
				}
				scrollG07VarsPara.close();
				SQLQuery queryG07Vars = Helper.createSQLQuery(queryDatosFicha);
				queryG07Vars.setString("cnominaformula", scrollFormula.get(0).toString());
				queryG07Vars.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				ScrollableResults scrollG07Vars = queryG07Vars.scroll();
				String dato = "DATO";
				Double valorDato = 0.0;
				if (scrollG07Vars != null)
				{
					while (scrollG07Vars.next()) // datos de ficha usados por la formula
					{
						dato = "DATO" + scrollG07Vars.get(0).toString();
						String queryDataFicha = "SELECT CDATOFICHA, TABLA, CAMPO FROM TNOMINADATOSFICHA WHERE CDATOFICHA=:cdatoficha AND FHASTA=:fhasta";
						SQLQuery queryData = Helper.createSQLQuery(queryDataFicha);
						queryData.setString("cdatoficha", scrollG07Vars.get(0).toString());
						queryData.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
						ScrollableResults scrollData = queryData.scroll();
						if (scrollData != null) 
						{
							while (scrollData.next()) 
							{
								// Table and column names from TNOMINADATOSFICHA are concatenated
								// into the SQL; only the person is bound, and no fhasta filter
								// applies to that table.
								String queryVistaS = "SELECT " + scrollData.get(2).toString() + " FROM " + scrollData.get(1).toString() + " WHERE CPERSONA=:cpersona";
								SQLQuery queryVista = Helper.createSQLQuery(queryVistaS);
								queryVista.setInteger(cpersonaString, cpersona);
								ScrollableResults scrollVista = queryVista.scroll();
								if (scrollVista != null) 
								{
									while (scrollVista.next()) 
									{
										// If the person has several rows in that table, the last
										// value read is the one the formula sees.
										valorDato = Double.valueOf(scrollVista.get(0).toString());
										vars.put(dato, valorDato);
										datosFichaProcesarFormula.add(dato);
										
									}
								}
								scrollVista.close();
							}
						}
						scrollData.close();
					}
				}
				scrollG07Vars.close();
				
				// Column 2 is the formula text; it is evaluated with the map built above.
				valor = aplicarFormula(scrollFormula.get(2).toString(), vars);
			
				// Column 3 is the target parameter code, turned into the abbreviation used as the
				// column name.
				abreviadoParametro = returnAbreviadoParametro(scrollFormula.get(3).toString());

				
				operacionFormula = scrollFormula.get(1).toString();
				
				// With abbreviation COL and operation +, this becomes SET COL=COL+:valor, so the
				// result is combined with what the column already holds.
				String updateParametroString ="UPDATE TROL" + ccodigonomina + " SET " + abreviadoParametro +"="+ abreviadoParametro + operacionFormula +":valor WHERE CPERSONA_COMPANIA=:company"
				+ " AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";
				
				SQLQuery updateParametro = Helper.createSQLQuery(updateParametroString);
				// BigDecimal.ROUND_HALF_UP is applied to the exact binary value of the
				// double. 0.125 becomes 0.13, but 2.675 becomes 2.67 because its double is
				// slightly below 2.675.
				updateParametro.setDouble("valor", round(valor, 2, BigDecimal.ROUND_HALF_UP));
				updateParametro.setInteger(companyString, company);
				updateParametro.setString(ccodigoNominaString, ccodigonomina);
				updateParametro.setTimestamp("fechaRol", fechaRol);
				updateParametro.setInteger(cpersonaString, cpersona);
				updateParametro.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				updateParametro.executeUpdate();
			  }
			}
			scrollFormula.close();
		  }
		}
		scroll.close();
		
		return valor;
	}	
	
	/**
	 * The formula is evaluated as a BigDecimal and converted to double, so any precision beyond a
	 * double is lost before rounding.
	 */
	private Double aplicarFormula(String formula, Map<String, Object> vars) throws Exception {
		return PayrollEvalFormula.getInstance().evalFormulaBigDecimal(formula, vars).doubleValue();
	}	
	
	/**
	 * Returns the abbreviation of the last matching parameter row, or the empty string when no row
	 * matches.
	 */
	private String returnAbreviadoParametro(String ccodigoparametro) {
		String abreviado = "";
		
		String queryString = "SELECT tnp.abreviado FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnp WHERE tnp.pk.ccodigoparametro=:ccodigoparametro and tnp.pk.fhasta=:fhasta";
		UtilHB query = new UtilHB(queryString);
		query.setString("ccodigoparametro", ccodigoparametro);
		query.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = query.getScroll();
		if (scroll != null) {
		  while (scroll.next()) {
			 abreviado = scroll.get(0).toString();
		  }
		}
		scroll.close();		
		return abreviado;
	}
		
	
	/**
	 * Precision is the number of decimal places kept: round(3.14159, 2, ROUND_HALF_UP) gives 3.14,
	 * and a negative precision rounds left of the point, so round(1234, -2, ROUND_HALF_UP) gives
	 * 1200.0. NaN or infinite input throws NumberFormatException from the BigDecimal constructor.
	 */
	public static double round(double unrounded, int precision, int roundingMode) {
		BigDecimal bd = new BigDecimal(unrounded);
		BigDecimal rounded = bd.setScale(precision, roundingMode);
		return rounded.doubleValue();
	}	
	
}
