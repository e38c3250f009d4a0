/*
 * Recomputes a person's income total, deduction total and net amount on the current row of the
 * roll table TROL<code>. When the detail carries table GTNOMINANOVEDADES, its records are only
 * logged. Otherwise the person comes from CODIGO, and the roll code and date come from
 * PayrollHelper. findIncomes returns the parameter abbreviations of groups G07 and G08 active in
 * the roll month; these are used as column names. setIngress and setEgress each sum their columns
 * and write TOTALINGRESOS or TOTALEGRESOS, and setIngressEgress then writes LIQUIDO as their
 * difference.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.payroll.helper.PayrollHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

public class ReEjecuteIngressEgress extends MaintenanceCommand {

	private static final String KEY = "CODIGO";
	private static final String TABLE = "GTNOMINANOVEDADES";

	/**
	 * {0} is the comma-joined column list and {1} the roll code: columns ["A","B"] with code "02"
	 * give "SELECT A, B, CPERSONA FROM TROL02 WHERE ...". CPERSONA therefore always sits after the
	 * summed columns.
	 */
	private static final String SQLQUERYROL = "SELECT {0}, CPERSONA FROM TROL{1} WHERE CPERSONA=:cpersona AND FHASTA=:fhasta ";
	private static final String TOTALINGRESOS = "TOTALINGRESOS";
	private static final String TOTALEGRESOS = "TOTALEGRESOS";
	private static final String LIQUIDO = "LIQUIDO";

	/**
	 * {0} is the roll code for the table name and {1} the column to write. The WHERE clause
	 * narrows to company, roll code, roll date, person and current version, while SQLQUERYROL
	 * filters only by person and fhasta. MessageFormat treats an apostrophe as a quote character,
	 * so none of these patterns may contain one.
	 */
	private static final String SQLQUERYUPDATEROL = "UPDATE TROL{0} SET {1}=:valor " +
			"WHERE CPERSONA_COMPANIA=:company AND CCODIGOROL=:ccodigonomina AND FECHAROL=:fechaRol " +
			"AND CPERSONA=:cpersona AND FHASTA=:fhasta";
	private static final String TABLEROL = "trol{0}";
	/**
	 * decode maps the two-digit month in :ref to one month column, so "03" keeps only parameters
	 * whose MARZO is '1'. Results come back ordered by parameter code.
	 */
	private static final String HQL_PARAMETERPAYROLL = "SELECT tnompar.abreviado FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, " +
			"com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom WHERE tnompar.pk.fhasta=:fhasta and tnompar.cgruponomina=:cgruponomina and " +
			"tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania and " +
			"tnompar.pk.fhasta=tparnom.pk.fhasta and tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro and " +
			"tparnom.pk.ccodigonomina=:ccodigonomina and " +
			"decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', " +
			"JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' ORDER BY tnompar.pk.ccodigoparametro";

	public Detail executeNormal(Detail detail) throws Exception {
		Table tnomina = detail.findTableByName(TABLE);
		if (tnomina != null)
			this.processIngressEgress(tnomina);
		else {
			// CODIGO must hold a String of digits; otherwise the cast or Long.parseLong throws. A
			// missing or null field is reported by evalField instead.
			Long cpersona = Long.parseLong((String) this.evalField(detail, KEY));
			String codigoNomina = PayrollHelper.getInstance().obtainRolCode();
			// The table name is built from the roll code, for example "trol02" for code "02", and
			// is used to look up the roll date.
			String trol = MessageFormat.format(ReEjecuteIngressEgress.TABLEROL, codigoNomina);
			Timestamp fechaRol = PayrollHelper.getInstance().obtainRolDate(trol);

			this.processIngressEgressLote(cpersona, codigoNomina, fechaRol, detail.getCompany());
		}
		return detail;
	}

	private void processIngressEgressLote(Long cpersona, String ccodigonomina,
										  Timestamp fechaRol, Integer company) throws Exception {
		Date frol = new Date(fechaRol.getTime());

		// The G07 list feeds TOTALINGRESOS and the G08 list feeds TOTALEGRESOS.
		List<String> listIngresos = this.findIncomes(ccodigonomina, frol, "G07");
		List<String> listEgresos = this.findIncomes(ccodigonomina, frol, "G08");

		this.setIngressEgress(cpersona, listIngresos, listEgresos, ccodigonomina, company, fechaRol);
	}

	private BigDecimal setIngress(Long cpersona, List<String> listIngresos, List<String> listEgresos,
								  String ccodigonomina, Integer company, Timestamp fechaRol) {
		BigDecimal valorIngreso = BigDecimal.ZERO;

		// With an empty list no query runs, zero is returned and TOTALINGRESOS is left as it was,
		// but the net is still written using that zero.
		if (!listIngresos.isEmpty()) {
			String sqlIngresos = MessageFormat.format(ReEjecuteIngressEgress.SQLQUERYROL,
					StringUtils.join(listIngresos, ", "), ccodigonomina);
			SQLQuery queryIngresos = Helper.createSQLQuery(sqlIngresos);
			queryIngresos.setLong("cpersona", cpersona);
			queryIngresos.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			ScrollableResults scrollIngresos = queryIngresos.scroll();

			if (scrollIngresos != null) {
				while (scrollIngresos.next()) {
					// The loop stops before the trailing CPERSONA column. Example: with columns
					// A=100 and B=50, valorIngreso becomes 150, and index 2 (CPERSONA) is not
					// added.
					for (int i = 0; i < listIngresos.size(); i++)
						valorIngreso = valorIngreso.add(BeanManager.convertObject(scrollIngresos.get(i),
								BigDecimal.class));

					/* SE ACTUALIZA EL TOTAL DE INGRESOS */
					String updateIngreso = MessageFormat.format(ReEjecuteIngressEgress.SQLQUERYUPDATEROL, ccodigonomina,
							ReEjecuteIngressEgress.TOTALINGRESOS);
					SQLQuery queryUpdateIngresos = Helper.createSQLQuery(updateIngreso);
					queryUpdateIngresos.setBigDecimal("valor", valorIngreso);
					queryUpdateIngresos.setInteger("company", company);
					queryUpdateIngresos.setString("ccodigonomina", ccodigonomina);
					queryUpdateIngresos.setTimestamp("fechaRol", fechaRol);
					queryUpdateIngresos.setLong("cpersona", cpersona);
					queryUpdateIngresos.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

					// The update runs after each row with the running total, so with several rows
					// the last write holds the sum over all of them. When the query returns no
					// row, nothing is written and zero is returned.
					queryUpdateIngresos.executeUpdate();
				}
			}
			scrollIngresos.close();
		}
		return valorIngreso;
	}

	private BigDecimal setEgress(Long cpersona, List<String> listIngresos, List<String> listEgresos,
								 String ccodigonomina, Integer company, Timestamp fechaRol) {
		BigDecimal valorEgreso = BigDecimal.ZERO;

		// Mirrors setIngress for the deduction columns. An empty list leaves TOTALEGRESOS
		// untouched and yields zero.
		if (!listEgresos.isEmpty()) {
			String sqlEgresos = MessageFormat.format(ReEjecuteIngressEgress.SQLQUERYROL,
					StringUtils.join(listEgresos, ", "), ccodigonomina);
			SQLQuery queryEgresos = Helper.createSQLQuery(sqlEgresos);
			queryEgresos.setLong("cpersona", cpersona);
			queryEgresos.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			ScrollableResults scrollEgresos = queryEgresos.scroll();

			if (scrollEgresos != null) {
				while (scrollEgresos.next()) {
					// Index j stops before the trailing CPERSONA column, as in setIngress.
					for (int j = 0; j < listEgresos.size(); j++)
						valorEgreso = valorEgreso.add(BeanManager.convertObject(scrollEgresos.get(j),
								BigDecimal.class));

					/* SE ACTUALIZA EL TOTAL DE EGRESOS */
					String updateEgreso = MessageFormat.format(ReEjecuteIngressEgress.SQLQUERYUPDATEROL, ccodigonomina,
							ReEjecuteIngressEgress.TOTALEGRESOS);
					SQLQuery queryUpdateEgresos = Helper.createSQLQuery(updateEgreso);
					queryUpdateEgresos.setBigDecimal("valor", valorEgreso);
					queryUpdateEgresos.setInteger("company", company);
					queryUpdateEgresos.setString("ccodigonomina", ccodigonomina);
					queryUpdateEgresos.setTimestamp("fechaRol", fechaRol);
					queryUpdateEgresos.setLong("cpersona", cpersona);
					queryUpdateEgresos.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

					queryUpdateEgresos.executeUpdate();
				}
			}
			scrollEgresos.close();
		}
		return valorEgreso;
	}

	private void setIngressEgress(Long cpersona, List<String> listIngresos, List<String> listEgresos,
								  String ccodigonomina, Integer company, Timestamp fechaRol) throws Exception {
		// Both totals must be known before the net can be computed. They are returned even when a
		// column was not updated.
		BigDecimal valorIngreso = this.setIngress(cpersona, listIngresos, listEgresos, ccodigonomina, company, fechaRol);
		BigDecimal valorEgreso = this.setEgress(cpersona, listIngresos, listEgresos, ccodigonomina, company, fechaRol);

		// Example: incomes of 150 and deductions of 40 write 110 to LIQUIDO. When both lists are
		// empty, LIQUIDO is set to zero.
		BigDecimal valorLiquido = valorIngreso.subtract(valorEgreso);
		/* SE ACTUALIZA EL LIQUIDO A PAGAR */

		String updateLiquido = MessageFormat.format(ReEjecuteIngressEgress.SQLQUERYUPDATEROL, ccodigonomina,
				ReEjecuteIngressEgress.LIQUIDO);
		SQLQuery queryUpdateLiquido = Helper.createSQLQuery(updateLiquido);
		queryUpdateLiquido.setBigDecimal("valor", valorLiquido);
		queryUpdateLiquido.setInteger("company", company);
		queryUpdateLiquido.setString("ccodigonomina", ccodigonomina);
		queryUpdateLiquido.setTimestamp("fechaRol", fechaRol);
		queryUpdateLiquido.setLong("cpersona", cpersona);
		queryUpdateLiquido.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		queryUpdateLiquido.executeUpdate();
	}

	/**
	 * Obtiene las abreviaturas de los parámetros del grupo dado que aplican al mes de la fecha.
	 */
	private List<String> findIncomes(String pProfile, Date pDate, String pGrupo) throws Exception {
		UtilHB query = new UtilHB(ReEjecuteIngressEgress.HQL_PARAMETERPAYROLL);
		query.setString("cgruponomina", pGrupo);
		query.setString("ccodigonomina", pProfile);
		// MM yields a two-digit month such as "03" for March, which matches the keys of the decode
		// in HQL_PARAMETERPAYROLL.
		SimpleDateFormat mes = new SimpleDateFormat("MM");
		query.setString("ref", mes.format(pDate));
		query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		// The returned abreviado values become column names in SQLQUERYROL, so they must match
		// columns of the TROL table.
		return query.getList(false);
	}

	private void processIngressEgress(Table tnomina) {
		// Only logs each record; no totals are recomputed on this path.
		for (Record rnomina : tnomina.getRecords()) {
			TorravioLogger.getLogger().info(rnomina.toString());
		}
	}

	private Object evalField(Detail detail, String field) {
		Field fieldDetail = detail.findFieldByName(field);
		// A missing field and a null value are treated alike: both raise CON010 with the field
		// name.
		if (fieldDetail != null && fieldDetail.getValue() != null)
			return fieldDetail.getValue();
		else
			throw new TorravioException("CON010", "PARAMETRO {0} NO ENVIADO O ENVIADO CON FORMATO ERRONEO",
					new Object[] { field });
	}

	public Detail executeReverse(Detail detail) throws Exception {
		return detail;
	}
}
