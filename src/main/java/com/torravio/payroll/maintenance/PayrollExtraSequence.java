/*
 * Fills in the CNOMINAEXTRA code of a detail before it is saved. When the TNOMINAEXTRA criterion
 * is empty, executeNormal takes the stored maximum plus one, puts it on that criterion and on
 * every record field still null, and passes the same code to TNOMINAEXTRAPARAMETRO when that table
 * is present with an empty criterion. With only TNOMINAEXTRAPARAMETRO present, its records take
 * the code already on its criterion. Reverse returns the detail unchanged.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class PayrollExtraSequence extends MaintenanceCommand {

	/**
	 * Computed once per instance and reused by later calls, since executeQueryMaxCode only queries
	 * while it is null.
	 */
	private Integer cnominaextraInt;

	/**
	 * Casts the stored code to integer before taking the maximum, and coalesce turns an empty
	 * table into 0, so the parse below always gets a number.
	 */
	private String queryMaxCode = "select coalesce(max(cast(tnominaextra.pk.cnominaextra as integer)),0) as maximo from com.torravio.hb.persistence.payroll.Textrapayroll tnominaextra";

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		this.setCNominaExtra(pDetail); // LLAMADA AL METODO QUE INSERTA EL
										// CODIGO AL DETALLE
		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	/**
	 * Next code is the stored maximum plus one: a maximum of 7 gives 8, an empty table gives 1.
	 */
	private void executeQueryMaxCode() {
		UtilHB utilHB = new UtilHB(this.queryMaxCode);

		if (utilHB != null) {
			if (this.cnominaextraInt == null) {
				this.cnominaextraInt = Integer.parseInt(utilHB.getObject().toString());
				this.cnominaextraInt = this.cnominaextraInt + 1;

			}
		}
	}

	private void setCNominaExtra(Detail pDetail) {
		Table tablaNominaExtra = pDetail.findTableByName("TNOMINAEXTRA");

		if (tablaNominaExtra != null) {
			Table tablaNominaExtraParametro = pDetail.findTableByName("TNOMINAEXTRAPARAMETRO");

			if (tablaNominaExtraParametro != null) {
				// A value already on the criterion means the code is known, so nothing is
				// generated or copied.
				if (tablaNominaExtra.findCriterionByName("CNOMINAEXTRA").getValue() == null) {
					this.executeQueryMaxCode();
					tablaNominaExtra.findCriterionByName("CNOMINAEXTRA")
							.setValue(this.cnominaextraInt);

					// Only fields still null take the new code; a value already on a record is
					// kept.
					for (Record record : tablaNominaExtra.getRecords()) {
						Field field = record.findFieldByName("CNOMINAEXTRA");

						if (field.getValue() == null) {
							field.setValue(this.cnominaextraInt);
						}
					}

					// The parameter table gets the same code as its parent so both keys match.
					if (tablaNominaExtraParametro.findCriterionByName("CNOMINAEXTRA")
							.getValue() == null) {
						tablaNominaExtraParametro
								.findCriterionByName("CNOMINAEXTRA")
								.setValue(this.cnominaextraInt);

						for (Record record : tablaNominaExtraParametro.getRecords()) {
							Field field = record.findFieldByName("CNOMINAEXTRA");

							if (field.getValue() == null) {
								field.setValue(this.cnominaextraInt);
							}
						}

					}
				}
			} else {
				// Same path as above for a detail without a parameter table.
				if (tablaNominaExtra.findCriterionByName("CNOMINAEXTRA").getValue() == null) {
					this.executeQueryMaxCode();
					tablaNominaExtra.findCriterionByName("CNOMINAEXTRA")
							.setValue(this.cnominaextraInt);

					for (Record record : tablaNominaExtra.getRecords()) {
						Field field = record.findFieldByName("CNOMINAEXTRA");

						if (field.getValue() == null) {
							field.setValue(this.cnominaextraInt);
						}
					}
				}

			}
		} else {
			// Without the parent table no code is generated; the parameter rows inherit the code
			// already set on their criterion, and nothing happens when that is null.
			Table tablaNominaExtraParametro = pDetail.findTableByName("TNOMINAEXTRAPARAMETRO");

			if (tablaNominaExtraParametro != null) {
				if (tablaNominaExtraParametro.findCriterionByName("CNOMINAEXTRA")
						.getValue() != null) {

					for (Record record : tablaNominaExtraParametro.getRecords()) {
						Field field = record.findFieldByName("CNOMINAEXTRA");

						if (field.getValue() == null) {
							field.setValue(tablaNominaExtraParametro
									.findCriterionByName("CNOMINAEXTRA")
									.getValue());
						}
					}
				}

			}
		}

	}

}
