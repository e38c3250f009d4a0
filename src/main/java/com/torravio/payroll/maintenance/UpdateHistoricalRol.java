/*
 * Copies the current rows of a payroll table TROL<code> into the history table TNOMINAHISTORICO.
 * updateHistorical reads the payroll code and date and validates the code. For the monthly payroll
 * it rejects rows that cannot be archived, then hands off to verificarActualizacion. If the
 * history table is absent, it is created from the payroll table; if rows for that code and date
 * already exist, nothing happens; otherwise verificarEstructura compares both column lists and
 * picks insertNormal or insertEspecial. The SQL strings and column lists are instance fields that
 * these methods extend step by step, so each of them relies on what earlier steps left there.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.exception.TorravioException;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.general.ParameterHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

public class UpdateHistoricalRol extends MaintenanceCommand {

	/**
	 * Payroll date taken from FECHAROL; used to check whether this period is already archived.
	 */
	private Timestamp fechaRol;

	/**
	 * Payroll code from CCODIGONOMINA; it is appended to table names, which is why
	 * updateHistorical restricts it to letters, digits and underscore.
	 */
	private String ccodigonomina;

	/**
	 * The payroll code is appended before use, e.g. code 02 gives a copy of TROL02 with all its
	 * rows.
	 */
	private String queryCreateTableFirstHistoricoString = "CREATE TABLE TNOMINAHISTORICO AS SELECT * FROM TROL";

	private String strqueryIess = "SELECT APORTABLEIESS, CPERSONA, DIASTRABAJADOS FROM TROL";

	/**
	 * Returns a single count row; any value above zero means this code and date are already in the
	 * history table.
	 */
	private String queryFechaRolHistoricoString = "SELECT count (FECHAROL) AS FECHAROL FROM TNOMINAHISTORICO WHERE CCODIGOROL=:ccodigonomina and FECHAROL=:VFECHAROL ";

	/**
	 * Reads the history table's dictionary rows in column order; the second result column is
	 * COLUMN_NAME.
	 */
	private String queryColumnNameHistoricoString = "SELECT * FROM USER_TAB_COLUMNS U WHERE U.TABLE_NAME='TNOMINAHISTORICO' ORDER BY COLUMN_ID";

	/**
	 * Ends inside an open quote; verificarEstructura appends the code, the closing quote and the
	 * ordering, e.g. 'TROL02' ORDER BY COLUMN_ID.
	 */
	private String queryColumnNameTRolString = "SELECT * FROM USER_TAB_COLUMNS U WHERE U.TABLE_NAME='TROL";

	/**
	 * Backup that keeps the history rows while insertEspecial drops and rebuilds the table.
	 */
	private String queryBackUpHistoricoString = "CREATE TABLE GTNOMINAHISTORICO AS SELECT * FROM TNOMINAHISTORICO";

	private String queryDropHistoricoString = "DROP TABLE TNOMINAHISTORICO";

	private String queryDropTemporalHistoricoString = "DROP TABLE GTNOMINAHISTORICO";

	/**
	 * Prefix that insertEspecial completes with one typed definition per column of the merged
	 * list.
	 */
	private String queryCreateTableHistoricoString = "CREATE TABLE TNOMINAHISTORICO (";

	/**
	 * Prefix completed with column lists by insertNormal or insertEspecial.
	 */
	private String queryInsertHistoricoString = "INSERT INTO TNOMINAHISTORICO (";

	private static final String SQLQUERYCREATEINDEX = "CREATE INDEX INOMINAHIS ON TNOMINAHISTORICO(cpersona_compania, fecharol, cpersona, fhasta) ";

	private static final String SQLQUERYCREATEPK = "alter table TNOMINAHISTORICO add constraint IPKNOMINAHISTORICO primary key (CPERSONA_COMPANIA, CCODIGOROL, FECHAROL, CPERSONA, FHASTA) ";

	/**
	 * Set by verificarActualizacion; true means the period is already archived and the table is
	 * left untouched.
	 */
	private Boolean fechaRolHistorico = false;

	private List<String> arrayColumnNameHistorico = new ArrayList<String>();

	/**
	 * Starts as the history columns; payroll columns missing from history are inserted here,
	 * giving the column order of the rebuilt table.
	 */
	private List<String> arrayColumnNameHistoricoFinal = new ArrayList<String>();

	private List<String> arrayColumnNameTRol = new ArrayList<String>();

	/**
	 * Payroll columns absent from history; a non-empty list means the table must be rebuilt
	 * through insertEspecial.
	 */
	private List<String> arrayColumnNameExtras = new ArrayList<String>();

	public Detail executeNormal(Detail pDetail) throws Exception {

		updateHistorical(pDetail);

		return pDetail;
	}

	public Detail executeReverse(Detail pDetail) throws Exception {

		return pDetail;
	}

	private void updateHistorical(Detail pDetail) throws Exception {

		this.fechaRol = BeanManager.convertObject(pDetail
				.findFieldByName("FECHAROL").getValue(), Timestamp.class);

		this.ccodigonomina = BeanManager.convertObject(pDetail
				.findFieldByName("CCODIGONOMINA").getValue(), String.class);

		// el codigo de nomina forma parte de nombres de tabla en el SQL
		if (this.ccodigonomina == null || !this.ccodigonomina.matches("[A-Za-z0-9_]+")) {
			throw new TorravioException("CON010", "PARAMETRO {0} NO ENVIADO O ENVIADO CON FORMATO ERRONEO",
					new Object[] { "CCODIGONOMINA" });
		}

		// With code 02 this gives SELECT APORTABLEIESS, CPERSONA, DIASTRABAJADOS FROM TROL02 WHERE
		// FHASTA=:fhasta, so only rows with the default expiry are checked.
		this.strqueryIess = this.strqueryIess + this.ccodigonomina
				+ " WHERE FHASTA=:fhasta";

		// Text of parameter NOMINAPAGAMENSU for the company; the contribution check below applies
		// only when it equals the payroll code.
		String rolmensual = ParameterHelper.getInstance()
				.obtainParameterText("NOMINAPAGAMENSU",
						pDetail.getCompany());

		SQLQuery queryIess = Helper.createSQLQuery(this.strqueryIess);
		queryIess.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

		ScrollableResults scrollIess = queryIess.scroll();

		if (scrollIess != null) {
			while (scrollIess.next()) {
				if (rolmensual.compareTo(this.ccodigonomina) == 0) {
					// Column 0 is APORTABLEIESS and column 2 is DIASTRABAJADOS. A person with
					// APORTABLEIESS 0 and 15 days worked stops the run with NOM005, while 0 and 0
					// days passes.
					if (Double.valueOf(scrollIess.get(0).toString()) <= 0
							&& Double.valueOf(scrollIess.get(2).toString()) != 0) {

						String cpersona = BeanManager.convertObject(
								scrollIess.get(1), String.class);

						throw new TorravioException(
								"NOM005",
								"CODIGO PERSONA {0} CON APORTABLEIESS {1} NO SE PUEDE PROCESAR",
								new Object[] { cpersona, scrollIess.get(0)
										.toString() });

					}
				}
			}
		}

		// Reached only when every row passed, so a rejected person leaves both tables unchanged.
		verificarActualizacion();

	}

	private void verificarActualizacion() throws Exception {

		if (existTable()) {

			BigDecimal numRecords = BigDecimal.ZERO;

			SQLQuery query = Helper
					.createSQLQuery(this.queryFechaRolHistoricoString);
			query.setString("ccodigonomina", this.ccodigonomina);
			query.setTimestamp("VFECHAROL", this.fechaRol);

			ScrollableResults scrollquery = query.scroll();
			if (scrollquery != null) {
				scrollquery.next();
				numRecords = (BigDecimal) scrollquery.get(0);
				scrollquery.close();
			}
			this.fechaRolHistorico = (numRecords.compareTo(BigDecimal.ZERO) > 0);

			if (!this.fechaRolHistorico) {
				verificarEstructura();
			}

		} else {

			// First run only: the new table receives every row of the payroll table, then
			// createIndex adds the key and the index.
			this.queryCreateTableFirstHistoricoString += this.ccodigonomina;
			SQLQuery queryCreateTable = Helper
					.createSQLQuery(this.queryCreateTableFirstHistoricoString);
			queryCreateTable.executeUpdate();
			createIndex();
		}

	}

	private void verificarEstructura() throws Exception {

		Boolean notFoundParameter = false;
		Integer notFoundIndex = 0;

		// Dictionary queries run as plain JDBC on the session connection, separate from the
		// Hibernate queries.
		PreparedStatement sqlHistorico = Helper.getConnection()
				.prepareStatement(this.queryColumnNameHistoricoString);
		PreparedStatement sqlTRol = null;
		try {

			ResultSet rstHistorico = sqlHistorico.executeQuery();

			this.queryColumnNameTRolString = this.queryColumnNameTRolString
					+ this.ccodigonomina + "' ORDER BY COLUMN_ID";

			sqlTRol = Helper.getConnection().prepareStatement(
					this.queryColumnNameTRolString);

			ResultSet rstTRol = sqlTRol.executeQuery();

			while (rstHistorico.next()) {
				this.arrayColumnNameHistorico.add(rstHistorico.getString(2));
				this.arrayColumnNameHistoricoFinal.add(rstHistorico.getString(2));
			}

			while (rstTRol.next()) {
				this.arrayColumnNameTRol.add(rstTRol.getString(2));
			}
		} finally {
			// Closing each statement also closes its result set.
			sqlHistorico.close();
			if (sqlTRol != null) {
				sqlTRol.close();
			}
		}

		// For each payroll column, the inner loop stops with the flag false on a match; when
		// nothing matches, the flag is true and notFoundIndex is the payroll position. Example:
		// payroll [A, B, X] and history [A, B] put X at index 2 of the final list and into the
		// extras.
		for (int i = 0; i < this.arrayColumnNameTRol.size(); i++) {

			for (int j = 0; j < this.arrayColumnNameHistorico.size(); j++) {

				if (this.arrayColumnNameTRol.get(i).equals(
						this.arrayColumnNameHistorico.get(j))) {
					notFoundParameter = false;
					break;
				} else {
					notFoundParameter = true;
					notFoundIndex = i;
				}
			}

			if (notFoundParameter) {

				this.arrayColumnNameHistoricoFinal.add(notFoundIndex,
						this.arrayColumnNameTRol.get(notFoundIndex));
				this.arrayColumnNameExtras
						.add(this.arrayColumnNameTRol.get(notFoundIndex));
				notFoundParameter = false;

			}

			// Clears the flag so one missing column does not carry over to the next payroll
			// column.
			notFoundParameter = false;
		}

		if (this.arrayColumnNameExtras.isEmpty()) {
			insertNormal();
		} else {
			insertEspecial();
		}
	}

	/**
	 * Builds INSERT INTO TNOMINAHISTORICO (c1, c2) SELECT c1, c2 FROM TROL<code> from the payroll
	 * column list, which matches history here because no extras were found.
	 */
	private void insertNormal() throws Exception {

		for (int i = 0; i < this.arrayColumnNameTRol.size(); i++) {

			if (i != this.arrayColumnNameTRol.size() - 1) {
				this.queryInsertHistoricoString += this.arrayColumnNameTRol
						.get(i) + ", ";
			} else {
				this.queryInsertHistoricoString += this.arrayColumnNameTRol
						.get(i) + ") ";
			}
		}

		this.queryInsertHistoricoString += " SELECT ";

		for (int j = 0; j < this.arrayColumnNameTRol.size(); j++) {

			if (j != this.arrayColumnNameTRol.size() - 1) {
				this.queryInsertHistoricoString += this.arrayColumnNameTRol
						.get(j) + ", ";
			} else {
				this.queryInsertHistoricoString += this.arrayColumnNameTRol
						.get(j);
			}
		}

		this.queryInsertHistoricoString += " FROM TROL"
				+ this.ccodigonomina;
		SQLQuery queryInsertHistoricoTrol = Helper
				.createSQLQuery(this.queryInsertHistoricoString);
		queryInsertHistoricoTrol.executeUpdate();
	}

	/**
	 * Order matters: the backup must exist before the drop, and the rebuilt table must exist
	 * before rows are copied back. Restored rows receive DEFAULT 0 in the added columns, then the
	 * payroll rows are appended and the backup is dropped.
	 */
	private void insertEspecial() throws Exception {
	
		SQLQuery queryBackUpHistorico = Helper
				.createSQLQuery(this.queryBackUpHistoricoString);
		queryBackUpHistorico.executeUpdate();

		SQLQuery queryDropHistorico = Helper
				.createSQLQuery(this.queryDropHistoricoString);
		queryDropHistorico.executeUpdate();

		// Picks each column's type by name: FECHAROL DATE, FHASTA and FDESDE TIMESTAMP(6),
		// CCODIGOROL VARCHAR2(2), CPERSONA and CPERSONA_COMPANIA number(8), anything else
		// number(19,6) DEFAULT 0. The last column always gets number(19,6) DEFAULT 0 and the
		// closing parenthesis.
		for (int i = 0; i < this.arrayColumnNameHistoricoFinal.size(); i++) {

			if (i != this.arrayColumnNameHistoricoFinal.size() - 1) {

				if (this.arrayColumnNameHistoricoFinal.get(i).equals("FECHAROL")) {
					this.queryCreateTableHistoricoString += this.arrayColumnNameHistoricoFinal
							.get(i) + " DATE, ";
				} else if (this.arrayColumnNameHistoricoFinal.get(i).equals("FHASTA")
						|| this.arrayColumnNameHistoricoFinal.get(i).equals(
								"FDESDE")) {
					this.queryCreateTableHistoricoString += this.arrayColumnNameHistoricoFinal
							.get(i) + " TIMESTAMP(6), ";

				} else if (this.arrayColumnNameHistoricoFinal.get(i).equals(
						"CCODIGOROL")) {
					this.queryCreateTableHistoricoString += this.arrayColumnNameHistoricoFinal
							.get(i) + " VARCHAR2(2), ";
				} else if (this.arrayColumnNameHistoricoFinal.get(i).equals(
						"CPERSONA")) {
					this.queryCreateTableHistoricoString += this.arrayColumnNameHistoricoFinal
							.get(i) + " number(8), ";

				} else if (this.arrayColumnNameHistoricoFinal.get(i).equals(
						"CPERSONA_COMPANIA")) {
					this.queryCreateTableHistoricoString += this.arrayColumnNameHistoricoFinal
							.get(i) + " number(8), ";
				}

				else {
					this.queryCreateTableHistoricoString += this.arrayColumnNameHistoricoFinal
							.get(i) + " number(19,6) DEFAULT 0, ";
				}
			} else {
				this.queryCreateTableHistoricoString += this.arrayColumnNameHistoricoFinal
						.get(i) + " number(19,6) DEFAULT 0)";
			}
		}

		SQLQuery queryCreateTableHistorico = Helper
				.createSQLQuery(this.queryCreateTableHistoricoString);
		queryCreateTableHistorico.executeUpdate();
		createIndex();
		Helper.flushTransaction();

		// The insert string still holds only its prefix here, because insertNormal never runs on
		// this path; only the original history columns are listed.
		for (int j = 0; j < this.arrayColumnNameHistorico.size(); j++) {

			if (j != this.arrayColumnNameHistorico.size() - 1) {
				this.queryInsertHistoricoString += this.arrayColumnNameHistorico
						.get(j) + ", ";
			} else {
				this.queryInsertHistoricoString += this.arrayColumnNameHistorico
						.get(j) + ") ";
			}
		}

		this.queryInsertHistoricoString += "SELECT ";

		for (int w = 0; w < this.arrayColumnNameHistorico.size(); w++) {
			if (w != this.arrayColumnNameHistorico.size() - 1) {
				this.queryInsertHistoricoString += this.arrayColumnNameHistorico
						.get(w) + ", ";
			} else {
				this.queryInsertHistoricoString += this.arrayColumnNameHistorico
						.get(w) + " FROM GTNOMINAHISTORICO ";
			}
		}

		SQLQuery queryInsertHistorico = Helper
				.createSQLQuery(this.queryInsertHistoricoString);
		queryInsertHistorico.executeUpdate();

		// Resets the prefix so the payroll insert does not append to the restore statement.
		this.queryInsertHistoricoString = "INSERT INTO TNOMINAHISTORICO (";

		for (int i = 0; i < this.arrayColumnNameTRol.size(); i++) {

			if (i != this.arrayColumnNameTRol.size() - 1) {
				this.queryInsertHistoricoString += this.arrayColumnNameTRol
						.get(i) + ", ";
			} else {
				this.queryInsertHistoricoString += this.arrayColumnNameTRol
						.get(i) + ") ";
			}
		}

		this.queryInsertHistoricoString += " SELECT ";

		for (int j = 0; j < this.arrayColumnNameTRol.size(); j++) {

			if (j != this.arrayColumnNameTRol.size() - 1) {
				this.queryInsertHistoricoString += this.arrayColumnNameTRol
						.get(j) + ", ";
			} else {
				this.queryInsertHistoricoString += this.arrayColumnNameTRol
						.get(j);
			}
		}

		this.queryInsertHistoricoString += " FROM TROL"+ this.ccodigonomina;

		TorravioLogger.getLogger().error("SQL insert tnominahistorico " + this.queryInsertHistoricoString);

		SQLQuery queryInsertHistoricoTrol = Helper
				.createSQLQuery(this.queryInsertHistoricoString);
		queryInsertHistoricoTrol.executeUpdate();

		SQLQuery queryDropTemporal = Helper
				.createSQLQuery(this.queryDropTemporalHistoricoString);
		queryDropTemporal.executeUpdate();

	}

	/**
	 * Treats the table as present when a statement against it succeeds; any exception counts as
	 * absent.
	 */
	private Boolean existTable() throws Exception {

		Boolean itIs = false;

		try {
			String queryString = "SELECT * FROM TNOMINAHISTORICO";
			SQLQuery query = Helper.createSQLQuery(queryString);
			query.executeUpdate();
			itIs = true;
		} catch (Exception e) {
			itIs = false;
		}

		return itIs;

	}

	/**
	 * @description crea la Llave primaria y el indice
	 */

	private void createIndex() {

		// Runs after every creation of the history table, because neither the copy nor the rebuilt
		// table carries a key. The primary key comes first, then the secondary index.
		SQLQuery sqlcreatePK = Helper.createSQLQuery(SQLQUERYCREATEPK);

		sqlcreatePK.executeUpdate();

		TorravioLogger
				.getLogger()
				.error("LLAVE PRIMARIA alter table TNOMINAHISTORICO add constraint IPKNOMINAHISTORICO primary key (CPERSONA_COMPANIA, CCODIGOROL, FECHAROL, CPERSONA, FHASTA) ");

		SQLQuery sqlcreateIndex = Helper.createSQLQuery(SQLQUERYCREATEINDEX);

		TorravioLogger
				.getLogger()
				.error("LLAVE PRIMARIA CREATE INDEX INOMINAHIS ON TNOMINAHISTORICO(cpersona_compania, fecharol, cpersona, fhasta) ");

		sqlcreateIndex.executeUpdate();
	}
}
