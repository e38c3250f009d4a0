/*
 * Computes, only for payroll code D3, a per-person summed value and day count from history and
 * writes them into that payroll's TROL table. Per-company parameters are read first. Period bounds
 * are then built as date strings from TNOMINAPERIODOS, and the persons to process are fetched from
 * PayrollHelper over a person range. For each person, the hire date is looked up, and calcularXIII
 * sums PROVISIONXIII and DIASTRABAJADOS in TNOMINAHISTORICO over the period. instertXIII then
 * updates the column named by the abbreviation of the NOMINADECXIII parameter. All run state lives
 * in instance fields of a lazily created singleton, and executeNormal is synchronized so only one
 * run at a time uses them on that instance.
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

public class GeneratePayrollXIII extends MaintenanceCommand {

	/**
	 * Created by getInstance. Because run state is held in instance fields, concurrent runs on it
	 * rely on the synchronized executeNormal.
	 */
	private static GeneratePayrollXIII instance = null;
	
	private Timestamp fechaRol;
	
	private String ccodigonomina;
	
	/**
	 * Upper bound for the day count written per person, read from NOMINABASE.
	 */
	private Integer nominabase;
	
	private Integer company;
	
	/**
	 * Parameter code from NOMINADECXIII. Its abbreviation names the TROL column that receives the
	 * summed value.
	 */
	private String codigoD3;
	
	/**
	 * Roll code from NOMINAPAGAMENSU, used to filter history rows by CCODIGOROL.
	 */
	private String codigoRols;
	
	/**
	 * Period bounds in DD/MM/YYYY, bound into querySumXIIIString for every person of a run.
	 */
	private String fechaDesdeString = "" ; 
	
	private String fechaHastaString = "" ; 
	
	private String fhastaString = "fhasta";
	
	private String companyString = "company";
	
	private String cpersonaString = "cpersona";
	
	private String ccodigoNominaString = "ccodigonomina";
	
	private List<Integer> personasGenerar = new ArrayList<Integer>();
	
	private String trol = "TROL";
	
	private String queryPeriodosString = "SELECT MESDESDE,MESHASTA FROM TNOMINAPERIODOS WHERE CCODIGONOMINA=:ccodigonomina AND FHASTA=:fhasta";
	
	/**
	 * The range starts at the hire date when that date falls inside the period, otherwise at the
	 * period start, and it always ends at the period end. Being aggregates, the query yields one
	 * row, with null sums when no history rows match.
	 */
	private String querySumXIIIString = "SELECT SUM (PROVISIONXIII), SUM(DIASTRABAJADOS) FROM TNOMINAHISTORICO WHERE FECHAROL BETWEEN "+
										"case when (TO_DATE(:fechaingreso,'DD/MM/YYYY') between TO_DATE(:fechadesde,'DD/MM/YYYY') and TO_DATE(:fechahasta,'DD/MM/YYYY') )"+ 
										"then TO_DATE(:fechaingreso,'DD/MM/YYYY') else TO_DATE(:fechadesde,'DD/MM/YYYY') end "+
										"AND TO_DATE(:fechahasta,'DD/MM/YYYY') AND CPERSONA =:cpersona AND FHASTA=:fhasta and ccodigorol=:vcodrol";
	
	/**
	 * Returns the hire date of a company employee with a CED or PAS identification. The employee
	 * must either have no exit date and a hire month no later than the roll month, or an exit
	 * month after the roll month; other persons give an empty list.
	 */
	private static final String queryFingreso = "SELECT TN.fingresotrabajo " +
			   									"FROM com.torravio.hb.persistence.person.Tperson TP, " +
			   									" com.torravio.hb.persistence.person.natural.Tworknatural TN " +
			   									"WHERE TN.cpersona_empleadora =:company  " +
			   									"AND TP.pk.cpersona=TN.pk.cpersona AND TP.pk.fhasta=TN.pk.fhasta " + 
			   									"AND TP.ctipoidentificacion IN('CED','PAS') AND TP.pk.fhasta=:fhasta " +
			   									"AND ((TN.fsalida is null and to_char(TN.fingresotrabajo,'yyyymm') <= to_char(:vfecharol,'yyyymm'))  "+ 
			   									"or (to_char(TN.fsalida,'yyyymm') > to_char(:vfecharol,'yyyymm')) ) " +
			   									"AND TN.pk.cpersona=:vperson";
	
	@Override
    public synchronized Detail executeNormal(Detail pDetail) throws Exception {
		// Elapsed time uses database timestamps, and the integer division truncates, so 2.9 s is
		// logged as 2.
		Long inicio = ApplicationDates.getDBTimestamp().getTime(); 
        this.generatePayrollXIII(pDetail);
        TorravioLogger.getLogger().info("RETURN FROM GENERATEPAYROLLXIII (7MO)");
        Long timeseconds = (ApplicationDates.getDBTimestamp().getTime() - inicio) / 1000;
        TorravioLogger.getLogger().info("Tiempo en ejecucion GENERATEPAYROLLXIII :" + timeseconds + " seg");
        return pDetail;
    }

    @Override
    public Detail executeReverse(Detail pDetail) throws Exception {
        return pDetail;
    }
	
	public static GeneratePayrollXIII getInstance() throws Exception {
		// Both the check and the creation happen under the class lock, so concurrent first callers
		// get the same instance.
		synchronized (GeneratePayrollXIII.class) {
			if (instance == null) {
				instance = new GeneratePayrollXIII();
			}
		}
		return instance;
	}
	
	private void generatePayrollXIII(Detail pDetail) throws Exception{
		this.fechaRol = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL").getValue(), Timestamp.class);
		this.ccodigonomina = BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class);
		this.company = pDetail.getCompany();
		// These parameters are read for every payroll code, though only the D3 branch uses them.
		this.codigoRols = ParameterHelper.getInstance().obtainParameterText("NOMINAPAGAMENSU",pDetail.getCompany());
		this.codigoD3 = ParameterHelper.getInstance().obtainParameterText("NOMINADECXIII",pDetail.getCompany());
		this.nominabase = ParameterHelper.getInstance().obtainParameterNumber("NOMINABASE",pDetail.getCompany());
		
		SimpleDateFormat anoFormat = new SimpleDateFormat("yyyy");
		String anoString = anoFormat.format(this.fechaRol);
		Integer anoInt = Integer.parseInt(anoString);
		
		if("D3".equals(this.ccodigonomina)){
			Integer cpersonaDesde = 
				BeanManager.convertObject(pDetail.findFieldByName("CPERSONADESDE").getValue(), Integer.class);
			Integer cpersonaHasta = BeanManager.convertObject(pDetail.findFieldByName("CPERSONAHASTA").getValue(), Integer.class);
			
			// Replaces the shared trol field with the table name, for example TROLD3, which is
			// passed to PayrollHelper.
			this.trol = "TROL" + this.ccodigonomina;
			
			this.personasGenerar =
				PayrollHelper.getInstance().obtainCommonProcessPerson(pDetail.getCompany(), cpersonaDesde, 
						cpersonaHasta, this.trol, this.fechaRol);
			
			// Builds both period bounds as DD/MM/YYYY. The start is the first day of MESDESDE in
			// the year before the roll. The end is the last day of MESHASTA in the roll year. For
			// example, months 12 and 11 with a 2024 roll give 01/12/2023 and 30/11/2024. Every row
			// returned appends to these strings, which start empty on each run.
			this.fechaDesdeString = "";
			this.fechaHastaString = "";
			SQLQuery queryPeriodos = Helper.createSQLQuery(this.queryPeriodosString);
			queryPeriodos.setString(this.ccodigoNominaString, this.ccodigonomina);
			queryPeriodos.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			ScrollableResults scrollPeriodo = queryPeriodos.scroll();
			
			if(scrollPeriodo != null){
				try{
					while(scrollPeriodo.next()){
						// Months below 10 get a leading zero so the string keeps the DD/MM/YYYY
						// form, for example month 3 gives 01/03/.
						if(Integer.parseInt(scrollPeriodo.get(0).toString()) < 10){
							this.fechaDesdeString += "01/0"+scrollPeriodo.get(0).toString()+"/";
						}else{
							this.fechaDesdeString += "01/"+scrollPeriodo.get(0).toString()+"/";
						}
						if(Integer.parseInt(scrollPeriodo.get(1).toString())<10){
							// The day comes from getDayFromMonth with the roll year, so a February
							// end is 28 or 29 depending on that year.
							this.fechaHastaString += getDayFromMonth(Integer.parseInt(scrollPeriodo.get(1).toString()), anoInt)+"/0"+
													 scrollPeriodo.get(1).toString()+"/";
						}else{
							this.fechaHastaString += getDayFromMonth(Integer.parseInt(scrollPeriodo.get(1).toString()), anoInt)+"/"+
								   				 scrollPeriodo.get(1).toString()+"/";
						}
					}
				}finally{
					scrollPeriodo.close();
				}
			}
			this.fechaHastaString += anoString;
			anoInt--;
			this.fechaDesdeString += anoInt.toString();
			
			for(int i=0;i<this.personasGenerar.size();i++){
				Date fec = null;
				UtilHB utilHb = new UtilHB(queryFingreso);
				utilHb.setInteger("vperson", personasGenerar.get(i));
				utilHb.setTimestamp("vfecharol",this.fechaRol);
				utilHb.setInteger("company", this.company);
				utilHb.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				List<Date> listaFechas = utilHb.getList();
				// When several rows match, the last hire date is kept. When none match, fec stays
				// null.
				for(Date e : listaFechas){
				    fec = e;
				}
				this.calcularXIII(personasGenerar.get(i),fec);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void calcularXIII(Integer cpersona,Date fec) throws Exception{
		SQLQuery querySumXIII = Helper.createSQLQuery(this.querySumXIIIString);
		querySumXIII.setString("fechadesde", this.fechaDesdeString);
		querySumXIII.setString("fechahasta", this.fechaHastaString);
		// Without a hire date the sum starts at the period start.
		querySumXIII.setString("fechaingreso", fec == null ? null : new SimpleDateFormat("dd-MM-yyyy").format(fec));
		querySumXIII.setString("vcodrol", this.codigoRols);
		querySumXIII.setInteger(this.cpersonaString, cpersona);
		querySumXIII.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scrollXIII = querySumXIII.scroll();
		if(scrollXIII != null){
			try{
				while(scrollXIII.next()){
					// The update runs only when the TROL table has a column for the D3 parameter;
					// otherwise the person is left unchanged.
					if(this.parameterIsInTable(this.codigoD3)){
						try{
							// Days above nominabase are capped: with nominabase 300, a sum of 365
							// writes 300, while a sum of 200 writes 200.
							if(Double.valueOf(scrollXIII.get(1).toString()) > this.nominabase){
								this.instertXIII(cpersona, Double.valueOf(scrollXIII.get(0).toString()), this.nominabase);
							}else{
								this.instertXIII(cpersona, Double.valueOf(scrollXIII.get(0).toString()),Integer.parseInt(scrollXIII.get(1).toString()));
							}
						}catch(Exception e){
							// A null sum makes toString throw, so a person with no history gets 0
							// and nominabase days. Any other parse or update failure in the block
							// also ends here.
							this.instertXIII(cpersona, 0D, this.nominabase);
						}
					}
				}
			}finally{
				scrollXIII.close();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void instertXIII(Integer cpersona, Double xiii, Integer diastrabajados) throws Exception{
		// The column name is resolved by a query on every call. The WHERE clause matches
		// CCODIGOROL against the payroll code, not the NOMINAPAGAMENSU roll code.
		String updateIngreso = "UPDATE TROL" + this.ccodigonomina + " SET " + returnAbreviadoParametro(this.codigoD3) + "=:valor, DIASTRABAJADOS=:diastrabajados " + 
					"WHERE CPERSONA_COMPANIA=:company" + " AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta";
		
		SQLQuery queryUpdateIngresos = Helper.createSQLQuery(updateIngreso);
		queryUpdateIngresos.setDouble("valor", xiii);
		queryUpdateIngresos.setInteger("diastrabajados", diastrabajados);
		queryUpdateIngresos.setInteger(this.companyString, this.company);
		queryUpdateIngresos.setString(this.ccodigoNominaString,this.ccodigonomina);
		queryUpdateIngresos.setTimestamp("fechaRol", this.fechaRol);
		queryUpdateIngresos.setInteger(this.cpersonaString,cpersona);
		queryUpdateIngresos.setTimestamp(this.fhastaString,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		queryUpdateIngresos.executeUpdate();
	}
	
	/**
	 * new BigDecimal(double) keeps the exact binary value, so round(2.675, 2,
	 * BigDecimal.ROUND_HALF_UP) returns 2.67, because 2.675 is stored as slightly less.
	 */
	public static double round(double unrounded, int precision,
            int roundingMode) throws Exception
	{
	     BigDecimal bd = new BigDecimal(unrounded);
	     BigDecimal rounded = bd.setScale(precision, roundingMode);
	     return rounded.doubleValue();
	}
	
	private Boolean parameterIsInTable(String parameter) throws Exception{
		Boolean itIs = false;
		try{
			// Probes for the column by running this SELECT. Any exception, such as an unknown
			// column or a missing table, yields false.
			String queryString = "SELECT "+returnAbreviadoParametro(parameter)+" FROM TROL"+this.ccodigonomina;
			SQLQuery query = Helper.createSQLQuery(queryString);
			query.executeUpdate();
			itIs = true;
		}catch(Exception e){
			itIs = false;
		}
		return itIs;
	}
	
	private String getDayFromMonth(Integer month,Integer ano) {
	    switch (month) {
	        case 1:
	        case 3:
	        case 5:
	        case 7:
	        case 8:
	        case 10:
	        case 12:
	            return "31";
	        case 4:
	        case 6:
	        case 9:
	        case 11:
	            return "30";
	        case 2:
	            // Gregorian leap rule: 2000 and 2024 give 29, while 1900 and 2023 give 28.
	            if (((ano % 100 == 0) && (ano % 400 == 0)) || ((ano % 100 != 0) && (ano % 4 == 0))) {
	                return "29";
	            }
	            return "28";
	    }
	    // Any month outside 1 to 12 reaches this throw.
	    throw new IllegalArgumentException("El mes debe estar entre 0 y 11");
	}
	
	private String returnAbreviadoParametro(String ccodigoparametro)throws Exception{
		String abreviado = "";
		String queryString = "SELECT tnp.abreviado " +
				 "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnp " +
				 "WHERE tnp.pk.ccodigoparametro=:ccodigoparametro and tnp.pk.fhasta=:fhasta";
		UtilHB query = new UtilHB(queryString);
		query.setString("ccodigoparametro", ccodigoparametro);
		query.setTimestamp(this.fhastaString,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scroll = query.getScroll();
		if(scroll != null){
			try{
				while(scroll.next()){
					// If several rows match, the abbreviation of the last one is kept.
					abreviado = scroll.get(0).toString();
				}
			}finally{
				scroll.close();
			}
		}
		return abreviado;
	}
	
}
