/*
 * Fills a vacation value into each record of the permission table in the incoming detail, or of
 * the vacation history table when there is no permission table. executeNormal picks the table and
 * the day count for each record. obtainEmployee finds the person's open entry date and builds a
 * one-year window ending on the entry anniversary in the period year. It adds capped extra days
 * when a generation record grants them, and requires twelve payroll roles of code "02" inside that
 * window. generateProvision then sums the provision columns over the same window, divides by the
 * total entitled days and multiplies by the days taken.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.helper.Dates;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.general.ParameterHelper;
import com.torravio.hb.persistence.payroll.Tpayrollvacationgenerate;
import com.torravio.hb.persistence.payroll.TpayrollvacationgenerateKey;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Date;
import java.util.Calendar;
import java.util.List;

import org.hibernate.SQLQuery;

public class GenerateProvisionVacations extends MaintenanceCommand {

	/**
	 * Counts the payroll history rows for one person and role code within an inclusive date range;
	 * obtainEmployee uses it to confirm a fully paid year.
	 */
	private static final String SQL_NUMEROROLES = "select count(*) " + "from tnominahistorico h "
			+ "where h.cpersona = :cpersona " + "and h.ccodigorol = :codigoRol "
			+ "and h.fecharol between :fInicio and :fFinal";

	/**
	 * Uses the same filter as the count query; when no rows match, both SQL sums come back null
	 * rather than zero.
	 */
	private static final String SQL_PROVISIONES = "select sum(h.provisionva), sum(h.provisionvaadi) "
			+ "from tnominahistorico h " + "where h.cpersona = :cpersona " + "and h.ccodigorol = :codigoRol "
			+ "and h.fecharol between :fInicio and :fFinal";

	/**
	 * Entry date of the person's current employment row, which is the one with no exit date and a
	 * validity end at the default expiry.
	 */
	private static final String HQL_EMPLEADOS = "select p.pk.fentrada "
			+ "from com.torravio.hb.persistence.payroll.Tincomeoutpayroll p "
			+ "where p.fsalida is null and p.pk.fhasta = :fhasta and  p.pk.cpersona = :cpersona";

	private static final String CODIGO_ROL = "02";

	@Override
	public Detail executeNormal(Detail pDetail) throws Exception {
		// "P" when the permission table is present, "V" when only the vacation history table is;
		// the flag decides which days field is read for each record.
		String perVac = "P";
		Table tbl = pDetail.findTableByName("TNOMINAPERMISOVACACIONES");

		if (tbl == null) {
			tbl = pDetail.findTableByName("TNOMINAHISTORICOVACACIONES");
			perVac = "V";
			if (tbl == null)
				return pDetail;
		}

		for (Record rec : tbl.getRecords()) {
			Object versionControl = rec.findFieldByNameCreate("VERSIONCONTROL").getValue();
			Integer vC = (versionControl !=null) ? (Integer) BeanManager.convertObject(versionControl, Integer.class) : 0 ;
			    // Records whose version control is -1 are skipped; a missing value counts as 0 and
			    // the record is processed.
			    if ( vC.compareTo(-1)!= 0) {

				    Integer cpersona = rec.findFieldByNameCreate("CPERSONA").getIntegerValue();
				    String periodo = rec.findFieldByNameCreate("CPERIODO").getStringValue();
				    Long diasPerVac = null;
				    if (perVac.compareTo("P") == 0)
					    diasPerVac = rec.findFieldByNameCreate("DIASPERMISO").getLongValue();
				    else
					    diasPerVac = rec.findFieldByNameCreate("DIASVACACIONES").getLongValue();

				    // The period is the year as text, converted to Integer for the date-window
				    // arithmetic.
				    BigDecimal valorProvision = obtainEmployee(cpersona, pDetail.getCompany(),
						    BeanManager.convertObject(periodo, Integer.class), BeanManager.convertObject(diasPerVac, Integer.class));
				    // -1 marks a period without all its payroll roles paid
				    if (valorProvision.compareTo(new BigDecimal(-1)) != 0)
					    rec.findFieldByNameCreate("VALORVACACION").setValue(valorProvision);

			    }
		}

		return pDetail;
	}

	public BigDecimal obtainEmployee(Integer cpersona, Integer cia, Integer periodoActual, Integer diasDescontar)
			throws Exception {

		// Stays 0 when the entry year equals the period year, so a first year of work yields a
		// zero provision instead of -1.
		BigDecimal valorProvision = new BigDecimal(0);

		UtilHB utilHB = new UtilHB();
		utilHB.setSentence(HQL_EMPLEADOS);
		utilHB.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		utilHB.setInteger("cpersona", cpersona);
		utilHB.setReadonly(true);

		Object fentrada = utilHB.getObject();

		Integer aniosDiaExtra = ParameterHelper.getInstance().obtainParameterNumber("ANIOS_DIA_ADICIONAL", cia);
		Integer maximoDiasExtras = ParameterHelper.getInstance().obtainParameterNumber("MAX_DIAS_ADICIONALES", cia);
		Integer diasVacacionAnio = ParameterHelper.getInstance().obtainParameterNumber("VACACIONES_AL_ANIO", cia);

		// Takes the first four characters of the date's string form as the entry year, so the
		// conversion must produce a year-first format.
		String anioEntrada = BeanManager.convertObject(fentrada, String.class).substring(0, 4);

		// Example: entry 2018-03-15 and period 2023 shift the start by 2023-2018-1=4 years to
		// 2022-03-15 and the end by 5 years to 2023-03-15; one day is then subtracted, giving
		// 2023-03-14.
		Dates datemanagerInicio = new Dates(BeanManager.convertObject(fentrada, Date.class));
		datemanagerInicio.addField(Calendar.YEAR,
				periodoActual - (BeanManager.convertObject(anioEntrada, Integer.class)) - 1);
		Date fInicio = datemanagerInicio.getDate();

		Dates datemanagerFFinal = new Dates(BeanManager.convertObject(fentrada, Date.class));
		datemanagerFFinal.addField(Calendar.YEAR, periodoActual - (BeanManager.convertObject(anioEntrada, Integer.class)));
		Date fecFin = datemanagerFFinal.getDate();

		Dates dateManagerFinalDia = new Dates(fecFin);
		dateManagerFinalDia.addField(Calendar.DAY_OF_YEAR, -1);
		Date fFin = dateManagerFinalDia.getDate();

		Integer diasAdicionales = 0;
		Integer aniosTrabajo = periodoActual - (BeanManager.convertObject(anioEntrada, Integer.class));

		// Extra days apply only when a generation record for this person, period and company holds
		// a non-zero count; the stored count itself is used only as a flag.
		Integer comparacionAdicionales = aditionalDays(cpersona, BeanManager.convertObject(periodoActual, String.class),cia);
		
		if (comparacionAdicionales.compareTo(0) != 0) {
			// Example: with a threshold of 5 years and a maximum of 15, 8 years worked give 3
			// extra days, while 30 years give 25, capped to 15.
			if (aniosTrabajo > aniosDiaExtra) {
				diasAdicionales = aniosTrabajo - aniosDiaExtra;
				diasAdicionales = (diasAdicionales > maximoDiasExtras) ? maximoDiasExtras : diasAdicionales;
			}
		}

		Integer diasTotales = diasVacacionAnio + diasAdicionales;

		if (aniosTrabajo.compareTo(0) != 0) {

			Integer numeroRolesPagados = verifyPeriod(fInicio, fFin, cpersona);

			// Exactly twelve roles are required; any other count returns -1, and executeNormal
			// then leaves VALORVACACION as it was.
			if (numeroRolesPagados.compareTo(12) == 0) {
				valorProvision = generateProvision(fInicio, fFin, cpersona, diasTotales, diasDescontar);
			} else {
				valorProvision = new BigDecimal(-1);
			}
		}

		return valorProvision;

	}

	public BigDecimal generateProvision(Date fInicio, Date fFin, Integer cpersona, Integer diasTotales,
			Integer diasDescontar) {
		BigDecimal valorProvision;
		BigDecimal valorProvisionDiario;
		valorProvision = new BigDecimal(0);

		SQLQuery sqlProvisiones = Helper.getSession().createSQLQuery(SQL_PROVISIONES);
		sqlProvisiones.setInteger("cpersona", cpersona);
		sqlProvisiones.setDate("fInicio", fInicio);
		sqlProvisiones.setDate("fFinal", fFin);
		sqlProvisiones.setString("codigoRol", CODIGO_ROL);

		@SuppressWarnings("unchecked")
		List<Object> provisiones = sqlProvisiones.list();

		if (!provisiones.isEmpty()) {

			Object[] obj = (Object[]) provisiones.get(0);
			BigDecimal provisionVacaciones = (BigDecimal) obj[0];
			BigDecimal provisionAdicionales = (BigDecimal) obj[1];

			// When only one sum is present, the other counts as zero.
			if (provisionVacaciones != null || provisionAdicionales != null) {
				BigDecimal provisionTotal = (provisionVacaciones != null ? provisionVacaciones : BigDecimal.ZERO)
						.add(provisionAdicionales != null ? provisionAdicionales : BigDecimal.ZERO);
				// The division keeps the scale of provisionTotal and rounds up, and a zero day
				// total throws ArithmeticException. Example: 450.00 / 15 = 30.00, then times 3
				// days gives 90.00 at 7-digit precision.
				valorProvisionDiario = provisionTotal.divide(BeanManager.convertObject(diasTotales, BigDecimal.class),
						RoundingMode.UP);
				valorProvision = valorProvisionDiario.multiply(
						BeanManager.convertObject(diasDescontar, BigDecimal.class), MathContext.DECIMAL32);
			}
		}
		return valorProvision;
	}

	public Integer verifyPeriod(Date fInicio, Date fFin, Integer cpersona) {

		Object numeroRoles;

		SQLQuery sqlNumeroRoles = Helper.getSession().createSQLQuery(SQL_NUMEROROLES);
		sqlNumeroRoles.setInteger("cpersona", cpersona);
		sqlNumeroRoles.setDate("fInicio", fInicio);
		sqlNumeroRoles.setDate("fFinal", fFin);
		sqlNumeroRoles.setString("codigoRol", CODIGO_ROL);

		numeroRoles = sqlNumeroRoles.uniqueResult();

		// A null count is treated as no roles paid.
		return (numeroRoles != null) ? (Integer) BeanManager.convertObject(numeroRoles, Integer.class) : 0;

	}

	private Integer aditionalDays(Integer cpersona, String periodo, Integer cia) {
		Integer diasA = 0;
		// Looks the record up by person, period as text, company and default expiry; when no
		// record exists, 0 is returned and no extra days are granted.
		TpayrollvacationgenerateKey pkBean = new TpayrollvacationgenerateKey(cpersona, periodo, cia, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		Tpayrollvacationgenerate bean = (Tpayrollvacationgenerate) Helper.getBean(Tpayrollvacationgenerate.class, pkBean);
		if(bean != null) {
			diasA = bean.getDiasadicionales();
		}
		return diasA;
	}
	@Override
	public Detail executeReverse(Detail pDetail) throws Exception {
		return pDetail;
	}

}
