/*
 * Calculates and stores an XIV amount for each selected employee of the payroll run, only for
 * payroll codes 4S and 4C. executeNormal calls generatePayrollXIV, which loads the roll date,
 * payroll code and company parameters into instance fields and builds the period's start and end
 * date strings. It then calls calcularXIV for each person with their hire date. calcularXIV sums
 * the days worked, prorates the minimum-wage parameter, and instertXIV writes the result into the
 * TROL table for that payroll code. All run state lives in fields of a shared singleton, so
 * executeNormal is synchronized.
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

/**
 *
 * Esta funcion se encarga de realizar el calculo del decimo cuarto (XIV) de las personas involucradas
 * en el rol indicado
 *
 */
public class GeneratePayrollXIV extends MaintenanceCommand {

	/**
	 * Single shared instance; the fields below hold one run's state.
	 */
	private static GeneratePayrollXIV instance = null;
	
	/**
	 * Run state set by generatePayrollXIV and read by calcularXIV and instertXIV; it only stays
	 * consistent because executeNormal lets one run at a time use the singleton.
	 */
	private Timestamp fechaRol;
	private String ccodigonomina;
	private Integer nominabase = null;
	private Integer company = null;
	private Integer salariominimovital = null;
	private String codigoD4 = null;
	/**
	 * Period bounds as DD/MM/YYYY text, the format the SQL's TO_DATE calls parse.
	 */
	private String fechaDesdeString = "";
	private String fechaHastaString = "";
	/**
	 * Bind-parameter names reused across the queries.
	 */
	private String fhastaString = "fhasta";
	private String companyString = "company";
	private String cpersonaString = "cpersona";
	private String ccodigoNominaString = "ccodigonomina";
	private List<Integer> personasGenerar = new ArrayList<Integer>();
	
	
	/**
	 * Target table name; generatePayrollXIV replaces it with "TROL" plus the payroll code before
	 * use.
	 */
	private String trol = "TROL";
	private String queryPeriodosString = "SELECT MESDESDE,MESHASTA FROM TNOMINAPERIODOS WHERE CCODIGONOMINA=:ccodigonomina AND FHASTA=:fhasta";
	/**
	 * Sums the days worked on rolls from the hire date, when it falls inside the period, or else
	 * from the period start, up to the period end, for current records of one person and roll
	 * code.
	 */
	private String querySumXIVString = "SELECT SUM(DIASTRABAJADOS) FROM TNOMINAHISTORICO WHERE FECHAROL BETWEEN case when (TO_DATE(:fechaingreso,'DD/MM/YYYY') between TO_DATE(:fechadesde,'DD/MM/YYYY') and TO_DATE(:fechahasta,'DD/MM/YYYY') )then TO_DATE(:fechaingreso,'DD/MM/YYYY') else TO_DATE(:fechadesde,'DD/MM/YYYY') end AND TO_DATE(:fechahasta,'DD/MM/YYYY') AND CPERSONA =:cpersona AND FHASTA=:fhasta and ccodigorol=:vcodrol";
	/**
	 * Hire date of a current employee of the company with identification type CED or PAS who
	 * either has no exit date and was hired by the roll month, or left after the roll month.
	 */
	private static final String queryFingreso = "SELECT TN.fingresotrabajo FROM com.torravio.hb.persistence.person.Tperson TP,  com.torravio.hb.persistence.person.natural.Tworknatural TN WHERE TN.cpersona_empleadora =:company  AND TP.pk.cpersona=TN.pk.cpersona AND TP.pk.fhasta=TN.pk.fhasta AND TP.ctipoidentificacion IN('CED','PAS') AND TP.pk.fhasta=:fhasta AND ((TN.fsalida is null and to_char(TN.fingresotrabajo,'yyyymm') <= to_char(:vfecharol,'yyyymm'))  or (to_char(TN.fsalida,'yyyymm') > to_char(:vfecharol,'yyyymm')) ) AND TN.pk.cpersona=:vperson";

