/*
 * Keeps a person's entry and exit history in tnominaingresosalida, using the TINGRESOSALIDA table
 * of the request. ingresoNominaSalida reads the person code from _CPERSONA. For each record whose
 * CEMPLEADORA is 2, it looks up the current row keyed by person, entry date and the default expiry
 * timestamp. A missing row is created after caducarRegistros expires the person's other open
 * entries. An existing row is expired when CADUCAR is set; otherwise its exit date and
 * observations are updated.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.hb.persistence.payroll.Tincomeoutpayroll;
import com.torravio.hb.persistence.payroll.TincomeoutpayrollKey;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;

import org.hibernate.SQLQuery;

public class InsertIncomeOutPayroll extends MaintenanceCommand {

	private Timestamp fentrada;
	private java.sql.Date fsalida;
	private Integer caducar;

	private Object observacion;

	/**
	 * Entry dates of the person's current rows that have no exit date yet.
	 */
	public static final String SQL_NOMINA = "select fentrada from tnominaingresosalida where cpersona = :cpersona "
			+ " and fhasta = :fhasta and fsalida is null";

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		ingresoNominaSalida(pDetail);
		return pDetail;
	}

	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

	private void ingresoNominaSalida(Detail pDetail) throws Exception {

		Integer codigoPersona = null;
		Timestamp fechaHasta = ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;
		// Used as the start timestamp of any row created in this call.
		Timestamp fechaDesde = ApplicationDates.getDBTimestamp();

		// Marks that an existing row changed and needs saving.
		Boolean band = false;

		Table pTable = pDetail.findTableByName("TINGRESOSALIDA");

		// Without the table nothing happens; records whose CEMPLEADORA is null are skipped.
		if (pTable != null) {

			codigoPersona = BeanManager.convertObject(pDetail.findFieldByNameCreate("_CPERSONA").getValue(),
					Integer.class);
			for (Record record : pTable.getRecords()) {

				Object cEmpleadora = record.findFieldByNameCreate("CEMPLEADORA").getValue();

				if (cEmpleadora != null) {
					Integer cE = BeanManager.convertObject(cEmpleadora, Integer.class);
					// Only records of employer 2 are handled
					if (cE.compareTo(2) == 0) {

						this.fentrada = BeanManager.convertObject(record.findFieldByName("FENTRADA")
								.getValue(), Timestamp.class);
						this.fsalida = BeanManager.convertObject(record.findFieldByName("FSALIDA")
								.getValue(), java.sql.Date.class);
						this.observacion = record.findFieldByName("OBSERVACION").getValue();
						this.caducar = record.findFieldByName("CADUCAR").getIntegerValue();

						// The key holds the entry date as a java.sql.Date and the default expiry
						// timestamp, so only the current version of that entry is found.
						TincomeoutpayrollKey tincomeoutpayrollKey = new TincomeoutpayrollKey(
								codigoPersona, new java.sql.Date(this.fentrada.getTime()), fechaHasta);

						Tincomeoutpayroll tincomeoutpayroll = (Tincomeoutpayroll) Helper.getBean(
								Tincomeoutpayroll.class, tincomeoutpayrollKey);

						if (tincomeoutpayroll == null) {
							// A new entry expires the person's other open entries
							caducarRegistros(codigoPersona, this.fentrada);

							tincomeoutpayroll = new Tincomeoutpayroll(tincomeoutpayrollKey, fechaDesde);
							tincomeoutpayroll.setFsalida(this.fsalida);
							tincomeoutpayroll.setObservaciones(BeanManager.convertObject(this.observacion,
									String.class));
							Helper.saveOrUpdate(tincomeoutpayroll);
						} else {
							// Any non-null CADUCAR value expires the row, whatever the number.
							if (this.caducar != null) {
								Helper.expire(tincomeoutpayroll);

							} else {
								if (tincomeoutpayroll.getFsalida() != this.fsalida) {

									tincomeoutpayroll.setFsalida(this.fsalida == null ? null
											: new Date(this.fsalida.getTime()));
									band = true;
								}

								Object observaciones = tincomeoutpayroll.getObservaciones();

								// Null observations on either side compare as empty strings, so
								// null against "" counts as no change.
								String observacionesGuardadas = observaciones == null ? "" : BeanManager
										.convertObject(observaciones, String.class);

								String observacionesIngresadas = this.observacion == null ? "" : BeanManager
										.convertObject(this.observacion, String.class);

								if (observacionesGuardadas.compareTo(observacionesIngresadas) != 0) {
									tincomeoutpayroll.setObservaciones(observacionesIngresadas);
									band = true;
								}
								if (band) {
									Helper.saveOrUpdate(tincomeoutpayroll);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Expires each current open entry of the person whose entry date differs from fEntrada, so the
	 * entry being inserted stays open.
	 */
	public void caducarRegistros(Integer cpersona, Timestamp fEntrada) throws Exception {
		SQLQuery qry = Helper.getSession().createSQLQuery(SQL_NOMINA);
		qry.setInteger("cpersona", cpersona);
		qry.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		List<Object> ingresos = qry.list();
		if (!ingresos.isEmpty()) {
			for (int i = 0; i < ingresos.size(); i++) {
				Timestamp fe = BeanManager.convertObject(ingresos.get(i), Timestamp.class);
				// The comparison is on the exact timestamp; an entry at the same instant as
				// fEntrada is kept.
				if (fe.compareTo(fEntrada) != 0) {
					TincomeoutpayrollKey tincomeoutpayrollKey = new TincomeoutpayrollKey(cpersona, new Date(
							fe.getTime()), ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
					Tincomeoutpayroll tincomeoutpayroll = (Tincomeoutpayroll) Helper.getBean(Tincomeoutpayroll.class,
							tincomeoutpayrollKey);
					Helper.expire(tincomeoutpayroll);
				}
			}
		}
	}
}
