/*
 * Assigns a new parameter code to a detail: executeNormal reads the highest stored
 * CCODIGOPARAMETRO, adds one and writes the result, padded to four digits, into the
 * CCODIGOPARAMETRO field of every record of every table. Reverse returns the detail unchanged.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class PayrollNominaParametroSequence extends MaintenanceCommand {

	/**
	 * Recomputed by the query on every call.
	 */
	private Integer ccodigoParametroInt;

	private String queryMaxCode = "select coalesce(max((tnominaparametros.pk.ccodigoparametro)),0) as maximo from com.torravio.hb.persistence.payroll.Tparameterpayroll tnominaparametros";

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		this.executeQueryMaxCode(pDetail);

		return pDetail;

	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	/**
	 * The next code is max CCODIGOPARAMETRO plus one, and 1 on an empty table. The stored code is
	 * text, so the maximum is parsed.
	 */
	private void executeQueryMaxCode(Detail pDetail) {
		UtilHB utilHb = new UtilHB(this.queryMaxCode);
		this.ccodigoParametroInt = Integer.parseInt(utilHb.getObject().toString());
		this.ccodigoParametroInt = this.ccodigoParametroInt + 1;

		this.setCCodigoParametro(pDetail);
	}

	private void setCCodigoParametro(Detail pDetail) {

		for (Table t : pDetail.getTables()) {

			for (Record r : t.getRecords()) {

				Field f = r.findFieldByName("CCODIGOPARAMETRO");

				if (f != null) {
					// Pads to four digits, so 12 becomes "0012"; values above 9999 print at full
					// width. Any value already in the field is overwritten.
					f.setValue(String.format("%04d", this.ccodigoParametroInt));
				}

			}
		}

	}

}
