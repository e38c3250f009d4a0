/*
 * Assigns a four-digit formula code to a formula header and its child parameter and datos-ficha
 * rows. When the TNOMINAFORMULA criterion is empty, it computes the next code from the stored
 * maximum and writes it to the criterion. It then writes that code to every null record field.
 * Child tables get the same code, or else their own criterion value. Reversal changes nothing.
 */
package com.torravio.payroll.sequence;

import com.torravio.common.ApplicationDates;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class FomulaSecuence extends MaintenanceCommand {
	
	/**
	 * Next code. It is set once by executeQuery and then reused for the rest of this instance's
	 * life.
	 */
	private Integer forSecInt;
	private String cnominaFormula="CNOMINAFORMULA";
	/**
	 * Zero-pads to four digits, so 42 becomes "0042".
	 */
	private String formateador="%04d";
	
	/**
	 * Coalesce turns an empty result into 0, so the first code produced is 1.
	 */
	private String queryMaxSec = "select coalesce(max(tnomfor.pk.cnominaformula),0) as maximo"
								+ " from com.torravio.hb.persistence.payroll.Tformulapayroll tnomfor"
								+ " where tnomfor.pk.fhasta=:fhasta";

	public Detail executeNormal(Detail pDetail) throws Exception {
		this.setSecuence(pDetail);
		return pDetail;
	}

	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}
	
	private void executeQuery(){
		UtilHB query=new UtilHB(this.queryMaxSec);
		// Runs only while no code is cached. The result text is parsed and incremented, so a
		// maximum of 41 yields 42.
		if(query != null & this.forSecInt == null){
			query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			this.forSecInt= Integer.parseInt(query.getObject().toString());
			this.forSecInt++;
		}
	}
	
	private void setSecuence(Detail pDetail){
			Table tnominaformula=pDetail.findTableByName("TNOMINAFORMULA");
			if(tnominaformula!=null){
				Table tnominaformulaparametro=pDetail.findTableByName("TNOMINAFORMULAPARAMETRO");
				Table tnominaformuladatosficha=pDetail.findTableByName("TNOMINAFORMULADATOSFICHA");
				// Only an empty header criterion triggers numbering. A code that is already
				// supplied is only propagated.
				if(tnominaformula.findCriterionByName(this.cnominaFormula).getValue()==null){
					this.executeQuery();
					// The criterion is set before the child tables are checked, so their non-null
					// guards below pass.
					tnominaformula.findCriterionByName(this.cnominaFormula).setValue(String.format(this.formateador,forSecInt));
					for(Record record:tnominaformula.getRecords()){
						Field field=record.findFieldByName(this.cnominaFormula);
						// Records that already carry a code keep it.
						if(field.getValue()==null)
							field.setValue(String.format(this.formateador,forSecInt));
					}
				}
				// Each null child field takes the generated code if one exists, and otherwise the
				// child table's own criterion value.
				if(tnominaformulaparametro!=null && tnominaformula.findCriterionByName(this.cnominaFormula).getValue()!=null){
					for(Record record:tnominaformulaparametro.getRecords()){
						Field field=record.findFieldByName(this.cnominaFormula);
						if(field.getValue()==null && this.forSecInt!=null)
							field.setValue(String.format(this.formateador,forSecInt));
						// This re-tests the field, so it applies only when the previous line left
						// the field null.
						if(field.getValue()== null && this.forSecInt==null)
							field.setValue(tnominaformulaparametro.findCriterionByName(this.cnominaFormula).getValue());
					}
				}
				if(tnominaformuladatosficha!=null && tnominaformula.findCriterionByName(this.cnominaFormula).getValue()!=null){
					for(Record record:tnominaformuladatosficha.getRecords()){
						Field field=record.findFieldByName(this.cnominaFormula);
						if(field.getValue()==null && this.forSecInt!=null)
							field.setValue(String.format(this.formateador,forSecInt));
						if(field.getValue()== null && this.forSecInt==null)
							field.setValue(tnominaformuladatosficha.findCriterionByName(this.cnominaFormula).getValue());
					}
				}
			}else{//termina si la tabla se llama tnominaformula
				// Without a header, each child table is filled only when its own criterion holds a
				// value.
				Table tnominaformulaparametro=pDetail.findTableByName("TNOMINAFORMULAPARAMETRO");
				Table tnominaformuladatosficha=pDetail.findTableByName("TNOMINAFORMULADATOSFICHA");
				if(tnominaformulaparametro != null && tnominaformulaparametro.findCriterionByName(this.cnominaFormula).getValue()!=null){
					for(Record record:tnominaformulaparametro.getRecords()){
						Field field=record.findFieldByName(this.cnominaFormula);
						if(field.getValue()==null && this.forSecInt!=null)
							field.setValue(String.format(this.formateador,forSecInt));
						if(field.getValue()== null && this.forSecInt==null)
							field.setValue(tnominaformulaparametro.findCriterionByName(this.cnominaFormula).getValue());
					}
				}
				if(tnominaformuladatosficha!=null && tnominaformuladatosficha.findCriterionByName(this.cnominaFormula).getValue()!=null){
					for(Record record:tnominaformuladatosficha.getRecords()){
						Field field=record.findFieldByName(this.cnominaFormula);
						if(field.getValue()==null && this.forSecInt!=null)
							field.setValue(String.format(this.formateador,forSecInt));
						if(field.getValue()== null && this.forSecInt==null)
							field.setValue(tnominaformuladatosficha.findCriterionByName(this.cnominaFormula).getValue());
					}
				}
			}
		}
}
