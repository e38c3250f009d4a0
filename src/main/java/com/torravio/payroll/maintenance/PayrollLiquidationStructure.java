package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.payroll.Tperiodpayroll;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

public class PayrollLiquidationStructure extends MaintenanceCommand{

	private Timestamp fechaRol;
	
	private String fhastaString = "fhasta";
	
	private String queryCheck = "FROM " + Tperiodpayroll.class.getName() + " " +
								"payroll " +
								"WHERE payroll.nominaactual=:nominaActual " +
								"AND payroll.pk.fhasta=:fhasta";

	private String ccodigonomina;

	private Timestamp fhasta;
	
	private String queryProcess = "select tprocess.nombredias from com.torravio.hb.persistence.payroll.Tprocesspayroll tprocess " +
								  "where tprocess.pk.fhasta=:fhasta";
	
	private String consulta = "SELECT tnompar.abreviado,tnompar.adicional "+
	 	"FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom " +
	 	"WHERE tnompar.pk.fhasta=:fhasta " +
	 	"and tnompar.cgruponomina=:cgruponomina " +
	 	"and tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania " +
	 	"and tnompar.pk.fhasta=tparnom.pk.fhasta " +
	 	"and tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro " +
	 	"and tparnom.pk.ccodigonomina=:ccodigonomina " +
	 	"and decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' "+
	 	"ORDER BY tnompar.pk.ccodigoparametro";
	