	public synchronized Detail executeNormal(Detail pDetail) throws Exception {
		// Elapsed time comes from database timestamps, and integer division truncates it, so 2500
		// ms logs 2 seg.
		Long inicio = ApplicationDates.getDBTimestamp().getTime();
		generatePayrollXIV(pDetail);
		TorravioLogger.getLogger().info("RETURN FROM GENERATEPAYROLLXIV (8VO)");
		Long timeseconds = (ApplicationDates.getDBTimestamp().getTime() - inicio) / 1000;
		TorravioLogger.getLogger().info("Tiempo en ejecucion GENERATEPAYROLLXIV :" + timeseconds + " seg");
		return pDetail;
	}

	/**
	 * Reversal does nothing and returns the detail unchanged.
	 */
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	public static GeneratePayrollXIV getInstance() throws Exception {
		// The class lock makes concurrent first callers share one instance.
		synchronized (GeneratePayrollXIV.class) {
			if(instance == null) {
				instance = new GeneratePayrollXIV();
			}
		}
		return instance;
	}
	
	/**
	 * Funcion encargada de las validaciones previas al calculo XIV
	 * 
	 * @param pDetail
	 * @throws Exception
	 */
	private void generatePayrollXIV(Detail pDetail) throws Exception {
		this.fechaRol = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL").getValue(), Timestamp.class);
		this.ccodigonomina = BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class);
		this.company = pDetail.getCompany();
		this.codigoD4 = ParameterHelper.getInstance().obtainParameterText("NOMINADECXIV", pDetail.getCompany());
		this.nominabase = ParameterHelper.getInstance().obtainParameterNumber("NOMINABASE", pDetail.getCompany());
		this.salariominimovital = ParameterHelper.getInstance().obtainParameterNumber("NOMINASUELDOMINIMO", pDetail.getCompany());
		
		SimpleDateFormat anoFormat = new SimpleDateFormat("yyyy");
		String anoString = anoFormat.format(this.fechaRol);
		Integer anoInt = Integer.parseInt(anoString);
		
