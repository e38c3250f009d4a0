/*
 * Fills in the CPROCESONOMINA code of a detail. When the tnominaproceso1 criterion is empty,
 * executeNormal takes the stored maximum plus one, puts it on that criterion and on every record
 * field still null, and passes the same code to tnominaprocesoformula1 when that table is present
 * with an empty criterion. With only the formula table present, its records take the code already
 * on its criterion. Reverse returns the detail unchanged.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class PayrollProcessSequence extends MaintenanceCommand {

	/**
	 * Computed once per instance and reused by later calls, since executeQueryMaxCode only queries
	 * while it is null.
	 */
	private Integer cnominaprocesoInt;

	/**
	 * Coalesce makes an empty table yield 0, so the first code is 1; a maximum of 41 gives 42.
	 */
	private String queryMaxCode = "select coalesce(max(tnominaproceso.pk.cprocesonomina),0) as maximo from com.torravio.hb.persistence.payroll.Tprocesspayroll tnominaproceso";

	/**
	 * Name shared by the criterion and the record fields of both tables.
	 */
	private String cprocesoNominaString = "CPROCESONOMINA";

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		this.setCnominaProceso(pDetail); // LLAMADA AL METODO QUE INSERTA EL
										// CODIGO AL DETALLE
		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	private void executeQueryMaxCode() {
		UtilHB utilHB = new UtilHB(this.queryMaxCode);

		if (utilHB != null) {
			if (this.cnominaprocesoInt == null) {
				this.cnominaprocesoInt = Integer.parseInt(utilHB.getObject().toString());
				this.cnominaprocesoInt = this.cnominaprocesoInt + 1;

			}
		}

	}

	private void setCnominaProceso(Detail pDetail) {
		// Tables are looked up by alias here, not by table name.
		Table tabletnominaproceso = pDetail.findTableByAlias("tnominaproceso1");

		if (tabletnominaproceso != null) {
			Table tabletnominaprocesoformula = pDetail.findTableByAlias("tnominaprocesoformula1");

			if (tabletnominaprocesoformula != null) {

				// A value already on the criterion means the code is known, so nothing is
				// generated or copied.
				if (tabletnominaproceso.findCriterionByName(this.cprocesoNominaString).getValue() == null) {
					this.executeQueryMaxCode();
					tabletnominaproceso.findCriterionByName(this.cprocesoNominaString).setValue(this.cnominaprocesoInt);

					for (Record record : tabletnominaproceso.getRecords()) {
						Field field = record.findFieldByName(this.cprocesoNominaString);

						if (field.getValue() == null) {
							field.setValue(this.cnominaprocesoInt);
						}
					}

					// The formula table gets the same code as its process so both keys match; only
					// fields still null are filled.
					if (tabletnominaprocesoformula.findCriterionByName(this.cprocesoNominaString).getValue() == null) {
						tabletnominaprocesoformula.findCriterionByName(this.cprocesoNominaString)
								.setValue(this.cnominaprocesoInt);

						for (Record record : tabletnominaprocesoformula.getRecords()) {
							Field field = record.findFieldByName(this.cprocesoNominaString);

							if (field.getValue() == null) {
								field.setValue(this.cnominaprocesoInt);
							}
						}

					}
				}
			}
		} else {
			// Without the process table no code is generated; formula rows inherit the code
			// already on their criterion, and nothing happens when that is null.
			Table tabletnominaprocesoformula = pDetail.findTableByAlias("tnominaprocesoformula1");

			if (tabletnominaprocesoformula != null) {

				if (tabletnominaprocesoformula.findCriterionByName(this.cprocesoNominaString).getValue() != null) {

					for (Record record : tabletnominaprocesoformula.getRecords()) {
						Field field = record.findFieldByName(this.cprocesoNominaString);

						if (field.getValue() == null) {
							field.setValue(tabletnominaprocesoformula.findCriterionByName(this.cprocesoNominaString)
									.getValue());
						}
					}
				}
			}
		}
	}
}