	public Detail executeNormal(Detail pDetail) throws Exception {
		this.payrollLiquidationStructure(pDetail);
			
		return pDetail;
	}

	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}


	private void payrollLiquidationStructure(Detail pDetail) throws Exception {
		
		Table pTable=pDetail.findTableByName("COMANDOROL");
		Record pRecord=pTable.findRecordByNumber(0);
		
		this.fechaRol=BeanManager.convertObject(pRecord.findFieldByName("FECHAROL").getValue(),Timestamp.class);
		
		this.ccodigonomina = pRecord.findFieldByName("CODIGOROL").getStringValue();
		
		this.createTableNomina(this.ccodigonomina,new Date(this.fechaRol.getTime()));
		
		insertFechaRol(this.ccodigonomina,new Date(this.fechaRol.getTime()), pDetail.getCompany());
		
		}
	
	public ScrollableResults findIncomes(String pProfile, Date pDate, String pGrupo) throws Exception{
		UtilHB query = new UtilHB(this.consulta);
		query.setString("cgruponomina", pGrupo);
		query.setString("ccodigonomina", pProfile);
		SimpleDateFormat mes =new SimpleDateFormat("MM");
		TorravioLogger.getLogger().error(mes.format(pDate));
		query.setString("ref", mes.format(pDate));		  
		query.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		return query.getScroll();
	}
	
	// Recreates the TROL table of the current payroll with one column per process and parameter
	public void createTableNomina(String pProfile,Date pDate) throws Exception {
		   	this.fhasta = ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;
		    UtilHB utilHb = new UtilHB(this.queryCheck);
		    utilHb.setString("nominaActual", "1");
		    utilHb.setTimestamp(this.fhastaString, this.fhasta);
		    
		    Tperiodpayroll tpp = (Tperiodpayroll) utilHb.getObject();
		    this.ccodigonomina = tpp.getPk().getCcodigonomina();
		   
		    this.dropTableNomina();

		        String sql = "create table "+quoteIdentifier("TROL"+this.ccodigonomina)+" (" +
		        		"  CPERSONA_COMPANIA number(8)," +
		                "  CCODIGOROL        varchar2(2)," +
		                "  FECHAROL          date," +
		                "  CPERSONA          number(8)," +
		                "  FHASTA            timestamp(6)," +
		                "  FDESDE            timestamp(6)," +
		                "  VERSIONCONTROL    number(22,0) DEFAULT 0," +
		                "  PROVISIONXIII     number(38,2) DEFAULT 0," +
		                "  PROVISIONXIV      number(38,2) DEFAULT 0," +
		                "  PROVISIONFR       number(38,2) DEFAULT 0," +
		                "  PROVISIONVA       number(38,2) DEFAULT 0," +
		        		"  PROVISIONVAADI    number(38,2) DEFAULT 0," +
		        		"  APORTABLEIESS     number(38,2) DEFAULT 0," +
		        		"  IMPONIBLEIR       number(38,2) DEFAULT 0," +
		        		"  GATOSDEDUCIBLES   number(38,2) DEFAULT 0," +
		        		"  NOMINALMENSUAL    number(19,6) DEFAULT 0," +
		                "  DIASTRABAJADOS    number(3) DEFAULT 0";
		        sql=this.fillFieldsProcess(sql);
		    	ScrollableResults cursor = this.findIncomes(pProfile,pDate,"G07");
		        sql=this.fillFields(sql,cursor);
		        sql=sql+", TOTALINGRESOS number(19,6) DEFAULT 0";
		        cursor = this.findIncomes(pProfile,pDate,"G08");
		        
		        sql=this.fillFields(sql,cursor);
		        sql=sql+", TOTALEGRESOS number(19,6) DEFAULT 0";
		        sql=sql+", LIQUIDO number(19,6) DEFAULT 0" ;
		        sql=sql+")";
		    	SQLQuery qry = Helper.createSQLQuery(sql);
		    	qry.executeUpdate();
		    	
		    	Helper.flushTransaction();
		    
		    }
	
	public void dropTableNomina() throws Exception {
		try {
			String sql = "drop table " + quoteIdentifier("TROL" + this.ccodigonomina);
		    SQLQuery qry = Helper.createSQLQuery(sql);
		    qry.executeUpdate();
		    Helper.flushTransaction();
		} catch (Exception e) {
			TorravioLogger.getLogger().error("Error al eliminar tabla TROL!",e);
		}

	}
	
	private String fillFieldsProcess(String pSql) {
		this.fhasta = ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;
		UtilHB utilHb = new UtilHB(this.queryProcess);
		utilHb.setTimestamp(this.fhastaString, this.fhasta);
		
		ScrollableResults scroll = utilHb.getScroll();
		while (scroll.next()) {
			pSql=pSql + ", "+quoteIdentifier(scroll.get(0).toString())+" number(19,6) DEFAULT 0";
		}
		scroll.close();
		
		return pSql;
		
	}

	private static String quoteIdentifier(String pName) {
		String name = pName.trim();
		if (name.length() == 0 || name.indexOf('"') >= 0 || name.indexOf('\u0000') >= 0) {
			throw new IllegalArgumentException("Nombre de columna invalido: " + pName);
		}
		return "\"" + name.toUpperCase(Locale.ROOT) + "\"";
	}
	
	
	public String fillFields(String pSql,ScrollableResults pCursor) throws Exception{
		try {
			while (pCursor.next()){
				Object[] obj =pCursor.get();
	                String abreviado=(String)obj[0];
	                pSql=pSql+ ", "+quoteIdentifier(abreviado)+" number(19,6) DEFAULT 0";
		            if (pCursor.get(1)!=null) {
		            	pSql=pSql+", "+quoteIdentifier(pCursor.get(1).toString())+" number(19,6) DEFAULT 0";
		            }
			}
		}finally{
			pCursor.close();
		}
		return pSql;
	}
	
	public ScrollableResults getIncomeValue() throws Exception{
    	String sql = "select f.CPERSONA, f.CCODIGOPARAMETRO, f.valor, z.ABREVIADO "+
            "from tnominadatosfijos f , TNOMINAPARAMETROS z "+
            "where f.fhasta=:fhasta "+
            "and z.FHASTA=f.FHASTA "+
            "and f.CCODIGOPARAMETRO=z.CCODIGOPARAMETRO "+
            "and f.CPERSONA_COMPANIA=z.CPERSONA_COMPANIA";
    	SQLQuery qry = Helper.createSQLQuery(sql);
    	qry.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        return qry.scroll();
    }
	
	 public Integer diasDelMes(Integer mes, Integer ano) {
	        switch(mes) {
	            case 0: case 2: case 4: case 6: case 7: case 9: case 11:
	                return 31;
	            case 1:
	                if (((ano % 100 == 0) && (ano % 400 == 0)) || ((ano % 100 != 0) && (ano % 4 == 0)))
	                    return 29;
	                return 28;
	            case 3: case 5: case 8: case 10:
	                return 30;
	            default:
	                throw new IllegalArgumentException("El mes debe estar entre 0 y 11");
	        }
	    }
	 
	 public void insertFechaRol(String pProfile,Date pDate,Integer company) throws Exception{
			String sql ="select TN.pk.cpersona "+
		        "FROM com.torravio.hb.persistence.person.Tperson TP, com.torravio.hb.persistence.person.natural.Tworknatural TN "+
		        "WHERE TN.cpersona_empleadora =:company "+
		        " AND TP.pk.cpersona=TN.pk.cpersona "+
		        "AND TP.pk.fhasta=TN.pk.fhasta "+
		        "AND TP.ctipoidentificacion IN('CED','PAS') "+
		        "AND TP.pk.fhasta=:fhasta "+
		    	"AND TN.fsalida=:fechaRol "+
		        " ORDER BY TN.pk.cpersona";
		    	
		    	UtilHB queryCpersona = new UtilHB(sql);
		    	
		    	queryCpersona.setInteger("company", company);
		    	queryCpersona.setTimestamp(this.fhastaString,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		    	queryCpersona.setDate("fechaRol", pDate);
		    	List<Integer> list = queryCpersona.getList();
		    	
		    	for (Integer codigoPersona : list) {
		    		Integer cpersona=codigoPersona.intValue();
		            String sqlInsert = "INSERT INTO "+quoteIdentifier("TROL"+this.ccodigonomina)+" (" +
		        	"  CPERSONA_COMPANIA," +
		            "  CCODIGOROL, " +
		        	"  FECHAROL, " +
		        	"  CPERSONA, " +
		        	"  FHASTA, " +
		        	"  FDESDE, " +
		        	"  VERSIONCONTROL, " +
		        	"  PROVISIONXIII, " +
		        	"  PROVISIONXIV, " +
		        	"  PROVISIONFR, " +
		        	"  PROVISIONVA, " +
		        	"  PROVISIONVAADI, " +
		        	"  APORTABLEIESS, " +
		        	"  IMPONIBLEIR, " +
		            "  GATOSDEDUCIBLES) " +
		            "VALUES (:cpersona_compania, :codigoRol, :fechaRol, :cpersona, :fhasta, :fdesde, " +
		            "0,0,0,0,0,0,0,0,0)";
		            SQLQuery insertFechaRol = Helper.createSQLQuery(sqlInsert);
		            insertFechaRol.setInteger("cpersona_compania", company);
		            insertFechaRol.setString("codigoRol", pProfile);
		            insertFechaRol.setTimestamp("fechaRol", pDate);
		            insertFechaRol.setInteger("cpersona", cpersona.intValue());
		            insertFechaRol.setTimestamp(this.fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		            insertFechaRol.setTimestamp("fdesde", ApplicationDates.getDBTimestamp());

		            insertFechaRol.executeUpdate();
		        }
		    } 
	

}
