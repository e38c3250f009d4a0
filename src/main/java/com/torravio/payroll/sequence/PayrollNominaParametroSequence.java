/*
 * Assigns a four-digit payroll parameter code. When TNOMINAPARAMETROS is present with an empty
 * CCODIGOPARAMETRO criterion, it computes the stored maximum plus one. It writes that code to the
 * criterion, to its null record fields and to null fields in TPARAMETRONOMINA. Without
 * TNOMINAPARAMETROS, only TPARAMETRONOMINA is filled, from a cached code or from its own
 * criterion. Reversal changes nothing.
 */
package com.torravio.payroll.sequence;

import com.torravio.common.ApplicationDates;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class PayrollNominaParametroSequence extends MaintenanceCommand {
	private String ccodigoParametro="CCODIGOPARAMETRO";
	private String formateador="%04d";
	/**
	 * Cached next code, computed at most once per instance.
	 */
	private Integer ccodigoParametroInt;
	/**
	 * The maximum code among rows whose fhasta equals the bound timestamp, or 0 when there are
	 * none.
	 */
	private String queryMaxCode="select coalesce(max((tnominaparametros.pk.ccodigoparametro)),0) as maximo"
								+" from com.torravio.hb.persistence.payroll.Tparameterpayroll tnominaparametros"
								+" where tnominaparametros.pk.fhasta=:fhasta";
	/*
	 * Método principal.
	 */
	public Detail executeNormal(Detail pDetail) throws Exception {
		this.setCCodigoParametro(pDetail);
		return pDetail;
	}

	/*
	 * Método para reversar transaccion.
	 */
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	/*
	 * Método para ejecutar query.
	 */
	private void executeQueryMaxCode() {
		UtilHB utilHb=new UtilHB(this.queryMaxCode);
		// The query is skipped once a code is cached. For example, a maximum of 7 becomes 8,
		// formatted as "0008".
		if(utilHb != null && this.ccodigoParametroInt == null ){
			utilHb.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			this.ccodigoParametroInt=Integer.parseInt(utilHb.getObject().toString());
			this.ccodigoParametroInt++;
		}
	}

	/*
	 * Método para colocar el parametro en ambas tablas.
	 */
	private void setCCodigoParametro(Detail pDetail) {
		Table tnominaparametros = pDetail.findTableByName("TNOMINAPARAMETROS");
		// The header table decides the path: with it, both tables are handled, and without it,
		// only TPARAMETRONOMINA.
		if (tnominaparametros != null) 
			this.setCCodigoParametro1(tnominaparametros, pDetail);
		else {
			Table tparametronomina = pDetail.findTableByName("TPARAMETRONOMINA");
			this.setCCodigoParametro2(tparametronomina);
		}// termina si es caso 2
	}

	/*
	 * Método para colocar el parámetro en ambas tablas.
	 */
	private void setCCodigoParametro1(Table tnominaparametros, Detail pDetail) {
		// A new code is generated only when the header criterion is empty.
		if (tnominaparametros.findCriterionByName(this.ccodigoParametro).getValue() == null) {
			this.executeQueryMaxCode();
			// The criterion is written first so the guard on TPARAMETRONOMINA below sees a value.
			tnominaparametros.findCriterionByName(this.ccodigoParametro).setValue(String.format(this.formateador, ccodigoParametroInt));
			for (Record record : tnominaparametros.getRecords()) {
				Field field = record.findFieldByName(this.ccodigoParametro);
				if (field.getValue() == null)
					field.setValue(String.format(this.formateador, ccodigoParametroInt));
			}
		}
		Table tparametronomina = pDetail.findTableByName("TPARAMETRONOMINA");
		// Child rows are filled only once the header has a code.
		if (tparametronomina != null
				&& tnominaparametros.findCriterionByName(this.ccodigoParametro).getValue() != null) {
			for (Record record : tparametronomina.getRecords()) {
				Field field = record.findFieldByName(this.ccodigoParametro);
				// A null field takes the cached code when one exists.
				if (field.getValue() == null && this.ccodigoParametroInt != null)
					field.setValue(String.format(this.formateador, ccodigoParametroInt));
				// Otherwise the field takes TPARAMETRONOMINA's own criterion value. This test runs
				// only if the previous one left the field null.
				if (field.getValue() == null && this.ccodigoParametroInt == null)
					field.setValue(tparametronomina.findCriterionByName(this.ccodigoParametro).getValue());
			} 
		} 
	} //termina si la tabla es tnominaparametros

	/*
	 * Método para colocar el parámetro en una tabla.
	 */
	private void setCCodigoParametro2(Table tparametronomina) {
		// No code is generated here. Null fields copy the cached code from an earlier call on this
		// instance, or else this table's criterion value.
		if (tparametronomina != null && tparametronomina.findCriterionByName(this.ccodigoParametro).getValue() != null) {
			for (Record record : tparametronomina.getRecords()) {
				Field field = record.findFieldByName(this.ccodigoParametro);	
				if (field.getValue() == null && this.ccodigoParametroInt != null)
					field.setValue(String.format(this.formateador, ccodigoParametroInt));
				if (field.getValue() == null && this.ccodigoParametroInt == null)
					field.setValue(tparametronomina.findCriterionByName(this.ccodigoParametro).getValue());
			} 
		}
	}	//termina si es caso 2
	
}
