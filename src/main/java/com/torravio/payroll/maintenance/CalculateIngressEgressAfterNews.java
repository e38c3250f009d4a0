/*
 * Recomputes, for each person row in the current payroll's TROL table, the sum of the income
 * columns, the sum of the deduction columns and their difference, and writes the results back with
 * native updates. The current payroll code comes from the Tperiodpayroll row flagged as current,
 * and the payroll date comes from the FECHAROL field of the incoming Detail. findIncomes lists the
 * column names that are active for that date's month in each parameter group, and setIngressEgress
 * then sums those columns for one person. The column lists, the payroll code, the company and the
 * date are instance fields filled by calculateIngressEgressAfterNews and read by setIngressEgress,
 * so that method must run first.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.hb.persistence.payroll.Tperiodpayroll;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

/**
 * Maintenance command whose normal execution rewrites the payroll totals; reverse execution does
 * nothing.
 */
public class CalculateIngressEgressAfterNews extends MaintenanceCommand {

	private String ccodigoNomina;

	private Integer company;

	private Date fechaRol;

	/**
	 * Prefix of the native query that lists persons; calculateIngressEgressAfterNews appends the
	 * table name and the ORDER BY clause and reassigns this field.
	 */
	private String queryRol = "SELECT CPERSONA FROM ";

	/**
	 * Table-name prefix; the payroll code is appended to it, so code A1 gives TROLA1.
	 */
	private String trol = "TROL";

	/**
	 * HQL for the payroll period whose nominaactual is "1" and whose fhasta is the default expiry
	 * timestamp; getObject's single result is cast to Tperiodpayroll.
	 */
	private String queryCheck="FROM com.torravio.hb.persistence.payroll.Tperiodpayroll payroll WHERE payroll.nominaactual=:nominaActual AND payroll.pk.fhasta=:fhasta";

	private String companyString = "company";

	private String fhastaString = "fhasta";

	private String cpersonaString = "cpersona";

	private String ccodigoNominaString = "ccodigonomina";

	/**
	 * Returns the abbreviated column names of one parameter group for one payroll code, ordered by
	 * parameter code. :ref is a two-digit month, decode picks that month's flag column, and only
	 * parameters flagged '1' are kept, so a parameter switched off for March is left out when ref
	 * is 03.
	 */
	private String consulta = "SELECT tnompar.abreviado "
			+ "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom "
			+ "WHERE tnompar.pk.fhasta=:fhasta and "
			+ "tnompar.cgruponomina=:cgruponomina and "
			+ "tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania and "
			+ "tnompar.pk.fhasta=tparnom.pk.fhasta and "
			+ "tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro and "
			+ "tparnom.pk.ccodigonomina=:ccodigonomina and "
			+ "decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' "
			+ "ORDER BY tnompar.pk.ccodigoparametro";

	/**
	 * Filled before setIngressEgress runs; their order fixes the select-list positions read back
	 * there.
	 */
	private List<String> ingresosString = new ArrayList<String>();

	private List<String> egresosString = new ArrayList<String>();

	@Override
	public Detail executeNormal(final Detail pDetail) throws Exception {
		this.calculateIngressEgressAfterNews(pDetail);
		return pDetail;
	}

	@Override
	public Detail executeReverse(final Detail pDetail) throws Exception {
		return pDetail;
	}

