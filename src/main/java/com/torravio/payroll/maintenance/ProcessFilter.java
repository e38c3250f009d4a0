/*
 * Recomputes per-person day counts for roll "02" from period processes and stores them as
 * Tdataprocesspayroll rows. executeNormal first expires the company's current rows whose fingreso
 * falls in the roll month (expirePerson). It then reads every current Tpayrollperiodprocess row of
 * the company (obtainPerson). For each period that touches the roll month, it finds or creates the
 * row keyed by person, process, roll code, company, clipped end date and default expiry, then
 * saves the start date and day count. The roll date comes from FECHAROL1 and the roll code from
 * CCODIGONOMINA.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.helper.CalculationBase;
import com.torravio.common.helper.Dates;
import com.torravio.dto.management.Detail;
import com.torravio.general.ParameterHelper;
import com.torravio.hb.persistence.payroll.Tdataprocesspayroll;
import com.torravio.hb.persistence.payroll.TdataprocesspayrollKey;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ProcessFilter extends MaintenanceCommand {

	/**
	 * executeNormal reads the columns by position: process code, person, period start, then period
	 * end.
	 */
	private static final String HQL_DATOS = "select tnp.pk.cprocesonomina,tnp.pk.cpersona, tnp.pk.finicio, tnp.ftermino "
			+ "from com.torravio.hb.persistence.payroll.Tpayrollperiodprocess tnp "
			+ "where tnp.pk.fhasta=:vfhasta and " + "tnp.pk.cpersona_compania=:vcompania";

	/**
	 * Picks the company's current rows whose fingreso falls in the same month and year as :vrolfecha. The mask
	 * 'dd-mm-yyyy' must match the format used to build that string.
	 */
	private String queryExpireData = "from com.torravio.hb.persistence.payroll.Tdataprocesspayroll tdatapro "
			+ "where tdatapro.pk.fhasta=:vfhasta and tdatapro.pk.cpersona_compania=:vcompania and to_char(tdatapro.pk.fingreso,'MM') = to_char(to_date(:vrolfecha,'dd-mm-yyyy'),'MM') and to_char(tdatapro.pk.fingreso,'YYYY') = to_char(to_date(:vrolfecha,'dd-mm-yyyy'),'YYYY')";

	public Detail executeNormal(Detail pDetail) throws Exception {
		Integer company = pDetail.getCompany();
		Integer numDias = 0;

		/* Inicializamos la expiración de datos */
		Timestamp fechaRolTimestamp = BeanManager.convertObject(pDetail.findFieldByName("FECHAROL1").getValue(),
				Timestamp.class);
		// SimpleDateFormat needs upper-case MM for the month, because lower-case mm formats
		// minutes and would break the month match in queryExpireData.
		String fechaRolTexto = new SimpleDateFormat("dd-MM-yyyy").format(fechaRolTimestamp);
		this.expirePerson(fechaRolTexto, company);

		/* Obtenemos personas */
		List<Object[]> listPerson = this.obtainPerson(company);

		for (Object[] data : listPerson) {
			String codProceso = (String) data[0];
			Integer cdPerson = (Integer) data[1];
			Date fechaD = BeanManager.convertObject(data[2], Date.class);
			Dates fechaDs = new Dates(fechaD);
			Date fechaH = BeanManager.convertObject(data[3], Date.class);
			Dates fechaHs = new Dates(fechaH);

			// These values are the same for every person in the loop. ZZZZ receives the roll date
			// converted to Date.
			String codrol = BeanManager.convertObject(
					pDetail.findFieldByNameCreate("CCODIGONOMINA").getValue(), String.class);
			String fechaRol = (String) pDetail.findFieldByNameCreate("FECHAROL1").getValue();
			Date fechaR = BeanManager.convertObject(fechaRol, Date.class);

			pDetail.findFieldByNameCreate("ZZZZ").setValue(fechaR);

			// sal is the first day of the roll month. It is the month both period dates are
			// compared against and the lower bound for the counted start.
			Dates sal = new Dates(new Date(fechaR.getTime()), CalculationBase.B360360);
			sal.setField(Calendar.DAY_OF_MONTH, 1);

			// Solo rol 02 con un periodo que cae en el mes del rol o después
			if (codrol.compareTo("02") == 0 && (fechaH.compareTo(fechaR) <= 0 || fechaD.compareTo(fechaR) <= 0)
					&& ((fechaDs.getField(Calendar.MONTH) >= sal.getField(Calendar.MONTH)
							&& fechaDs.getField(Calendar.YEAR) == sal.getField(Calendar.YEAR))
							|| (fechaHs.getField(Calendar.MONTH) >= sal.getField(Calendar.MONTH)
									&& fechaHs.getField(Calendar.YEAR) == sal.getField(Calendar.YEAR)))) {

				// Example: for a period from 10 Mar to 20 Apr and a roll date of 15 Apr, sal is 1
				// Apr. The end is clipped to 15 Apr and the start to 1 Apr, so only the part
				// inside the roll month, up to the roll date, is counted.
				Date fechaFin = fechaH.compareTo(fechaR) <= 0 ? fechaH : fechaR;
				Dates datesIr = new Dates(fechaFin, CalculationBase.B360360);
				Date fechaInicio = (fechaD.compareTo(sal.getDate()) > 0 ? fechaD : sal.getDate());
				Dates dateSal = new Dates(fechaInicio, CalculationBase.B360360);

				// numDias is computed the same way in every branch. Only a process "1" period that
				// began before the roll month changes codProceso, to the PROCESOENFERMEDAD
				// parameter, before the key is built.
				if (codProceso.compareTo("1") == 0)// ENFERMEDAD
				{
					if (fechaD.before(sal.getDate())) {
						numDias = datesIr.substract(dateSal);
						codProceso = ParameterHelper.getInstance().obtainParameterText("PROCESOENFERMEDAD",
								pDetail.getCompany());
					} else
						numDias = datesIr.substract(dateSal);
				} else
					numDias = datesIr.substract(dateSal);

				TdataprocesspayrollKey tdataprocesspayrollkey = new TdataprocesspayrollKey(cdPerson, codProceso,
						codrol, pDetail.getCompany(), datesIr.getTimestamp(), ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
				// Helper.getBean looks up a row with this exact key. A new one, stamped with the
				// database time, is created only when none is found.
				Tdataprocesspayroll tdataprocesspayroll = (Tdataprocesspayroll) Helper
						.getBean(Tdataprocesspayroll.class, tdataprocesspayrollkey);
				if (tdataprocesspayroll == null) {
					tdataprocesspayroll = new Tdataprocesspayroll(tdataprocesspayrollkey,
							ApplicationDates.getDBTimestamp());
				}
				tdataprocesspayroll.setFsalida(dateSal.getTimestamp());
				// Adding one counts both ends: if substract returns 14 for 15 Apr minus 1 Apr,
				// numerodias is stored as 15.
				numDias += 1;
				tdataprocesspayroll.setNumerodias(numDias);
				Helper.saveOrUpdate(tdataprocesspayroll);

			}
		} // Fin iteración de personas
		return pDetail;
	}

	/**
	 * Obtiene listado de personas que han sido seleccionadas para procesar. Toma
	 * datos de la tabla TPAYROLLPERIODPROCESS
	 */
	public List<Object[]> obtainPerson(Integer company) {
		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(ProcessFilter.HQL_DATOS);
		utilhb.setInteger("vcompania", company);
		// Binding vfhasta to the default expiry limits the list to the company's current period
		// rows.
		utilhb.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		return utilhb.getList(false);
	}

	/**
	 * Expira registro que se ingresan cada vez que realiza un nuevo proceso.
	 * 
	 * @param fechar1
	 * @param company
	 * @throws Exception
	 */
	public void expirePerson(String fechar1, Integer company) throws Exception {
		UtilHB utilhb = new UtilHB();
		utilhb.setSentence(this.queryExpireData);

		// The roll date is bound as text and parsed by to_date inside the query, so the caller
		// must pass it as built in executeNormal.
		utilhb.setString("vrolfecha", fechar1);
		utilhb.setInteger("vcompania", company);
		utilhb.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		List<Tdataprocesspayroll> listPerson = utilhb.getList(false);

		// Each matched row is passed to Helper.expire; when nothing matches, no row changes.
		for (Tdataprocesspayroll data : listPerson)
			Helper.expire(data);
	}

	public Detail executeReverse(Detail detail) throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
