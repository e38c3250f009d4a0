/*
 * Lists the parameters of groups G07 and G08 linked to a payroll code that are active in the month
 * of the roll date, one page at a time, into the detail's roll-column table. checkParameters reads
 * FECHAROL and CCODIGONOMINA from the detail, clears the table and takes its page settings.
 * findProcess then runs the query with the month as two digits. processParametros turns each
 * returned row into a record, capped at the page size. The month is matched through decode, which
 * picks the month-named column whose value must be '1'.
 */
package com.torravio.payroll.query;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.query.QueryCommand;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;

//VALIDA Y MUESTRA LOS PARAMETROS POR GRUPO FAMILIAR
//(VIVIENDA,SALUD,EDUCATIVO,ALIMENTACION) O PARAMETROS GENERALES
public class CheckParametersTableRol extends QueryCommand
{

	/**
	 * Rows are [code, abbreviation, detail, group], ordered by code.
	 */
	private String queryParametros="SELECT tnompar.pk.ccodigoparametro, tnompar.abreviado, "+
								   "tnompar.detalle, tnompar.cgruponomina "+
								   "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, "+
								   "com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom "+
								   "WHERE tnompar.pk.fhasta=:fhasta and "+
								   "tnompar.cgruponomina in ('G07','G08') and "+
								   "tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania and "+
								   "tnompar.pk.fhasta=tparnom.pk.fhasta and "+
								   "tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro and "+
								   "tparnom.pk.ccodigonomina=:ccodigonomina and "+
								   "decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', "+
								   "JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' "+
								   "ORDER BY tnompar.pk.ccodigoparametro";
	
	public Detail execute(Detail pDetail) throws Exception 
	{
		this.checkParameters(pDetail);
		
		return pDetail;
	}
	
	private void checkParameters(Detail pDetail) throws Exception
	{
		// FECHAROL must hold a date; a null value fails when it is turned into a java.sql.Date
		// below.
		Timestamp fechaRol=BeanManager.convertObject(pDetail.findFieldByName("FECHAROL").getValue(), Timestamp.class);
		String ccodigonomina=BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(), String.class);
		// The table cleared here is found by alias, while processParametros adds records to the
		// table found by the name "COLUMNROL".
		Table table=pDetail.findTableByAlias("columnrol");
		table.clearRecords();
		
		// Page number and page size may be null, in which case findProcess applies no paging.
		Integer pactual=table.getPageNumber();
		
		Integer nporpagina=table.getRequestedRecords();
		
		List<Object[]> listParametros = this.findProcess(ccodigonomina,new Date(fechaRol.getTime()),pactual,nporpagina);
		
		int count=listParametros.size();
		// More pages are flagged only when the result is longer than the page size; the surplus
		// rows are not shown. Without a page size every row is listed.
		if (nporpagina!=null && count>nporpagina)
		{
			table.setHasMorePages("1"); 
		}
		else
		{
			table.setHasMorePages("0");
		}
		
		this.processParametros(listParametros,pDetail,nporpagina);
	}
	
	private List<Object[]> findProcess(String pProfile, Date pDate, Integer pactual,Integer nporpagina) throws Exception {

		UtilHB query = new UtilHB(this.queryParametros);

		// Paging applies only when both values are positive; page 1 leaves the query on its
		// default first page, and later pages are set explicitly.
		if ((pactual!=null)&&(nporpagina!=null)&&(pactual>0)&&(nporpagina>0)) {
			if(pactual>1){
				query.setPage(pactual);
			}

			query.setRecordperpage(nporpagina);
		}
		
		query.setString("ccodigonomina", pProfile);

		// Two-digit month of the roll date; a date in March gives "03", which the decode maps to
		// the MARZO column.
		SimpleDateFormat mes=new SimpleDateFormat("MM");
		
		TorravioLogger.getLogger().error(mes.format(pDate));
		
		query.setString("ref", mes.format(pDate));
		query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		return query.getList(false);
	}

	
	/**
	 * Records are numbered from 0 in list order; once the page size is reached further rows are
	 * skipped, not added.
	 */
	private void processParametros(List<Object[]> listParametros, Detail pDetail,Integer nporpagina) {
		
		Table table = pDetail.findTableByName("COLUMNROL");
		Integer record=0;
		for (Object [] data : listParametros)
		{
			if(nporpagina==null || record<nporpagina)
			{	
				Record rd = new Record(record++);
				
				// The row's columns are reordered: PARAMETRO1 takes the code, PARAMETRO2 the
				// detail (index 2) and PARAMETRO3 the abbreviation (index 1).
				rd.addField(new Field("PARAMETRO1", (String)data[0]));
				
				rd.addField(new Field("PARAMETRO2", (String)data[2]));
				
				rd.addField(new Field("PARAMETRO3", (String)data[1]));
				
				table.addRecord(rd);
			}
			
		}
		
	}

}
