/*
 * Builds the same UPDATEROL table as FixControlField from the @-separated column:value entries in
 * DATA, but for extra payroll concepts. Each column name, trimmed and upper-cased, is matched
 * against the detalle of the company's current Textrapayroll rows. A record is added only when
 * that gives a concept code and the value parses as a decimal above zero. The record is named by
 * the concept code, not by the name sent. CODIGO and COD entries also set the CODIGO field to the
 * resolved person id.
 */
package com.torravio.payroll.lote;

import com.torravio.common.ApplicationDates;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.payroll.Textrapayroll;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;

public class FixControlFieldHExtra  extends MaintenanceCommand
{
    private static final String TAGSPLIGVALUE="@";
    
    private static final String TAGVALUE=":";
    
    private static final String TABLENAME="UPDATEROL";
    
    private static final String KEY="CODIGO";
    
    private static final String KEYCOD="COD";
    
    private static final String HQLPERSON="from com.torravio.hb.persistence.person.Tperson tp "
			+ "where tp.pk.fhasta=:vfhasta and "
			+ "tp.numerosocio=:vnumerosocio ";
    
	private static final String HQL_EXTRAPAYROLL= "from com.torravio.hb.persistence.payroll.Textrapayroll tep "
			+ "where tep.pk.cpersona_compania=:company and "
			+ "tep.pk.fhasta=:vfhasta and "
			+ "upper(trim(tep.detalle))=:vdetalle ";
		
	@Override
	public Detail executeNormal(Detail detail) throws Exception 
	{
		String dataString=detail.findFieldByNameCreate("DATA").getStringValue();
		String[] dataValue=dataString.split(TAGSPLIGVALUE);
		Table tableUpdate=new Table(TABLENAME,TABLENAME);
		process(detail, tableUpdate, dataValue);
		detail.addTable(tableUpdate);
		return detail;
	}

	private void process(Detail detail, Table tableUpdate, String[] dataValue)
			throws Exception 
	{
		for (String data:dataValue)
			tableUpdate=toControlField(detail, tableUpdate, data);
	}	
	
	private String obtainCperson(String codigo) throws Exception
	{
		UtilHB utilhb=new UtilHB();
		utilhb.setSentence(HQLPERSON);		
		utilhb.setString("vnumerosocio",codigo);
		utilhb.setTimestamp("vfhasta",ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Tperson tperson=(Tperson)utilhb.getObject();
		return (tperson==null)?codigo:String.valueOf(tperson.getPk().getCpersona());
	}	

	private Table toControlField(Detail detail,Table table,String data) throws Exception
	{
		String[] dataValues =data.split(TAGVALUE);
		String columnName=dataValues[0];
		String value=dataValues.length>1?dataValues[1]:"";
		value=(value==null)?"":value;
		BigDecimal bvalue=obtainDecimaValue(value);
		columnName=obtainDetalle(detail,columnName,value,detail.getCompany());
		// If the company's concept with detalle HORAS EXTRA has code C, then the entry HORAS
		// EXTRA:3.5 gives a record C=3.5. HORAS EXTRA:0, HORAS EXTRA:abc or an unknown name add
		// nothing. The record keeps the value text as sent, not the parsed decimal.
		if ((columnName.compareTo("")!=0) && (value.trim().compareTo("")!=0) && (bvalue.compareTo(BigDecimal.ZERO)>0)){
			Record rrol=new Record();
			rrol.addField(new Field(columnName,value));
			table.addRecord(rrol);
		}
		return table;
	}
	
	/**
	 * Empty or non-numeric text, including text with surrounding spaces, gives zero, which the
	 * caller treats as no value.
	 */
	private BigDecimal obtainDecimaValue(String value)
	{
		BigDecimal bvalue=BigDecimal.ZERO;
		
		try {
			bvalue=(value.compareTo("")==0)?BigDecimal.ZERO:(new BigDecimal(value));
		}catch(java.lang.NumberFormatException e){
			bvalue=BigDecimal.ZERO;
		}
		return bvalue;
	}
	
	private void verifyCode(Detail detail,String columnName,String value) throws Exception
	{
		if (columnName.toUpperCase().compareTo(KEY)==0 || columnName.toUpperCase().compareTo(KEYCOD)==0){
			// Reassigning the parameter does not change the caller's value, so a record built
			// afterwards still carries the code as sent.
			value=obtainCperson(value);
			detail.findFieldByNameCreate(KEY).setValue(value);
		}
	}	
	
	private String obtainDetalle(Detail detail,String columnName,String value,Integer company) throws Exception
	{
		// Code resolution runs first. A CODIGO entry then still goes through the concept lookup
		// and becomes a record only if some concept's detalle is CODIGO.
		verifyCode(detail,columnName,value);
		UtilHB utilhb=new UtilHB();
		utilhb.setSentence(HQL_EXTRAPAYROLL);
		utilhb.setInteger("company",company);
		utilhb.setTimestamp("vfhasta",ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilhb.setString("vdetalle", columnName.toUpperCase().trim());
		Textrapayroll textrapayroll =(Textrapayroll) utilhb.getObject();
		return (textrapayroll==null)?"":textrapayroll.getPk().getCnominaextra();
	}
	
	
	@Override
	public Detail executeReverse(Detail detail) throws Exception 
	{
		return detail;
	}
}
