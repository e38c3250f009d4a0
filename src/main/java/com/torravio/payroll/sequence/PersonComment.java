package com.torravio.payroll.sequence;

import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.util.HashMap;
import java.util.Map;

public class PersonComment extends MaintenanceCommand {
	private Integer snominaobservacionInt;
														
	/**
	 * Returns the highest observation number stored for the person, or 0 when there are none.
	 */
	private String queryMaxCode="select coalesce(max(tnominaobservacion.pk.snominaobservacion),0) as maximo"
			+" from com.torravio.hb.persistence.payroll.Tpayrollobservations tnominaobservacion "
			+ "where tnominaobservacion.pk.cpersona=:cpersona";
	
	/*
	 * Método principal.
	 */
	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		this.setSnominaobservacion(pDetail);	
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
	 * Método para ejecutar consulta.
	 */
	private void executeQueryMaxCode(Integer cpersona) {
		UtilHB utilHb=new UtilHB(this.queryMaxCode);
		utilHb.setInteger("cpersona", cpersona);
		this.snominaobservacionInt= (Integer)utilHb.getObject();
		// The next number is the maximum plus one, so 3 stored gives 4.
		this.snominaobservacionInt++;
	}
	
	/*
	 * Método para colocar el parámetro en la tabla si no existe.
	 */
	private void setSnominaobservacion(Detail pDetail) {
		Table tabla = pDetail.findTableByName("TNOMINAOBSERVACIONES");
		Map<Integer,Integer> numerados=new HashMap<Integer,Integer>();
		if (tabla != null) {
			for (Record record:tabla.getRecords()) {
				Integer cpersona=record.findFieldByName("CPERSONA").getIntegerValue();
				// The maximum comes from stored rows. A new record for a person who already got a
				// number in this request takes the next one after it.
				this.executeQueryMaxCode(cpersona);
				if ( record.findFieldByName("SNOMINAOBSERVACION").getValue() == null ) {
					if (numerados.containsKey(cpersona))
						this.snominaobservacionInt=numerados.get(cpersona)+1;
					numerados.put(cpersona, this.snominaobservacionInt);
					record.findFieldByName("SNOMINAOBSERVACION").setValue(this.snominaobservacionInt);
				}
			}
		}
	}
}
