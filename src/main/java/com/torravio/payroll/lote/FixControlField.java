/*
 * Parses the DATA field of a maintenance request into an UPDATEROL table and resolves the person
 * code it carries. DATA holds entries separated by @, each written as column:value. A CODIGO or
 * COD entry is turned into a person id and stored in the CODIGO field, while every other entry
 * with a non-blank value becomes a one-field record. Reverse execution leaves the detail
 * untouched.
 */
package com.torravio.payroll.lote;

import com.torravio.common.ApplicationDates;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class FixControlField  extends MaintenanceCommand 
{
	
	private static final String TAGSPLIGVALUE="@";
    
    private static final String TAGVALUE=":";
    
    private static final String TABLENAME="UPDATEROL";
    
    private static final String KEY="CODIGO";
    
    private static final String KEYCOD="COD";
    
    private static final String HQLPERSON="from com.torravio.hb.persistence.person.Tperson tp "
			+ "where tp.pk.fhasta=:vfhasta and "
			+ "tp.numerosocio=:vnumerosocio ";

	@Override
	public Detail executeNormal(Detail detail) throws Exception {
		String dataString=detail.findFieldByNameCreate("DATA").getStringValue();
		String[] dataValue=dataString.split(TAGSPLIGVALUE);
		Table tableUpdate=new Table(TABLENAME,TABLENAME);
		for (String data:dataValue)
			tableUpdate=toControlField(detail, tableUpdate, data);
		detail.addTable(tableUpdate);
		return detail;
	}
	
	private Table toControlField(Detail detail,Table table,String data) throws Exception
	{
		// For CODIGO:123@SUELDO:500@BONO: the entry BONO: splits to just BONO, because split drops
		// trailing empty parts, so its value is empty and it is skipped. Only the text between the
		// first and second colon is kept as the value.
		String[] dataValues =data.split(TAGVALUE);
		String columnName=dataValues[0];
		String value=dataValues.length>1?dataValues[1]:"";
		value=(value==null)?"":value;
		if (columnName.toUpperCase().compareTo(KEY)==0 || columnName.toUpperCase().compareTo(KEYCOD)==0){
			value=obtainCperson(value);
			detail.findFieldByNameCreate(KEY).setValue(value);
		}else 
			if (value.trim().compareTo("")!=0){
				Record rrol=new Record();
				rrol.addField(new Field(columnName,value));
				table.addRecord(rrol);
		}
		return table;
	}
	
	/**
	 * Finds the current person whose numerosocio matches; with no match the code is returned
	 * unchanged.
	 */
	private String obtainCperson(String codigo) throws Exception
	{
		UtilHB utilhb=new UtilHB();
		utilhb.setSentence(HQLPERSON);		
		utilhb.setString("vnumerosocio",codigo);
		utilhb.setTimestamp("vfhasta",ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Tperson tperson=(Tperson)utilhb.getObject();
		return (tperson==null)?codigo:String.valueOf(tperson.getPk().getCpersona());
	}

	@Override
	public Detail executeReverse(Detail detail) throws Exception {
		return detail;
	}

}
