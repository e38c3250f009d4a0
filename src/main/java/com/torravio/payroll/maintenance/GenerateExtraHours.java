/*
 * Computes the pay for each person's extra hours on one payroll run and writes it back to that
 * payroll's run table. executeNormal reads the run date, payroll code and person range from the
 * Detail, and gets the persons to process from PayrollHelper. For each extra-hours row of a
 * person, valorNominaExtra prices one unit and, as a side effect, stores in the abreviadoAplica
 * and adicionalAplica fields the two column names that updateExtra then writes. All run values
 * live in fields of the single shared instance and are overwritten by each run.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.payroll.helper.PayrollHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

public class GenerateExtraHours extends MaintenanceCommand {

	private static GenerateExtraHours instance = null;

	/**
	 * Run date from FECHAROL. It is reused as the FECHAROL key of each update and, as a
	 * java.sql.Date, to select the extra-hours rows.
	 */
	private Timestamp fechaRol;

	/**
	 * Column that receives the amount. valorNominaExtra sets it for the current row, so it must
	 * run before updateExtra.
	 */
	private String abreviadoAplica;

	/**
	 * Column that receives the quantity. It is set together with abreviadoAplica.
	 */
	private String adicionalAplica;

	private String ccodigonomina;

	private Integer company;

	/**
	 * Name of the named parameter that every query here binds to
	 * ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP, so only rows with that fhasta are read or
	 * updated.
	 */
	private String fhastaString = "fhasta";

	private String trol="TROL";

	private List<Integer> personasGenerar = new ArrayList<Integer>();

@Override
public Detail executeNormal(Detail pDetail) throws Exception {

	Long inicio = ApplicationDates.getDBTimestamp().getTime();
    generarHoras(pDetail);
    TorravioLogger.getLogger().info("RETURN FROM GENERATEEXTRAHOURS (5TO)");

    // Integer division truncates: 2500 ms logs as 2 seg.
    Long timeseconds = (ApplicationDates.getDBTimestamp().getTime() - inicio)/1000;
    TorravioLogger.getLogger().info("Tiempo en ejecucion GENERATEEXTRAHOURS :"+timeseconds+" seg");

	return pDetail;
}

/**
 * Nothing is undone; the Detail is returned unchanged.
 */
@Override
public Detail executeReverse(Detail pDetail) throws Exception {

	return pDetail;
}

public static GenerateExtraHours getInstance() throws Exception {

	// Lazy creation under the class lock, so concurrent first calls get the same instance.
	synchronized (GenerateExtraHours.class) {
		if (instance == null) {
			instance = new GenerateExtraHours();
		}
	}

	return instance;
}

private void generarHoras(Detail pDetail) throws Exception {

	fechaRol = BeanManager.convertObject(pDetail.findFieldByName(
			"FECHAROL").getValue(), java.sql.Timestamp.class);

	ccodigonomina = BeanManager.convertObject(pDetail.findFieldByName(
			"CCODIGONOMINA").getValue(), String.class);

	Integer cpersonaDesde = BeanManager.convertObject(pDetail.findFieldByName(
			"CPERSONADESDE").getValue(), Integer.class);

	Integer cpersonaHasta = BeanManager.convertObject(pDetail.findFieldByName(
			"CPERSONAHASTA").getValue(), Integer.class);

	company = pDetail.getCompany();

	// The code is checked before it becomes part of the table name. For example, "01" gives
	// TROL01.
	ccodigonomina = sqlIdentifier(ccodigonomina);

	trol = "TROL"+ccodigonomina;

	personasGenerar =
			PayrollHelper.getInstance().obtainCommonProcessPerson(
					company, cpersonaDesde, cpersonaHasta, trol, fechaRol);

	for (int i = 0; i < personasGenerar.size(); i++) {
		// Each person uses the same run date, truncated to a java.sql.Date for the frol parameter.
		generarHorasPersona(personasGenerar.get(i), new Date(fechaRol.getTime()));
	}

}

private void generarHorasPersona(Integer cpersona, Date frol) throws Exception {

	Double valorFinalHoraExtra = 0.0;

	Double cantidad = 0.0;

	Double valorExtra = 0.0;

	UtilHB utilHb = new UtilHB(queryNominaDatosExtra);

	utilHb.setInteger("cpersona", cpersona);

	utilHb.setString("ccodigonomina", ccodigonomina);

	utilHb.setDate("frol", frol);

	utilHb.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

	ScrollableResults scroll = utilHb.getScroll();

	if (scroll != null) {

		while (scroll.next()) {
			// Column 2 is cantidad and column 1 is cnominaextra, by the order of
			// queryNominaDatosExtra.
			cantidad = Double.valueOf(scroll.get(2).toString());
			valorExtra = valorNominaExtra(scroll.get(1).toString(), cpersona);
			valorFinalHoraExtra = valorExtra * cantidad;
			// For example, a unit value of 3.3333 times 3 hours gives 9.9999, which rounds to
			// 10.0.
			valorFinalHoraExtra = round(valorFinalHoraExtra, 2, BigDecimal.ROUND_HALF_UP);
			// abreviadoAplica and adicionalAplica hold the columns that valorNominaExtra chose for
			// this row.
			updateExtra(cpersona, fechaRol, abreviadoAplica, adicionalAplica, valorFinalHoraExtra, cantidad, company,
					ccodigonomina);
		}

	}
	scroll.close();

}