		// Any other payroll code skips the calculation, so nothing is updated.
		if(("4S".equals(this.ccodigonomina)) || ("4C".equals(this.ccodigonomina))) {
			// Obtenemos el rango de personas para iterar
			Integer cpersonaDesde = BeanManager.convertObject(pDetail.findFieldByName("CPERSONADESDE").getValue(), Integer.class);
			Integer cpersonaHasta = BeanManager.convertObject(pDetail.findFieldByName("CPERSONAHASTA").getValue(), Integer.class);
			
			this.trol = "TROL" + this.ccodigonomina;
			
			this.personasGenerar = PayrollHelper.getInstance().obtainCommonProcessPerson(pDetail.getCompany(), cpersonaDesde, cpersonaHasta, this.trol, this.fechaRol);
			
			SQLQuery queryPeriodos = Helper.createSQLQuery(this.queryPeriodosString);
			queryPeriodos.setString(this.ccodigoNominaString, this.ccodigonomina);
			queryPeriodos.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			ScrollableResults scrollPeriodo = queryPeriodos.scroll();
			// The period strings start empty on each run.
			this.fechaDesdeString = "";
			this.fechaHastaString = "";
			if(scrollPeriodo != null) {
				try {
					while(scrollPeriodo.next()) {
						// Months below 10 get a leading zero, so month 3 appends "01/03/".
						if(Integer.parseInt(scrollPeriodo.get(0).toString()) < 10) {
							this.fechaDesdeString = this.fechaDesdeString + "01/0"+scrollPeriodo.get(0).toString()+"/";
						} else {
							this.fechaDesdeString = this.fechaDesdeString + "01/"+scrollPeriodo.get(0).toString()+"/";
						}
						if(Integer.parseInt(scrollPeriodo.get(1).toString()) < 10) {
							// The end day uses the roll year, before it is decremented, for the
							// February leap check.
							this.fechaHastaString = this.fechaHastaString + getDayFromMonth(Integer.parseInt(scrollPeriodo.get(1).toString()), anoInt) + "/0"+scrollPeriodo.get(1).toString()+"/";
						} else {
							this.fechaHastaString = this.fechaHastaString + getDayFromMonth(Integer.parseInt(scrollPeriodo.get(1).toString()), anoInt) +"/"+scrollPeriodo.get(1).toString()+"/";
						}
					}
				} finally {
					scrollPeriodo.close();
				}
			}
			// The end date takes the roll year and the start date the previous year; with months 3
			// and 2 and a 2024 roll this gives 01/03/2023 to 29/02/2024.
			this.fechaHastaString = this.fechaHastaString + anoString;
			anoInt = anoInt - 1;
			this.fechaDesdeString = this.fechaDesdeString + anoInt.toString();
		
			// CALCULO DE XIV
			for(int i=0;i<this.personasGenerar.size();i++) {
				Date fec = null;
				UtilHB utilHb = new UtilHB(queryFingreso);
				utilHb.setInteger("vperson", personasGenerar.get(i));
				utilHb.setTimestamp("vfecharol", fechaRol);
				utilHb.setInteger("company", company);
				utilHb.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				// If several rows match, the last date is kept; with none, fec stays null.
				List<Date> listaFechas = (List<Date>) utilHb.getList();
				for (Date e : listaFechas) {
					fec = e;
				}
				
				calcularXIV(personasGenerar.get(i),fec);
			}
		}
	}
	
	/**
	 * Funcion encargada de obtener el ultimo dia del mes indicado
	 * 
	 * @param month
	 * @param ano
	 */
	private String getDayFromMonth(Integer month, Integer ano) {
		switch (month) {
		case 1:
			return "31";
		case 2:
			// Leap years are those divisible by 400, or by 4 but not 100: 2000 and 2024 return 29,
			// and 1900 returns 28.
			if(((ano % 100 == 0) && (ano % 400 == 0)) || ((ano % 100 != 0) && (ano % 4 == 0))) {
				return "29";
			} else {
				return "28";
			}
		case 3:
			return "31";
		case 4:
			return "30";
		case 5:
			return "31";
		case 6:
			return "30";
		case 7:
			return "31";
		case 8:
			return "31";
		case 9:
			return "30";
		case 10:
			return "31";
		case 11:
			return "30";
		case 12:
			return "31";
		default:
			// Only months 1 to 12 are accepted; anything else throws.
			throw new IllegalArgumentException("El mes debe estar entre 0 y 11");
		}
	}

	/**
	 * Funcion encargada del calculo XIV
	 * 
	 * @param cpersona
	 * @param fec
	 * @throws Exception
	 */
	private void calcularXIV(Integer cpersona, Date fec) throws Exception {
		// Starts at 0.0, so the catch path writes 0.0 if the failure happens before a value is
		// computed.
		Double valorXIV = 0.0;
		
		SQLQuery querySumXIV = Helper.createSQLQuery(this.querySumXIVString);
		querySumXIV.setString("fechadesde", this.fechaDesdeString);
		querySumXIV.setString("fechahasta", this.fechaHastaString);
		// Without a hire date the sum starts at the period start.
		querySumXIV.setString("fechaingreso", fec == null ? null : new SimpleDateFormat("dd-MM-yyyy").format(fec));
		querySumXIV.setInteger(this.cpersonaString,cpersona);
		querySumXIV.setString("vcodrol", ParameterHelper.getInstance().obtainParameterText("NOMINAPAGAMENSU", this.company));
		querySumXIV.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		
		ScrollableResults scrollXIV = querySumXIV.scroll();
		if(scrollXIV != null) {
			try {
				while(scrollXIV.next()) {
					// Nothing is written for this person when the parameter's column cannot be
					// selected from the TROL table.
					if(parameterIsInTable(this.codigoD4)) {
						try {
							// Days above the base cap the amount. With base 360 and minimum 460,
							// 400 days store 460.00 with 360 days.
							if(Double.valueOf(scrollXIV.get(0).toString()) > this.nominabase) {
								valorXIV = round((this.salariominimovital * 1) , 2, BigDecimal.ROUND_HALF_UP);
								instertXIV(cpersona, valorXIV, this.nominabase);
							} else {
								// Prorated as days × minimum ÷ base: 180 days with base 360 and
								// minimum 460 give 230.00 and store 180 days.
								valorXIV = round(((Double.valueOf(scrollXIV.get(0).toString()) * this.salariominimovital) / this.nominabase), 2, BigDecimal.ROUND_HALF_UP);
								instertXIV(cpersona, valorXIV, Integer.parseInt(scrollXIV.get(0).toString()));
							}
						} catch (Exception e) {
							// A null sum or an unparseable day count lands here and writes the
							// current valorXIV with 0 days.
							instertXIV(cpersona, valorXIV, 0);
						}
					}
				}
			} finally {
				scrollXIV.close();
			}
		}
	}
	
	/**
	 * Funcion para insertar el resultado del calculo
	 * 
	 * @param cpersona
	 * @param xiv
	 * @throws Exception
	 */
	private void instertXIV(Integer cpersona, Double xiv, Integer diastrabajados) throws Exception {
		// The table name and the updated column are built from the payroll code and the
		// parameter's abbreviation; the values are bound.
		String updateIngreso = "UPDATE TROL" + this.ccodigonomina + " SET " + returnAbreviadoParametro(this.codigoD4) + "=:valor, DIASTRABAJADOS=:diastrabajados" + " WHERE CPERSONA_COMPANIA=:company"
				+ " AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";

		SQLQuery queryUpdateIngresos = Helper.createSQLQuery(updateIngreso);
 		queryUpdateIngresos.setDouble("valor",xiv);
 		queryUpdateIngresos.setInteger("diastrabajados",diastrabajados);
 		queryUpdateIngresos.setInteger(this.companyString,company);
 		queryUpdateIngresos.setString(this.ccodigoNominaString, ccodigonomina);
 		queryUpdateIngresos.setTimestamp("fechaRol", fechaRol);
 		queryUpdateIngresos.setInteger(this.cpersonaString,cpersona);
 		queryUpdateIngresos.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		queryUpdateIngresos.executeUpdate();
	}
	
	/**
	 * Funcion para redondear un valor decimal
	 * 
	 */
	public static double round(double unrounded, int precision, int roundingMode) throws Exception {
		// The BigDecimal holds the exact binary value of the double, so rounding acts on that
		// value, not on its decimal text.
		BigDecimal bd = new BigDecimal(unrounded);
		BigDecimal rounded = bd.setScale(precision, roundingMode);
		return rounded.doubleValue();
	}
	
	/**
	 * Funcion para verificar si el parametro existe en la table
	 * 
	 */
	private Boolean parameterIsInTable(String parameter) throws Exception {
		Boolean itIs = false;
		try {
			// Works as a probe: it is true only if selecting the abbreviated column from the TROL
			// table runs without an exception.
			String queryString = "SELECT " + returnAbreviadoParametro(parameter) + " FROM TROL" + this.ccodigonomina;
			SQLQuery query = Helper.createSQLQuery(queryString);
			query.executeUpdate();
			itIs = true;
		} catch (Exception e) {
			itIs = false;
		}
		return itIs;
	}

	/**
	 * Funcion para obtener el abreviado del ccodigoparametro
	 * 
	 * 
	 */
	private String returnAbreviadoParametro(String ccodigoparametro) throws Exception {
		// Returns the last matching row's abbreviation, or an empty string when no current
		// parameter row exists.
		String abreviado = "";
		String queryString = "SELECT tnp.abreviado FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnp WHERE tnp.pk.ccodigoparametro=:ccodigoparametro and tnp.pk.fhasta=:fhasta";
		UtilHB query = new UtilHB(queryString);
		query.setString("ccodigoparametro", ccodigoparametro);
		query.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = query.getScroll();
		if (scroll != null) {
			try {
				while (scroll.next()) {
					abreviado = scroll.get(0).toString();
				}
			} finally {
				scroll.close();
			}
		}
		return abreviado;
	}
}
