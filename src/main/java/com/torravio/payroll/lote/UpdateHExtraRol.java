/*
 * Writes the extra payroll quantities from the UPDATEROL table into TNOMINADATOSEXTRA for one
 * person in the current payroll run. The person id comes from the CODIGO field, the payroll code
 * from PayrollHelper, and the run date from the table named trol plus that code. Each field of
 * each record names a concept code and carries its quantity. The matching current row is updated
 * first, and a new row is saved only when the update touched nothing.
 */
package com.torravio.payroll.lote;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.helper.Constant;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.payroll.Textradatapayroll;
import com.torravio.hb.persistence.payroll.TextradatapayrollKey;
import com.torravio.payroll.helper.PayrollHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;

import org.hibernate.SQLQuery;

public class UpdateHExtraRol  extends MaintenanceCommand
{
	private static final String TABLENAME="UPDATEROL";
	private static final String SQLQUERYUPTADEEXTRA=
			"update TNOMINADATOSEXTRA set cantidad=:vcantidad "
			+ "where cpersona=:vcpersona and "
			+ "cpersona_compania=:vcompania and "
			+ "cnominaextra=:vcnominaextra and "
			+ "ccodigonomina=:vcodigonomina and "
			+ "fgenerarol=:vfgenerarol and "
			+ "fhasta=:vtimestamp ";

	private static final String TABLE="trol{0}";
	
	@Override
	public Detail executeNormal(Detail detail) throws Exception 
	{
		// CODIGO must hold a String of digits. A missing or null field raises CON010 from
		// evalField, and a non-String value fails the cast.
		Integer cpersona=Integer.parseInt(((String)evalField(detail,"CODIGO")));
		String codigoNomina=PayrollHelper.getInstance().obtainRolCode();
		Table tUpdate=detail.findTableByName(TABLENAME);
		/* obtener la fecha del rol */	
		String trol=MessageFormat.format(TABLE, codigoNomina);
		Timestamp fechaRol = PayrollHelper.getInstance().obtainRolDate(trol);
		// The timestamp is narrowed to java.sql.Date because the run date is bound as a date both
		// in the update criteria and in the inserted key.
		updateRecord(tUpdate,new Date(fechaRol.getTime()),cpersona,detail.getCompany(),codigoNomina);
		return detail;
	}
	
	private void byEachField(Record rupdate,Integer company,Integer cpersona,String codigonomina,Date frol) throws Exception
	{
		for (Field fupdate:rupdate.getFields())
			executeUpdateOrInsert(fupdate, company, cpersona,codigonomina,frol);	
	}
	
	private boolean verifyIsUpdate(Field fupdate,Integer company,Integer cpersona,String codigonomina,Date frol) 
	{
		String nominaextra=fupdate.getName();
		
		BigDecimal valor = BeanManager.convertObject(
				fupdate.getValue(), BigDecimal.class);
		
		// Dividing by Constant.BD_ONE at scale 2 with ROUND_HALF_UP fixes the quantity at two
		// decimals; executeInsert does the same, so both paths store the same number.
		valor=valor.divide(Constant.BD_ONE, 2, BigDecimal.ROUND_HALF_UP);
		SQLQuery sqlquery=Helper.createSQLQuery(SQLQUERYUPTADEEXTRA);
		sqlquery.setInteger("vcpersona",cpersona.intValue());
		sqlquery.setInteger("vcompania",company.intValue());
		sqlquery.setString("vcnominaextra",nominaextra);
		sqlquery.setString("vcodigonomina",codigonomina);
		sqlquery.setDate("vfgenerarol", frol);
		// The update matches on fhasta set to DEFAULT_EXPIRY_DATE, and the row count it returns
		// decides whether executeInsert runs.
		sqlquery.setTimestamp("vtimestamp",ApplicationDates.DEFAULT_EXPIRY_DATE);
		sqlquery.setBigDecimal("vcantidad",valor);
		return sqlquery.executeUpdate()>0;
	}
	
	private void executeUpdateOrInsert(Field fupdate,Integer company,Integer cpersona,String codigonomina,Date frol) throws Exception
	{
		if (!verifyIsUpdate(fupdate,company,cpersona,codigonomina,frol))
			executeInsert(fupdate, company, cpersona, codigonomina,frol);
	}
	
	private void executeInsert(Field fupdate,Integer company,Integer cpersona,String codigonomina,Date frol) throws Exception
	{
		String nominaextra=fupdate.getName();
		//soporte para valor en field
		BigDecimal valor = BeanManager.convertObject(
				fupdate.getValue(), BigDecimal.class);
		valor=valor.divide(Constant.BD_ONE, 2, BigDecimal.ROUND_HALF_UP);
		// The key holds the person, concept, payroll code, company, the current database
		// timestamp, the run date and the default expiry timestamp; the second getDBTimestamp call
		// sets the row's own timestamp.
		TextradatapayrollKey textradatapayrollKey=new TextradatapayrollKey(cpersona, nominaextra, codigonomina, 
				company, ApplicationDates.getDBTimestamp(), frol, (ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP)); 
		Textradatapayroll textradatapayroll=new Textradatapayroll(textradatapayrollKey,ApplicationDates.getDBTimestamp());
		textradatapayroll.setCantidad(valor);
		Helper.save(textradatapayroll);
	}
		
	private void updateRecord(Table tupdate,Date fecharol,Integer cpersona,Integer company,String codigonomina) throws Exception
	{
		for (Record rupdate:tupdate.getRecords())
			byEachField(rupdate,company,cpersona,codigonomina,fecharol);
	}

	@Override
	public Detail executeReverse(Detail detail) throws Exception 
	{
		return detail;
	}
	
	private Object evalField(Detail detail,String field)
	{
		Field fieldDetail=detail.findFieldByName(field);
		if (fieldDetail!=null&&fieldDetail.getValue()!=null)
			return fieldDetail.getValue();
		else
			throw new TorravioException("CON010", "PARAMETRO {0} NO ENVIADO O ENVIADO CON FORMATO ERRONEO", new Object[] {field });
	}

}
