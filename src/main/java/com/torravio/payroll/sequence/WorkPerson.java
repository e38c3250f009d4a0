package com.torravio.payroll.sequence;

import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.util.HashMap;
import java.util.Map;

public class WorkPerson extends MaintenanceCommand {
	private Integer strabajoInt;
	/**
	 * Returns the highest work number stored for the person, or 0 when there are none.
	 */
	private String queryMaxCode="select coalesce(max(naturalwork.pk.strabajo),0) as maximo from com.torravio.hb.persistence.person.natural.Tworknatural naturalwork where naturalwork.pk.cpersona=:cpersona";
	
	/*
	 * Método principal.
	 */
	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		this.setStrabajo(pDetail);	
		return pDetail;
	}
	/*
	 * Método para reversar transacción.
	 */
	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {	
		return pDetail;
	}
	
	/*
	 * Método para ejecutar la consulta.
	 */
	private void executeQueryMaxCode(Integer cpersona) {
		UtilHB utilHb=new UtilHB(this.queryMaxCode);
		utilHb.setInteger("cpersona", cpersona);
		this.strabajoInt= (Integer)utilHb.getObject();
		// The next number is the maximum plus one, so 2 stored gives 3.
		this.strabajoInt++;
	}
	
	/*
	 * Método para colocar el parámetro en la tabla si no existe.
	 */
	private void setStrabajo(Detail pDetail) {
		Table tabla = pDetail.findTableByName("TNATURALTRABAJO");
		Map<Integer,Integer> numerados=new HashMap<Integer,Integer>();
		if (tabla != null) {
			for (Record record:tabla.getRecords()) {
				Integer cpersona=record.findFieldByName("CPERSONA").getIntegerValue();
				// The query runs only for records without STRABAJO. The maximum counts stored
				// rows; a person who already got a number in this request takes the next one.
				if ( record.findFieldByName("STRABAJO").getValue() == null ){
					this.executeQueryMaxCode(cpersona);
					if (numerados.containsKey(cpersona))
						this.strabajoInt=numerados.get(cpersona)+1;
					numerados.put(cpersona, this.strabajoInt);
					record.findFieldByName("STRABAJO").setValue(this.strabajoInt);
				}
			}
		}
	}
}
