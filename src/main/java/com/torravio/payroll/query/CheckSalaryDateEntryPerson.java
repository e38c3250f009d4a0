/*
 * Lists the active employees of the company, with identification type CED or PAS, who either have
 * no non-null value for the fixed parameter code or have no work entry date, and tags each with an
 * observation text. execute clears TNOMINADATOSEMPLEADO and asks checkSalary for one page of rows
 * as a read-only scroll. ScrollToPage then copies the four columns into that table. If the table
 * is absent, the detail is returned unchanged.
 */
package com.torravio.payroll.query;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.dtoutils.ScrollToPage;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Table;
import com.torravio.processor.query.QueryCommand;

import java.sql.Timestamp;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

/**
 * Consulta la validacion de las personas que se quiere editar desde la consulta de nominadatosfijos
 */
public class CheckSalaryDateEntryPerson extends QueryCommand {

	
	/**
	 * The first branch keeps people with no exit date and an entry date, whose fixed data has no
	 * non-null value for the parameter. The second branch keeps people with no entry date and no
	 * exit date. UNION ALL keeps duplicates.
	 */
	private String queryFinal="SELECT " +
			"TP.CPERSONA, " +
			"TP.NOMBRELEGAL," +
			"TP.IDENTIFICACION, " +
			"'SIN SUELDO REGISTRADO' as OBSERVACION " +
			"FROM TPERSONA TP, TNATURALTRABAJO TN " +
			"WHERE " +
			"TP.CPERSONA NOT IN " +
			"(SELECT TF.CPERSONA FROM TNOMINADATOSFIJOS TF " +
			"WHERE TF.CCODIGOPARAMETRO=:ccodigoparametro " +
			"AND TF.FHASTA=:fhasta " +
			" AND NOT TF.VALOR IS NULL) " +
			"AND TN.FSALIDA IS NULL AND NOT TN.FINGRESOTRABAJO IS NULL " +
			"AND TP.CPERSONA=TN.CPERSONA AND TP.FHASTA=TN.FHASTA " +
			"AND TN.CPERSONA_EMPLEADORA=:company " +
			"AND TP.ctipoidentificacion IN('CED','PAS') " +
			"AND TN.FHASTA=:fhasta " +
			" UNION ALL " +
			"SELECT " +
			"TP.CPERSONA, " +
			"TP.NOMBRELEGAL," +
			"TP.IDENTIFICACION, " +
			"'SIN FECHA DE INGRESO' as OBSERVACION " +
			"FROM TPERSONA TP, TNATURALTRABAJO TN " +
			"WHERE TP.CPERSONA "+
			" IN " +
			"(SELECT TN.CPERSONA FROM TNATURALTRABAJO TN " +
			"WHERE " +
			"TN.FINGRESOTRABAJO IS NULL AND " +
			"TN.CPERSONA_EMPLEADORA=:company AND TN.FHASTA=:fhasta AND " +
			"TN.FSALIDA IS NULL) AND " +
			"TP.CPERSONA = TN.CPERSONA AND " +
			"TP.FHASTA=TN.FHASTA AND " +
			"TN.CPERSONA_EMPLEADORA=:company AND " +
			"TP.FHASTA=:fhasta AND " +
			"TP.ctipoidentificacion IN('CED','PAS')";
	
	
	public Detail execute(Detail pDetail) throws Exception {
		Table tbl= pDetail.findTableByName("TNOMINADATOSEMPLEADO");
		if (tbl!=null)  {
			tbl.clearRecords();
			ScrollableResults rs=this.checkSalary(pDetail, tbl);
			// The names and their order match the aliases of the SELECT.
			String [] pColumns = new String[] {"CPERSONA","NOMBRELEGAL","IDENTIFICACION","OBSERVACION"};
			new ScrollToPage(rs,tbl,pColumns);
			tbl.setSpecial(true);
		}
		return pDetail;
	}
	
	/**
	 * Metodo que busca a los empleados que no tienen registrado sueldo o fecha de ingreso
	 * @param pDetail
	 * @param tableSueldos
	 * @return scroll con las personas
	 */
	private ScrollableResults checkSalary(Detail pDetail,Table tableSueldos){
		
		// The parameter code is fixed, and only missing values for this code are reported.
		String ccodigoparametro="0001";
		Timestamp fhasta = ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;
		int company=pDetail.getCompany();
		SQLQuery querySalaryHB= Helper.createSQLQuery(this.queryFinal); 
		querySalaryHB.setString("ccodigoparametro",ccodigoparametro);
		querySalaryHB.setInteger("company",	company);
		querySalaryHB.setTimestamp("fhasta",fhasta);
		
		//Este query deberia ser ejecutado como "Sql readonly"
		querySalaryHB.setReadOnly(true);
		// Page 1 starts at row 0. A later page skips the earlier pages, e.g. page 3 of 20 records
		// starts at row 40.
		if (tableSueldos.getPageNumber().intValue()>1){
			querySalaryHB.setFirstResult((tableSueldos.getPageNumber().intValue()-1)*tableSueldos.getRequestedRecords().intValue());		    
		}
		// One row more than the requested page size is fetched, e.g. 21 rows for a page of 20.
		querySalaryHB.setMaxResults(tableSueldos.getRequestedRecords().intValue()+1);
		return querySalaryHB.scroll();
	}

}
