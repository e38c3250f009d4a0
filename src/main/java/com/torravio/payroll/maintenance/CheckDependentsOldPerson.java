/*
 * Updates two stored figures, the number of dependents and the years of seniority, for a range of
 * the company's employees who also have a row in the payroll table TROL plus the payroll code.
 * findPersons takes the range from CPERSONADESDE and CPERSONAHASTA, falling back to the lowest and
 * highest employee codes, walks the ordered employee list to collect the codes between them, and
 * keeps those found in the payroll table. For each kept person, setDependentsPerson counts spouse
 * links and links to children under 18 and stores the count, and setOldPersona adds up employment
 * periods through addAntiguedad, getYears and getMonth. The counters and person lists are instance
 * fields reset on each run; executeNormal is synchronized, and getInstance hands out one shared
 * instance.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.general.ParameterHelper;
import com.torravio.hb.persistence.payroll.Temployeedatapayroll;
import com.torravio.hb.persistence.payroll.TemployeedatapayrollKey;
import com.torravio.hb.persistence.person.natural.Tadditionalinformationnatural;
import com.torravio.hb.persistence.person.natural.TadditionalinformationnaturalKey;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.SQLQuery;

public class CheckDependentsOldPerson  extends MaintenanceCommand {
    
	
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static CheckDependentsOldPerson instance = null;
	
	

	/**
	 * Whole years of service for the person being processed; reset in setOldPersona and stored
	 * there.
	 */
	private Integer antiguedad=0;
	
	private Timestamp fSalida;
	private Date fSalidaDate;
	/**
	 * Months left over across periods; moved into antiguedad once it reaches 12.
	 */
	private Integer meses=0;
	/**
	 * One row per qualifying dependent: a link of the spouse type, or of a child type with age
	 * under 18 in whole years counted to today, for a person of category EMP.
	 */
	private String qryDependentsPerson="SELECT CPERSONA_VINCULADA,CTIPOVINCULACION,NOMBRE,EDAD,PARENTESCO,FNACIMIENTO "+
			"FROM("+
			" SELECT TPV.CPERSONA_VINCULADA,TPV.CTIPOVINCULACION,"+
			" (SELECT TPS.NOMBRELEGAL FROM TPERSONA TPS WHERE TPS.CPERSONA=TPV.CPERSONA_VINCULADA AND TPS.FHASTA=:fhasta)NOMBRE,"+
			" (SELECT  TRUNC(MONTHS_BETWEEN(SYSDATE, TIB.FNACIMIENTO)/12) FROM TNATURALINFORMACIONBASICA TIB WHERE TIB.CPERSONA=TPV.CPERSONA_VINCULADA AND TIB.FHASTA=fncfhasta)EDAD,"+
			" (SELECT TV.DESCRIPCION FROM TTIPOSVINCULACION TV WHERE TV.CTIPOVINCULACION=TPV.CTIPOVINCULACION AND TV.FHASTA=:fhasta)PARENTESCO,"+
			" (SELECT TIB.FNACIMIENTO FROM TNATURALINFORMACIONBASICA TIB WHERE TIB.CPERSONA=TPV.CPERSONA_VINCULADA AND TIB.FHASTA=fncfhasta)FNACIMIENTO"+
			" FROM TPERSONA TP, TPERSONAVINCULACIONES TPV"+
			" WHERE TP.CPERSONA=TPV.CPERSONA AND TP.CPERSONA=:CPERSONA"+
			" AND  TP.CCATEGORIATRATO='EMP' AND TP.FHASTA=:fhasta AND TPV.FHASTA=:fhasta"+
			" ) WHERE CTIPOVINCULACION =:VINCUCONYUGE OR (CTIPOVINCULACION IN(:VINCUHIJO) AND EDAD<18)";
	/**
	 * A person's employment periods, oldest first; FSALIDA is null while a period is still open.
	 */
	private String qryOldPerson = "SELECT FENTRADA, FSALIDA FROM TNOMINAINGRESOSALIDA "+
							"WHERE CPERSONA=:CPERSONA "+
							"AND FHASTA=FNCFHASTA "+
							"ORDER BY FENTRADA ASC";
	
	private String trol = "TROL";
	
	/**
	 * Employee codes from the from code to the to code, in ascending order; rebuilt on each run.
	 */
	private List<Integer> cpersonaProcesar=new ArrayList<Integer>(); 
	/**
	 * Codes from cpersonaProcesar that also appear in the payroll table; only these are updated.
	 */
	private List<Integer> personasGenerar=new ArrayList<Integer>(); 
	
	private boolean encontroDesde;
	private boolean encontroHasta = false;

	
	/**
	 * The company's employee codes with CED or PAS identification, in ascending order; the range
	 * walk in findPersons depends on this order.
	 */
	private String queryNaturalTrabajo = "SELECT TN.pk.cpersona " +
			"FROM com.torravio.hb.persistence.person.Tperson TP, com.torravio.hb.persistence.person.natural.Tworknatural TN " +
			"WHERE TN.cpersona_empleadora =:company "+
			" AND TP.pk.cpersona=TN.pk.cpersona" +
			" AND TP.pk.fhasta=TN.pk.fhasta" +
			" AND TP.ctipoidentificacion IN('CED','PAS') " +
			" AND TP.pk.fhasta=:fhasta ORDER BY TN.pk.cpersona";
	
	private String queryRol = "SELECT CPERSONA FROM ";

	@Override
	public synchronized Detail executeNormal(final Detail pDetail) throws Exception {
		
		this.findPersons(pDetail);
		
	    Helper.flushTransaction();
		TorravioLogger.getLogger().error("RETURN FROM CHECKDEPENDENTSOLDPERSON (1RO)");
		return pDetail;
	}
	@Override
	public Detail executeReverse(final Detail pDetail) throws Exception {
		return pDetail;
	}
	
	/**
	 * Creates the instance under the class lock on the first call and returns that same instance
	 * afterwards.
	 */
	public static CheckDependentsOldPerson getInstance() throws Exception {
		
		
		synchronized (CheckDependentsOldPerson.class) {
			if (instance==null) {
				instance=new CheckDependentsOldPerson();
			}
		}
		
		return instance;
	}
	
	private void findPersons(Detail pDetail) throws Exception{
			// CCODIGONOMINA must pass checkTableSuffix because it is joined into a table name.
			String ccodigonomina=BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class);
			this.checkTableSuffix(ccodigonomina, "CCODIGONOMINA");
			Integer company=pDetail.getCompany();
			Integer cpersonaDesde;
			Field fcpersonaDesde=pDetail.findFieldByName("CPERSONADESDE");
			// Without a from code, uses the company's lowest employee code with PAS or CED
			// identification, or 1000 when the query returns no row, and writes the chosen value
			// back into the field if the field exists.
			if(fcpersonaDesde==null || fcpersonaDesde.getValue()==null){
				SQLQuery query=Helper.createSQLQuery(
						"select min(a.cpersona) from tpersona a join tnaturaltrabajo b on a.cpersona=b.cpersona "+
						"and b.cpersona_empleadora=:cia and a.fhasta=:fhasta and b.fhasta=:fhasta and a.ctipoidentificacion in ('PAS','CED')");
				query.setInteger("cia", company);
				query.setTimestamp("fhasta",ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				List<BigDecimal> res=query.list();
				cpersonaDesde=res.isEmpty()?1000:res.get(0).intValue();
				if(fcpersonaDesde!=null)
					fcpersonaDesde.setValue(cpersonaDesde);
			}
			else
				cpersonaDesde=fcpersonaDesde.getIntegerValue();	
			
			Integer cpersonaHasta;
			Field fcpersonaHasta=pDetail.findFieldByName("CPERSONAHASTA");
			// Without a to code, uses the highest such code, or 1001 when the query returns no
			// row, and writes it back the same way.
			if(fcpersonaHasta==null || fcpersonaHasta.getValue()==null){
				SQLQuery query=Helper.createSQLQuery(
						"select max(a.cpersona) from tpersona a join tnaturaltrabajo b on a.cpersona=b.cpersona "+
						"and b.cpersona_empleadora=:cia and a.fhasta=:fhasta and b.fhasta=:fhasta and a.ctipoidentificacion in ('PAS','CED')");
				query.setInteger("cia", company);
				query.setTimestamp("fhasta",ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				List<BigDecimal> res=query.list();
				cpersonaHasta=res.isEmpty()?1001:res.get(0).intValue();
				if(fcpersonaHasta!=null)
					fcpersonaHasta.setValue(cpersonaHasta);
			}
			else
				cpersonaHasta=fcpersonaHasta.getIntegerValue();	
			Timestamp fhasta=ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;	
			
			UtilHB utilHb=new UtilHB(this.queryNaturalTrabajo);
			utilHb.setInteger("company", company);
			utilHb.setTimestamp("fhasta", fhasta);
			List<Integer> cpersonas = utilHb.getList();
			this.encontroDesde=false;
			this.encontroHasta=false;
			this.cpersonaProcesar=new ArrayList<Integer>();
			this.personasGenerar=new ArrayList<Integer>();
			// collect the employees from cpersonaDesde up to cpersonaHasta
			for(Integer cpersona : cpersonas) {
				// Collecting starts only at an exact match of the from code, so a from code absent
				// from the list collects nothing. It stops after the to code is added; e.g. list
				// 5,7,9,11 with range 7..9 collects 7 and 9. If the to code is absent, collecting
				// runs to the end of the list.
				if(!this.encontroDesde){
					if(cpersonaDesde.intValue()==cpersona.intValue()){
						this.encontroDesde=true;
						this.cpersonaProcesar.add(cpersona);
						if(cpersonaHasta.intValue()==cpersona.intValue())
							this.encontroHasta=true;
					}
				} else {
					if(this.encontroHasta)
						break;
					this.cpersonaProcesar.add(cpersona);
					if(cpersonaHasta.intValue()==cpersona)
						this.encontroHasta=true;
				}
			}
			
			// The table name is TROL plus the payroll code, so code A1 gives TROLA1.
			trol = "TROL" + ccodigonomina;
			queryRol = "SELECT CPERSONA FROM " + this.trol;
			SQLQuery query = Helper.createSQLQuery(queryRol);
			List<BigDecimal> list = query.list();
			// Keeps the payroll-table persons inside the collected range; a person listed twice in
			// the table is added, and processed, twice.
			for (BigDecimal cpersona : list) {
				for(int i =0;i<cpersonaProcesar.size();i++){
					if(cpersonaProcesar.get(i).intValue()==cpersona.intValue()){
						personasGenerar.add(cpersona.intValue());
					}
				}
			}
				// Dependents first, then seniority, for each kept person; the saves are flushed in
				// executeNormal.
				for(int i=0; i<personasGenerar.size();i++ ){
					setDependentsPerson(personasGenerar.get(i),pDetail);
					setOldPersona(personasGenerar.get(i));
				}

			}
	
	/**
	 * Rejects a null value, or one with any character other than letters, digits, _, $ and #,
	 * throwing CON010 with the field name; A1 passes and A-1 fails.
	 */
	private void checkTableSuffix(String pValue, String pField) throws Exception {
		if (pValue == null || !pValue.matches("[A-Za-z0-9_$#]+")) {
			throw new TorravioException("CON010",
					"PARAMETRO {0} NO ENVIADO O ENVIADO CON FORMATO ERRONEO",
					new Object[] { pField });
		}
	}
	
	private void setDependentsPerson(Integer cpersona,Detail pDetail) throws Exception{
		Integer cargaFamiliar = 0;
		// The child and spouse link-type codes come from company parameters and are bound into the
		// query.
		String nominavincuhijo=ParameterHelper.getInstance().obtainParameterText("NOMINAVINCUHIJO",pDetail.getCompany());
		String nominavincuconyuge=ParameterHelper.getInstance().obtainParameterText("NOMINAVINCUCONYUGE",pDetail.getCompany());
		SQLQuery query= Helper.createSQLQuery(this.qryDependentsPerson);
		query.setParameter("CPERSONA", cpersona);
		query.setParameter("VINCUCONYUGE", nominavincuconyuge);
		query.setParameter("VINCUHIJO", nominavincuhijo);
		query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		List<Object[]> list = query.list();
		// The dependent count equals the number of rows returned.
		for(Object[] objects:list){
			cargaFamiliar++;
		}
		TadditionalinformationnaturalKey taddInfoNatKey = new TadditionalinformationnaturalKey();
		taddInfoNatKey.setCpersona(cpersona);
		taddInfoNatKey.setFhasta(ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Tadditionalinformationnatural taddInfoNat = (Tadditionalinformationnatural) Helper.getBean(Tadditionalinformationnatural.class, taddInfoNatKey);
		
		// Nothing is stored when no additional-information row exists; an exception while storing
		// is caught, and the next person is still processed.
		if(taddInfoNat != null){
			try {
				taddInfoNat.setNumerocargas(cargaFamiliar);
				Helper.saveOrUpdate(taddInfoNat);	
			} catch (Exception e) {
				
			}
		}
		
	
	}
	
	
	private void setOldPersona(Integer cpersona)throws Exception{
		// The counters are shared fields, so they are reset for each person.
		antiguedad=0;
		meses=0;
		SQLQuery queryOld = Helper.createSQLQuery(qryOldPerson);
		queryOld.setParameter("CPERSONA", cpersona);
		List<Object[]> listOld = queryOld.list();
		for(Object[] objects:listOld){
			this.addAntiguedad(objects);
		}
		TemployeedatapayrollKey temployeKey = new TemployeedatapayrollKey();
		temployeKey.setCpersona(cpersona);
		temployeKey.setFhasta(ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		// Only whole years are stored; leftover months are dropped.
		Temployeedatapayroll temploye = (Temployeedatapayroll) Helper.getBean(Temployeedatapayroll.class, temployeKey);
		if(temploye!= null){
			temploye.setAntiguedad(antiguedad);
			Helper.saveOrUpdate(temploye);
		}
	}
	
	
	@SuppressWarnings("deprecation")
	private void addAntiguedad(Object[] objects)throws Exception{
		// objects[0] is FENTRADA and objects[1] is FSALIDA. For example, entry in March 2018 and
		// exit in January 2020 add 1 year and 10 months; a second period of 3 months makes 13
		// months, which becomes 2 years and 1 month.
		Timestamp fEntrada = BeanManager.convertObject(objects[0], Timestamp.class);
		Date fEntradaDate = new Date(fEntrada.getTime());
		if(objects[1]!=null){
			this.fSalida = BeanManager.convertObject(objects[1], Timestamp.class);
			this.fSalidaDate=new Date(fSalida.getTime());
			antiguedad = antiguedad+this.getYears(fEntradaDate, fSalidaDate);
			meses =meses+this.getMonth(fEntradaDate, fSalidaDate);
			// Months carry into a year from 12 on.
			if(meses>=12){
				antiguedad++;
				meses= meses-12;
			}		
		}else{
			// An open period is measured up to the current time.
			this.fSalida = new Timestamp(new java.util.Date().getTime());
			this.fSalidaDate=new Date();
			antiguedad = antiguedad+this.getYears(fEntradaDate, fSalidaDate);
			meses =meses+this.getMonth(fEntradaDate, fSalidaDate);
			if(meses>=12){
				antiguedad++;
				meses= meses-12;
			}
		}
	}
	
	
	/**
	 * Compares only year and month through deprecated Date getters, so the day is ignored; 31
	 * March to 1 March a year later counts 1.
	 */
	@SuppressWarnings("deprecation")
	private Integer getYears(Date fEntrada,Date fSalida)throws Exception
	{
		// Whole years: a year not yet complete in its month is not counted, so entry in December
		// and exit the next January counts 0.
		return fSalida.getYear()-fEntrada.getYear()-(fSalida.getMonth()<fEntrada.getMonth()?1:0);
	}
	
	/**
	 * The +12 and modulo keep the result between 0 and 11; equal months give 0 even when the years
	 * differ.
	 */
	@SuppressWarnings("deprecation")
	private Integer getMonth(Date fEntrada,Date fSalida)
	{			
		// Months past the whole years: entry in March and exit in January gives 10.
		return (fSalida.getMonth()-fEntrada.getMonth()+12)%12;
	}

	
	
}