	@SuppressWarnings("unchecked")
    private void calculateIngressEgressAfterNews(Detail	pDetail) throws Exception {
			// Finds the current payroll period; its payroll code names the TROL table and filters
			// both parameter lookups.
			UtilHB utilHb = new UtilHB(this.queryCheck);
		    utilHb.setString("nominaActual","1");
		    utilHb.setTimestamp("fhasta",ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		    Tperiodpayroll tpp=(Tperiodpayroll)utilHb.getObject();

		    ccodigoNomina=tpp.getPk().getCcodigonomina();
			// FECHAROL must be present with a value, otherwise evalField throws CON010; the value
			// is converted to java.sql.Date.
			fechaRol = BeanManager.convertObject(
					this.evalField(pDetail, "FECHAROL"), Date.class);
			company = pDetail.getCompany();
			// G07 holds the income columns, G08 the deduction columns
			ScrollableResults scroll = this.findIncomes(ccodigoNomina, new java.sql.Date(fechaRol.getTime()),"G07");
			if (scroll != null) {
				while (scroll.next()) {
					ingresosString.add(scroll.get(0).toString());
				}
			}
			scroll.close();
			scroll = this.findIncomes(ccodigoNomina, new java.sql.Date(fechaRol
					.getTime()),"G08");
			if (scroll != null) {
				while (scroll.next()) {
					egresosString.add(scroll.get(0).toString());
				}
			}
			scroll.close();
			// Builds the person query; for example, code A1 gives SELECT CPERSONA FROM TROLA1
			// ORDER BY CPERSONA.
			trol += ccodigoNomina;
			queryRol = queryRol + trol + " ORDER BY CPERSONA";
			SQLQuery query = Helper.createSQLQuery(queryRol);
			ScrollableResults scrollPersona = query.scroll();
			if (scrollPersona != null) {
				while (scrollPersona.next()){
					// Each person code is read as text, parsed to Integer, and that person's
					// totals are recomputed.
					this.setIngressEgress(Integer.valueOf(scrollPersona.get(0).toString()));
				}
			}
			scrollPersona.close();
		
	}

	/**
	 * Runs consulta for one group and payroll code, binding ref to pDate formatted as MM, so 15
	 * March gives "03". It returns an open scroll that the caller iterates and closes.
	 */
	private ScrollableResults findIncomes(String pProfile, Date pDate,String pGrupo) throws Exception {
			UtilHB query = new UtilHB(this.consulta);
			query.setString("cgruponomina",pGrupo);
			query.setString(this.ccodigoNominaString, pProfile);
			SimpleDateFormat mes = new SimpleDateFormat("MM");
			query.setString("ref", mes.format(pDate));
			query.setTimestamp(this.fhastaString,ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
			return query.getScroll();
	}

	/**
	 * Returns the named field's value, or throws CON010 naming the field when the field or its
	 * value is absent.
	 */
	private Object evalField(Detail pDetail, String pField) throws Exception {
		Field field = pDetail.findFieldByName(pField);
		if ((field != null) && (field.getValue() != null)) {
			return field.getValue();
		}
		throw new TorravioException("CON010",
				"PARAMETRO {0} NO ENVIADO O ENVIADO CON FORMATO ERRONEO",
				new Object[] { pField });
	}

	/**
	 * For one person, sums the income columns into TOTALINGRESOS, then the deduction columns into
	 * TOTALEGRESOS, then writes LIQUIDO as their difference; each update matches company, payroll
	 * code, payroll date, person and fhasta.
	 */
	private void setIngressEgress(Integer cpersona) throws Exception {
		Double valorIngreso = Double.valueOf(0);
		Double valorEgreso = Double.valueOf(0);
		Double valorLiquido = Double.valueOf(0);
		String sqlIngresos = "SELECT ";
		// Builds SELECT col1, col2, ..., CPERSONA, so positions 0 to n-1 hold the listed columns
		// and CPERSONA comes last; with an empty list only CPERSONA is selected and the sum stays
		// 0.
		for (int i = 0; i < ingresosString.size(); i++) {
			sqlIngresos += ingresosString.get(i) + ", ";
		}
		sqlIngresos += "CPERSONA FROM TROL" + ccodigoNomina
				+ " WHERE CPERSONA=:cpersona AND FHASTA=:fhasta";
		SQLQuery queryIngresos = Helper.createSQLQuery(sqlIngresos);
		queryIngresos.setInteger(cpersonaString, cpersona.intValue());
		queryIngresos.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scrollIngresos = queryIngresos.scroll();
		if (scrollIngresos != null) {
			while (scrollIngresos.next()) {
				// Parses each column's string form and adds it, e.g. 1200.5 and 300 give 1500.5;
				// the running total is declared outside the row loop, so with several matching
				// rows each update writes the sum so far.
				for (int i = 0; i < ingresosString.size(); i++) {
					valorIngreso += Double.valueOf(scrollIngresos.get(i)
							.toString());
				}
				String updateIngreso = "UPDATE TROL" + ccodigoNomina + " SET "
						+ "TOTALINGRESOS"
						+ "=:valor WHERE CPERSONA_COMPANIA=:" + companyString
						+ " AND CCODIGOROL=:" + ccodigoNominaString
						+ " AND FECHAROL=:fechaRol AND CPERSONA=:"
						+ cpersonaString + " AND FHASTA=:" + fhastaString;
				SQLQuery queryUpdateIngresos = Helper
						.createSQLQuery(updateIngreso);
				queryUpdateIngresos.setDouble("valor", valorIngreso);
				queryUpdateIngresos.setInteger(companyString, company.intValue());
				queryUpdateIngresos.setString(ccodigoNominaString,
						ccodigoNomina);
				// The payroll date is bound as a timestamp against FECHAROL.
				queryUpdateIngresos.setTimestamp("fechaRol", fechaRol);
				queryUpdateIngresos.setInteger(cpersonaString, cpersona
						.intValue());
				queryUpdateIngresos.setTimestamp(fhastaString,
						ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				queryUpdateIngresos.executeUpdate();
			}
		}
		scrollIngresos.close();
		String sqlEgresos = "SELECT ";
		for (int j = 0; j < egresosString.size(); j++) {
			sqlEgresos += egresosString.get(j) + ", ";
		}
		sqlEgresos += "CPERSONA FROM TROL" + ccodigoNomina
				+ " WHERE CPERSONA=:cpersona AND FHASTA=:fhasta";
		SQLQuery queryEgresos = Helper.createSQLQuery(sqlEgresos);
		queryEgresos.setInteger(cpersonaString, cpersona.intValue());
		queryEgresos.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		ScrollableResults scrollEgresos = queryEgresos.scroll();
		if (scrollEgresos != null) {
			while (scrollEgresos.next()) {
				for (int j = 0; j < egresosString.size(); j++) {
					valorEgreso += Double.valueOf(scrollEgresos.get(j)
							.toString());
				}
				String updateEgreso = "UPDATE TROL" + ccodigoNomina + " SET "
						+ "TOTALEGRESOS"
						+ "=:valor WHERE CPERSONA_COMPANIA=:" + companyString
						+ " AND CCODIGOROL=:" + ccodigoNominaString
						+ " AND FECHAROL=:fechaRol AND CPERSONA=:"
						+ cpersonaString + " AND FHASTA=:" + fhastaString;
				SQLQuery queryUpdateEgresos = Helper.createSQLQuery(updateEgreso);
				queryUpdateEgresos.setDouble("valor", valorEgreso);
				queryUpdateEgresos.setInteger(companyString, company.intValue());
				queryUpdateEgresos.setString(ccodigoNominaString,
						ccodigoNomina);
				queryUpdateEgresos.setTimestamp("fechaRol", fechaRol);
				queryUpdateEgresos.setInteger(cpersonaString, cpersona
						.intValue());
				queryUpdateEgresos.setTimestamp(fhastaString,
						ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				queryUpdateEgresos.executeUpdate();
			}
		}
		scrollEgresos.close();
		// Net equals income minus deductions, e.g. 1500.5 - 400 = 1100.5; this update runs even
		// when no row matched, and then it writes 0.
		valorLiquido = valorIngreso - valorEgreso;
		String updateLiquido = "UPDATE TROL"
				+ ccodigoNomina
				+ " SET "
				+ "LIQUIDO"
				+ "=:valor WHERE CPERSONA_COMPANIA=:"
				+ companyString
				+ " AND CCODIGOROL=:"
				+ ccodigoNominaString
				+ " AND FECHAROL=:fechaRol AND CPERSONA=:"
				+ cpersonaString
				+ " AND FHASTA=:" + fhastaString;
		SQLQuery queryUpdateLiquido = Helper.createSQLQuery(updateLiquido);
		queryUpdateLiquido.setDouble("valor", valorLiquido);
		queryUpdateLiquido.setInteger(companyString, company.intValue());
		queryUpdateLiquido.setString(ccodigoNominaString, ccodigoNomina);
		queryUpdateLiquido.setTimestamp("fechaRol", fechaRol);
		queryUpdateLiquido.setInteger(cpersonaString, cpersona.intValue());
		queryUpdateLiquido.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		queryUpdateLiquido.executeUpdate();
	}

}