private static String sqlIdentifier(String name) {

	// The regex needs at least one character, so an empty string throws just as null does. Only
	// letters, digits, _, $ and # pass.
	if (name == null || !name.matches("[A-Za-z0-9_$#]+")) {
		throw new IllegalArgumentException("Nombre de tabla o columna no valido: " + name);
	}
	return name;
}

private static double round(double unrounded, int precision, int roundingMode) {

	// new BigDecimal(double) keeps the exact binary value. So 2.675, stored as 2.67499…, rounds
	// HALF_UP to 2.67, not 2.68.
	BigDecimal bd = new BigDecimal(unrounded);

	BigDecimal rounded = bd.setScale(precision, roundingMode);

	return rounded.doubleValue();
}

private Double valorNominaExtra(String cnominaExtra, Integer cpersona) throws Exception {

	Double prorrateo = 0.0;

	Double coeficiente = 0.0;

	String ccodigoParametroDondeGrabar = null;

	Double valorConsulta = 0.0;

	Double valorFinal = 0.0;

	UtilHB utilHB = new UtilHB(queryNominaExtra);

	utilHB.setString("cnominaextra", cnominaExtra);

	utilHB.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

	ScrollableResults scroll = utilHB.getScroll();

	if (scroll != null) {
		while (scroll.next()) {

			ccodigoParametroDondeGrabar = scroll.get(1).toString();

			valorConsulta = BeanManager.convertObject(scroll.get(2), Double.class);

			coeficiente = BeanManager.convertObject(scroll.get(3), Double.class);

			prorrateo = BeanManager.convertObject(scroll.get(4), Double.class);

			// A nonzero fixed valor wins at once and takes the output columns from this row's
			// parameter.
			if (valorConsulta != 0) {
				valorFinal = valorConsulta;
				abreviadoAplica = getAbreviado(ccodigoParametroDondeGrabar);
				adicionalAplica = getAdicional(ccodigoParametroDondeGrabar);
				scroll.close();
				return valorFinal;
			}
			// Without a fixed value, the sum of the person's fixed data is prorated and scaled.
			// For example, 600 / 240 * 1.5 = 3.75. Later rows overwrite earlier ones. A prorrateo
			// of 0 gives Infinity or NaN, not an exception.
			valorFinal = (nominaExtraParametro(scroll.get(0).toString(), cpersona) / prorrateo) * coeficiente;
		}

	}

	scroll.close();
	// The columns come from the last row read. With no rows the code is null, and the lookups bind
	// null.
	abreviadoAplica = getAbreviado(ccodigoParametroDondeGrabar);
	adicionalAplica = getAdicional(ccodigoParametroDondeGrabar);
	return valorFinal;
}

private String getAbreviado(String ccodigoParametro) throws Exception {

	String abreviado = "";

	UtilHB queryAbreviado = new UtilHB(queryAbreviadoParametro);

	queryAbreviado.setString("ccodigoparametro", ccodigoParametro);

	queryAbreviado.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

	ScrollableResults scroll = queryAbreviado.getScroll();

	if (scroll != null) {
		while (scroll.next()) {
			// The last matching row wins. With no match the result stays "", which sqlIdentifier
			// rejects in updateExtra.
			abreviado = scroll.getString(0);
		}

	}

	scroll.close();
	return abreviado;
}

private String getAdicional(String ccodigoParametro) throws Exception {

	String adicional = "";

	UtilHB queryAdicional = new UtilHB(queryAdicionalParametro);

	queryAdicional.setString("ccodigoparametro", ccodigoParametro);

	queryAdicional.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

	ScrollableResults scroll = queryAdicional.getScroll();

	if (scroll != null) {
		while (scroll.next()) {
			// As in getAbreviado, the last row wins and no match leaves "".
			adicional = scroll.getString(0);
		}

	}

	scroll.close();
	return adicional;
}

