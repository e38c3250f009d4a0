/*
 * Updates numeric columns of the current payroll run table for one person in a single SQL
 * statement. executeNormal reads the person from CODIGO and finds the table trol plus the payroll
 * code and its run date. updateRecord then gathers every field of every UPDATEROL record into
 * lheadValue and a SET clause, and binds each value as v plus the column name. It runs the update
 * for that person, run date and default expiry, and raises NMA001 if no row is touched.
 */
package com.torravio.payroll.lote;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.helper.Constant;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.payroll.helper.PayrollHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.map.HashedMap;
import org.hibernate.SQLQuery;

public class UpdateRolTableLote extends MaintenanceCommand
{
	/**
	 * Maps column name to value and is cleared at the start of each updateRecord, so a call never
	 * sees the previous call's values; a name sent twice keeps its last value.
	 */
	private Map<String,BigDecimal> lheadValue=new HashedMap();
	private static final String TABLE="trol{0}";
	private static final String TABLENAME="UPDATEROL";
	
	/**
	 * Field names are written straight into the SQL text, so only identifier-shaped names such as
	 * SUELDO or BONO_2 are accepted; anything else, or a null name, throws before the query is
	 * built.
	 */
	private static final Pattern COLUMNNAME=Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	
	private static final String COLUMNSETEMPTY="{0} {1}=:v{2} ";
	
	private static final String COLUMNSET="{0}, {1}=:v{2} ";
	
	private static final String SQLQUERY=	"update {0} set {1} where "				
		+ "fecharol=:vfecharol and "
		+ "cpersona=:vcpersona and "
		+ "fhasta=:vtimestamp";
	
	@Override
	public Detail executeNormal(Detail detail) throws Exception 
	{
		// Here the person id is parsed as a Long; a missing or null CODIGO raises CON010 from
		// evalField.
		Long cpersona=Long.parseLong(((String)evalField(detail,"CODIGO")));		
		String codigoNomina=PayrollHelper.getInstance().obtainRolCode();
		Table tUpdate=detail.findTableByName(TABLENAME);
		/* obtener la fecha del rol */	
		String trol=MessageFormat.format(TABLE, codigoNomina);
		Timestamp fechaRol = PayrollHelper.getInstance().obtainRolDate(trol);
		
		updateRecord(tUpdate,fechaRol,cpersona,trol);
		return detail;
	}
	
	private String obtainColumValue(Record rupdate,String stringColumnValue) throws Exception
	{
		for (Field fupdate:rupdate.getFields()){
			if (fupdate.getName()==null || !COLUMNNAME.matcher(fupdate.getName()).matches())
				throw new Exception(MessageFormat.format("ERORR EN COLUMNA {0} FORMATO ERRONEO", fupdate.getName()));
			boolean listed=lheadValue.containsKey(fupdate.getName());
			lheadValue.put(fupdate.getName(), fupdate.getBigDecimalValue());
			// Fields SUELDO then BONO build " SUELDO=:vSUELDO " and then " SUELDO=:vSUELDO ,
			// BONO=:vBONO ". A column already listed is not listed again.
			if (!listed)
				stringColumnValue=MessageFormat.format((stringColumnValue.compareTo("")==0?COLUMNSETEMPTY:COLUMNSET),
					stringColumnValue,fupdate.getName(),fupdate.getName());
		} 	
		return stringColumnValue;
	}	
	
	private void updateSetValues(SQLQuery query) throws Exception
	{
		for (String key:lheadValue.keySet()){
			BigDecimal value=lheadValue.get(key);
			try {
				// A value that cannot be bound under v plus the column name is reported as a
				// format error for that column.
				query.setBigDecimal(MessageFormat.format("v{0}",key),value);
			}catch(java.lang.IllegalArgumentException ei){
				throw new Exception(MessageFormat.format("ERORR EN COLUMNA {0} FORMATO ERRONEO", key));
			}
		}
	}
	
	private void setCriterions(SQLQuery query,Timestamp fecharol,Long cpersona)
	{
		query.setTimestamp("vfecharol",fecharol);
		query.setLong("vcpersona",cpersona);
		query.setTimestamp("vtimestamp",ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
	}
	
	private void updateRecord(Table tupdate,Timestamp fecharol,Long cpersona,String trol) throws Exception
	{
		String columnValue="";
		lheadValue.clear();
		for (Record rupdate:tupdate.getRecords())
			columnValue = obtainColumValue(rupdate, columnValue);
			
		// With table trol05 and fields SUELDO and BONO the statement reads update trol05 set
		// SUELDO=:vSUELDO , BONO=:vBONO where fecharol=:vfecharol and cpersona=:vcpersona and
		// fhasta=:vtimestamp.
		SQLQuery query=Helper.createSQLQuery(MessageFormat.format(SQLQUERY, trol,columnValue));
		updateSetValues(query);
		setCriterions(query, fecharol, cpersona);
		
		Integer records=query.executeUpdate();
		// The update count is compared with Constant.BD_ZERO_INTEGER, and when no row matched, the
		// error names the run date, person and table.
		if (records.compareTo(Constant.BD_ZERO_INTEGER)<=Constant.BD_ZERO_INTEGER)
			throw new TorravioException("NMA001","NO EXISTE REGISTRO CON FECHAROL {0}, CPERSONA: {1} EN LA TABLA {2}",new Object[]{fecharol.toString(),cpersona,trol});
	}
	

	private Object evalField(Detail detail,String field)
	{
		Field fieldDetail=detail.findFieldByName(field);
		if (fieldDetail!=null&&fieldDetail.getValue()!=null)
			return fieldDetail.getValue();
		else
		throw new TorravioException("CON010", "PARAMETRO {0} NO ENVIADO O ENVIADO CON FORMATO ERRONEO", new Object[] {field });
	}
	
	@Override
	public Detail executeReverse(Detail detail) throws Exception 
	{
		return detail;
	}

}
