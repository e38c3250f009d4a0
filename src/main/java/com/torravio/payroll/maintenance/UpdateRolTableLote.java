/*
 * Writes one value into a named column of trol02 for the current row of one person on one payroll
 * date. executeNormal reads the column name, date, person and value, and evalField makes each of
 * them mandatory. updateRecord checks the column name, formats it into the UPDATE, binds the rest
 * as parameters and raises an error when no row changed. executeReverse changes nothing.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.helper.Constant;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;

import org.hibernate.SQLQuery;

/**
 * Actualiza una columna especifica de TROL02 para una persona y fecha de rol.
 */
public class UpdateRolTableLote extends MaintenanceCommand {

	private static final String TABLE = "trol02";

	/**
	 * MessageFormat fills {0} with the table and {1} with the column, e.g. SUELDO gives UPDATE
	 * trol02 SET SUELDO =:vvalornovedad WHERE ... with the date, person and expiry still bound as
	 * parameters.
	 */
	private static final String HQL_NOVEDADES = "UPDATE {0} SET {1} =:vvalornovedad WHERE fecharol=:vfecharol AND cpersona=:vcpersona AND fhasta=:vtimestamp";

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {

		// NOMBREARCHIVO carries the column to update, not a file name; the cast needs a String
		// value.
		String column = (String) evalField(pDetail, "NOMBREARCHIVO");

		Date fecharol = BeanManager.convertObject(evalField(pDetail, "FECHAROL"), Date.class);

		// CPERSONA must arrive as a numeric String; anything else fails in the cast or in
		// parseLong.
		Long cpersona = Long.parseLong((String) evalField(pDetail, "CPERSONA"));

		BigDecimal valornovedad = BeanManager.convertObject(evalField(pDetail, "VALORNOVEDAD"),
				BigDecimal.class);

		updateRecord(column, fecharol, cpersona, valornovedad);

		return pDetail;
	}

	private void updateRecord(String column, Date fecharol, Long cpersona, BigDecimal valornovedad) {

		// el nombre de columna se inserta en el SQL, solo se aceptan identificadores
		if (!column.matches("[A-Za-z0-9_$#]*"))
			throw new TorravioException("CON010", "PARAMETRO {0} NO ENVIADO O ENVIADO CON FORMATO ERRONEO",
					new Object[] { "NOMBREARCHIVO" });

		SQLQuery query = Helper
				.createSQLQuery(MessageFormat.format(HQL_NOVEDADES, TABLE, column));

		query.setDate("vfecharol", fecharol);

		query.setLong("vcpersona", cpersona);

		query.setBigDecimal("vvalornovedad", valornovedad);

		// Restricts the update to the row with the default expiry, leaving expired versions of the
		// same person and date unchanged.
		query.setTimestamp("vtimestamp", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		Integer records = query.executeUpdate();

		// The update count is compared with Constant.BD_ZERO_INTEGER; a count not above it raises
		// NMA001 naming the date, person and table.
		if (records.compareTo(Constant.BD_ZERO_INTEGER) <= Constant.BD_ZERO_INTEGER)
			throw new TorravioException("NMA001",
					"NO EXISTE REGISTRO CON FECHAROL {0}, CPERSONA: {1} EN LA TABLA {2}",
					new Object[] { fecharol.toString(), cpersona, TABLE });

	}

	/**
	 * A missing field or a null value raises CON010 naming the field, so executeNormal never
	 * receives null.
	 */
	private Object evalField(final Detail pDetail, final String field) {

		final Field fieldDetail = pDetail.findFieldByName(field);

		if (fieldDetail == null || fieldDetail.getValue() == null)
			throw new TorravioException("CON010", "PARAMETRO {0} NO ENVIADO O ENVIADO CON FORMATO ERRONEO",
					new Object[] { field });

		return fieldDetail.getValue();

	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}
}