private Double nominaExtraParametro(String cnominaExtra, Integer cpersona) throws Exception {

	Double valorNominaExtraParametro = 0.0;

	UtilHB utilHB = new UtilHB(queryNominaExtraParametro);

	utilHB.setString("cnominaextra", cnominaExtra);

	utilHB.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

	ScrollableResults scroll = utilHB.getScroll();

	if (scroll != null) {

		while (scroll.next()) {

			String ccodigoParametro = scroll.get(0).toString();

			// Adds the person's fixed value for each linked parameter. With no linked parameter
			// the total is 0.0.
			valorNominaExtraParametro =
					valorNominaExtraParametro + datosFijosParametro(ccodigoParametro, cpersona);
		}

	}

	scroll.close();
	return valorNominaExtraParametro;
}

private Double datosFijosParametro(String ccodigoParametro, Integer cpersona) throws Exception {

	Double valorDatosFijos = 0.0;

	UtilHB queryDatosFijos = new UtilHB(queryDatosFijosParametro);

	queryDatosFijos.setInteger("cpersona", cpersona);

	queryDatosFijos.setString("ccodigoparametro", ccodigoParametro);

	queryDatosFijos.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

	ScrollableResults scroll = queryDatosFijos.getScroll();

	if (scroll != null) {
		while (scroll.next()) {
			// The last row wins. With no fixed data for the person the value stays 0.0.
			valorDatosFijos = BeanManager.convertObject(scroll.get(0), Double.class);
		}
	}
	scroll.close();
	return valorDatosFijos;
}

private void updateExtra(Integer cpersona, Timestamp fecharol, String abreviado, String adicional, Double valorExtra,
		Double cantidadExtra, Integer company, String ccodigoNomina) throws Exception {

	// The table and column names cannot be bind parameters, so they are concatenated after passing
	// sqlIdentifier. For example, "01", "HE" and "CHE" give UPDATE TROL01 SET HE=:valorExtra,
	// CHE=:cantidad WHERE … All values are bound.
	String queryUpdate =
			new StringBuilder().append("UPDATE TROL").append(sqlIdentifier(ccodigoNomina)).append(" SET ").append(sqlIdentifier(abreviado)).append(
					"=:valorExtra, ").append(sqlIdentifier(adicional)).append("=:cantidad WHERE CPERSONA_COMPANIA=:company").append(
					" AND CCODIGOROL=:ccodigoNomina AND FECHAROL=:fechaRol AND CPERSONA=:cpersona AND FHASTA=:fhasta").toString();
	SQLQuery query = Helper.createSQLQuery(queryUpdate);
	query.setDouble("valorExtra", valorExtra);
	query.setDouble("cantidad", cantidadExtra);
	query.setInteger("company", company);
	query.setString("ccodigoNomina", ccodigoNomina);
	query.setTimestamp("fechaRol", fecharol);
	query.setInteger("cpersona", cpersona);
	query.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
	query.executeUpdate();
}

/**
 * Callers read columns by position, so the order of the selected columns must stay as it is.
 */
private String queryNominaDatosExtra = "SELECT textra.pk.cpersona, textra.pk.cnominaextra, textra.cantidad, textra.valor "
	+ "FROM com.torravio.hb.persistence.payroll.Textradatapayroll textra "
	+ "where textra.pk.cpersona=:cpersona and textra.pk.fhasta=:fhasta and textra.pk.ccodigonomina=:ccodigonomina and textra.pk.fgenerarol=:frol ";

/**
 * valorNominaExtra reads positions 0 through 4 in this order.
 */
private String queryNominaExtra = "SELECT textra.pk.cnominaextra, textra.ccodigoparametro, textra.valor, textra.coeficiente, textra.prorrateo "
	+ "FROM com.torravio.hb.persistence.payroll.Textrapayroll textra "
	+ "where textra.pk.cnominaextra=:cnominaextra and textra.pk.fhasta=:fhasta";

private String queryNominaExtraParametro = "SELECT textra.pk.ccodigoparametro, textra.pk.cnominaextra "
	+ "FROM com.torravio.hb.persistence.payroll.Textraparameterpayroll textra "
	+ "WHERE textra.pk.cnominaextra=:cnominaextra and textra.pk.fhasta=:fhasta ";

private String queryDatosFijosParametro = "SELECT tnomdatfij.valor "
	+ "FROM com.torravio.hb.persistence.payroll.Tfixeddatapayroll tnomdatfij "
	+ "WHERE tnomdatfij.pk.cpersona=:cpersona and tnomdatfij.pk.ccodigoparametro=:ccodigoparametro and tnomdatfij.pk.fhasta=:fhasta";

private String queryAbreviadoParametro = "SELECT tnompa.abreviado "
	+ "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompa "
	+ "WHERE tnompa.pk.ccodigoparametro=:ccodigoparametro AND tnompa.pk.fhasta=:fhasta";

private String queryAdicionalParametro = "SELECT tnompa.adicional "
	+ "FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompa "
	+ "WHERE tnompa.pk.ccodigoparametro=:ccodigoparametro AND tnompa.pk.fhasta=:fhasta";

}
