/*
 * Copies per-person values from the GTNOMINANOVEDADES table of the request into one column of the
 * payroll table named TROL plus the payroll code. insertTable validates the payroll code and the
 * column abbreviation taken from the Detail. It then issues one UPDATE per record, setting that
 * column to VALORNOVEDAD for the record's CPERSONA on the current row of the roll date.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.sql.Timestamp;

import org.hibernate.SQLQuery;

public class InsertTableFromData extends MaintenanceCommand {

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		insertTable(pDetail);
		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	/**
	 * The payroll code and the column name are both concatenated into SQL, so each must be a
	 * non-empty run of letters, digits, _, $ or #, else IllegalArgumentException.
	 */
	private static String identificador(String pNombre) {
		if (pNombre == null || !pNombre.matches("[A-Za-z0-9_$#]+")) {
			throw new IllegalArgumentException("Identificador no valido: " + pNombre);
		}
		return pNombre;
	}

	private void insertTable(Detail pDetail) {

		Timestamp fechaRol = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL").getValue(),
				Timestamp.class);
		String ccodigonomina = identificador(BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(),
				String.class));
		Integer company = pDetail.getCompany();
		String abreviado = identificador(BeanManager.convertObject(pDetail.findFieldByName("ABREVIADO").getValue(),
				String.class));

		Table gtnominanovedad = pDetail.findTableByName("GTNOMINANOVEDADES");

		// The column to update is named by the parameter's abbreviation
		for (Record record : gtnominanovedad.getRecords()) {
			String updateTRol = "UPDATE TROL" + ccodigonomina + " SET " + abreviado + " =:valornovedad"
					+ " WHERE CPERSONA_COMPANIA=:company" + " AND CCODIGOROL=:ccodigoNomina" + " AND FECHAROL=:fechaRol"
					+ " AND CPERSONA=:cpersona AND FHASTA=:fhasta";

			SQLQuery queryUp = Helper.createSQLQuery(updateTRol);
			// VALORNOVEDAD is parsed from its string form as a double, so "125.50" binds 125.5; a
			// non-numeric value throws NumberFormatException.
			queryUp.setDouble("valornovedad", Double.valueOf(record.findFieldByName("VALORNOVEDAD").getValue()
					.toString()));
			queryUp.setInteger("company", company);
			queryUp.setString("ccodigoNomina", ccodigonomina);
			queryUp.setDate("fechaRol", fechaRol);
			queryUp.setInteger("cpersona", Integer.parseInt(record.findFieldByName("CPERSONA").getValue().toString()));
			// Only the row whose FHASTA is the default expiry timestamp is updated.
			queryUp.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			queryUp.executeUpdate();
		}
	}
}
