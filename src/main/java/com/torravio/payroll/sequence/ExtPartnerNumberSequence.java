/*
 * Fills in partner numbers for records being saved. It walks every record of every table in the
 * request and looks for a NUMEROSOCIO field. When that field is unassigned, it is given a value
 * from the STPEREXTNUMEROSOCIO sequence. Reversal leaves the request unchanged.
 */
package com.torravio.payroll.sequence;

import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class ExtPartnerNumberSequence extends MaintenanceCommand {
	public Detail executeNormal(Detail pDetail) throws Exception {
		this.setCpartnerInTable(pDetail);
		return pDetail;
	}

	public void setCpartnerInTable(Detail pDetail) throws Exception {
		Integer numerosocio = null;
		for (Table t : pDetail.getTables()) {
			for (Record r : t.getRecords()) {
				Field f = r.findFieldByName("NUMEROSOCIO");
				if (f != null ) {
					Object val = f.getValue();
					String nS = val == null ? "" : BeanManager
							.convertObject(val, String.class);
					// A null value becomes "", so null, empty and "0" all count as unassigned. Any
					// other value, such as "15", is kept.
					if (nS.compareTo("0") == 0 || nS.compareTo("") == 0) {
						// The sequence is read at most once per call, so every unassigned
						// NUMEROSOCIO in one request gets the same number.
						if (numerosocio == null) {
							numerosocio = Helper.nextValue("STPEREXTNUMEROSOCIO");
						}
						// When the sequence yields null, 1 is used instead.
						f.setValue(numerosocio != null ? numerosocio.intValue() : 1);
					}
				}
			}
		}
	}
	
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}
	
}
