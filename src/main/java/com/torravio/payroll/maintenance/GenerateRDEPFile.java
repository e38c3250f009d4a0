/*
 * Builds an "rdep" XML document of employee income and withholding data for one company and
 * period, writes it to the reports folder and logs it. executeNormal sets the company, period and
 * year from the detail, then scrolls the main query into generateRDEP. generateRDEP adds the
 * company id and year headers and one datRetRelDep element per row. fillRecords names each row
 * column after an entry in a per-company template ordered by position.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.helper.XmlHelper;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.common.properties.PropertiesHandler;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.person.Tperson;
import com.torravio.hb.persistence.person.TpersonKey;
import com.torravio.processor.maintenance.MaintenanceCommand;
import com.sun.org.apache.xerces.internal.dom.DocumentImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;

import org.apache.commons.configuration.Configuration;
import org.apache.xml.serializer.ToXMLStream;
import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GenerateRDEPFile extends MaintenanceCommand {

	/**
	 * Set on each run from CPERIODO and bound as the period parameter of the main query.
	 */
	public String cperiodo;

	/**
	 * The column order is a positional contract with the template, where ORDER n reads column n-1,
	 * so reordering columns shifts every mapped element. The case maps disability codes 01 and 02
	 * to N and 03 and 04 to C, and any other code to null.
	 */
	public static final String SQL_RDEP = "select "
			+ "tipIdRet,idRet,concat(PRIMERNOMBRE,SEGUNDONOMBRE) nombretrab,concat(APELLIDOPATERNO,APELLIDOMATERNO) apellidotrab,estab,RECIDENCIATRAB,"
			+ "CODIGOPAIS,'NA' aplicaConvenio,CTIPODISCAPACIDAD,PORCENTAJEDISCAPACIDAD, "
			+ "case ctipodiscapacidad when '01' then 'N' when '02' then 'N' when '03' then 'C' when '04' then 'C' end,"
			+ "tnominardep.cpersona_discapacitado iddiscap ,"
			+ "suelSal,sobSuelComRum, partUtil,intGrabGen,impRentEmpl, decimTer,decimCuar,fondoReserva,salarioDigno, otrosIngRenGrav,"
			+ "inggravconesteempl,sisSalNet, apoPerIess, aporPerIessConOtrosEmpls, deducVivienda, deducSalud, deducEduca, deducAliement, "
			+ "deducVestim, exoDiscap,exoTerEd,basImp, impRentCaus,valRetAsuOtrosEmpls,valImpAsuEsteEmpl, valRet "

			+ "FROM tnominardep "
			+ "inner join TNATURALINFORMACIONBASICA on TNOMINARDEP.CPERSONA=TNATURALINFORMACIONBASICA.CPERSONA "
			+ "and TNATURALINFORMACIONBASICA.FHASTA=:vfhasta "
			+ "left outer join tpersona on tpersona.cpersona = tnominardep.cpersona_discapacitado and tpersona.fhasta=:vfhasta "+
			"where tnominardep.cperiodo=:vperiodo and tnominardep.cpersona_compania=:vcia";

	/**
	 * Rows of report template "4" for the company, sorted by position, so elements are appended in
	 * template order.
	 */
	public static final String SQL_PLANTILLA = "select ORDEN, CONCEPTO " + "from TPLANTILLAINDICES "
			+ "where CPLANTILLAREPORTE=:CPLANTILLAREPORTE " + "and fhasta=:FHASTA " + "and CPERSONA_COMPANIA=:vcia "
			+ "order by orden";

	/**
	 * Built by generateRDEP and read afterwards by executeNormal for logging.
	 */
	private Document doc;

	private String anio;

	private Integer company;

	@Override
	public Detail executeNormal(Detail detail) throws Exception {

		company = detail.getCompany();

		String fechai = detail.findFieldByNameCreate("FECHAI").getStringValue();
		String fechaf = detail.findFieldByNameCreate("FECHAF").getStringValue();
		cperiodo = BeanManager.convertObject(detail.findFieldByName("CPERIODO").getValue(), String.class);
		this.anio = detail.findFieldByNameCreate("ANIO").getStringValue();

		// Both dates must be present for the query to run, but neither is bound as a parameter.
		if (fechai != null && fechaf != null) {

			SQLQuery qry = Helper.getSession().createSQLQuery(SQL_RDEP);
			qry.setString("vperiodo", cperiodo);
			qry.setInteger("vcia", company);
			qry.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

			ScrollableResults rs = null;
			try {
				rs = qry.scroll();
				generateRDEP(rs);
			} finally {
				rs.close();
			}
		}
		TorravioLogger.getLogger().info(XmlHelper.nodeToString(doc));
		return detail;
	}

	private void generateRDEP(ScrollableResults rs)
			throws Exception {
		doc = new DocumentImpl();

		Element parent = doc.createElement("rdep");
		doc.appendChild(parent);

		Element numRuc = doc.createElement("numRuc");
		numRuc.setTextContent(getCompayId());
		parent.appendChild(numRuc);

		Element anio = doc.createElement("anio");
		anio.setTextContent(this.anio);
		parent.appendChild(anio);

		Element retRelDep = doc.createElement("retRelDep");
		parent.appendChild(retRelDep);

		while (rs.next()) {
			Object[] row = rs.get();

			Element datRetRelDep = doc.createElement("datRetRelDep");

			Element empleado = doc.createElement("empleado");

			fillRecords(row, datRetRelDep, empleado);

			retRelDep.appendChild(datRetRelDep);
		}

		Configuration properties = PropertiesHandler.getConfig("reports") ;
		String ruta =  properties.getString("rutaReportes") ;
		String filePath = ruta + properties.getString("carpetaOtros");
		ToXMLStream XMLStream = (ToXMLStream)new ToXMLStream().asDOMSerializer();

		// Example: year 2023 gives RDEP2023.xml under rutaReportes followed by carpetaOtros; the
		// parts are joined with no separator, so the folder setting must end with one.
		FileOutputStream file = new FileOutputStream(resolveReportFile(filePath, "RDEP" + this.anio + ".xml"));
		OutputStreamWriter sw = new OutputStreamWriter(file);
		XMLStream.setWriter(sw);
		XMLStream.serialize(doc);
		sw.close();
	}

	private static File resolveReportFile(String folder, String name) throws IOException {
		// Both paths are made canonical, and the target must sit in the same directory as a plain
		// file in the folder; a name containing separators or ".." that leads elsewhere throws
		// IOException.
		File target = new File(folder + name).getCanonicalFile();
		File base = new File(folder + "RDEP.xml").getCanonicalFile().getParentFile();
		if (base == null || !base.equals(target.getParentFile())) {
			throw new IOException("Invalid report file name: " + name);
		}
		return target;
	}

	private void fillRecords(Object[] row, Element parent, Element emp) throws Exception {

		// The template query runs again for every employee row.
		SQLQuery qry = Helper.getSession().createSQLQuery(SQL_PLANTILLA);

		qry.setString("CPLANTILLAREPORTE", "4");
		qry.setTimestamp("FHASTA", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		qry.setInteger("vcia", company);

		ScrollableResults rs = qry.scroll();

		try {
			while (rs.next()) {

				// ORDER goes through BigDecimal because the native query may return any numeric
				// type.
				Integer order = BeanManager.convertObject(rs.get()[0], BigDecimal.class).intValue();

				String concept = (String) (rs.get()[1]);

				Element column = doc.createElement(concept);
				// Reads row column order-1, so a template ORDER greater than the select's column
				// count throws ArrayIndexOutOfBoundsException.
				column.setTextContent(BeanManager.convertObject(row[(order - 1)], String.class));

				// the first 12 template columns belong to the employee element
				if (order <= 12)
					emp.appendChild(column);
				else {
					// The employee element is attached when position 13 is reached, which puts it
					// ahead of the remaining columns; without a template row at 13 it is never
					// attached.
					if (order == 13)
						parent.appendChild(emp);
					parent.appendChild(column);
				}

			}
		} finally {
			rs.close();
		}

	}

	private String getCompayId() throws Exception {
		
		TpersonKey pk = new TpersonKey(company, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		
		Tperson tperson = (Tperson)Helper.getBean(Tperson.class, pk);
		
		// Returns null when the company has no person record, which leaves numRuc without text.
		return tperson != null ? tperson.getIdentificacion() : null;
	}

	@Override
	public Detail executeReverse(Detail detail) throws Exception {
		return detail;
	}

}
