/*
 * Rebuilds a per-payroll liquidation table whose columns come from configuration data. The current
 * payroll code is looked up first and kept in a field, because both dropTableNomina and the CREATE
 * TABLE statement build the table name from TROL plus that code. The statement starts with fixed
 * identity and amount columns. It then adds one numeric column per process name, then per group
 * G07 parameter, then TOTALINGRESOS, then per group G08 parameter, then TOTALEGRESOS and LIQUIDO,
 * in that order. The old table is dropped before the new one is created, so the rows it held are
 * lost on each run.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.hb.persistence.payroll.Tperiodpayroll;
import com.torravio.processor.maintenance.MaintenanceCommand;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

/**
 * Genera la liquidacion en la tabla TROLXX, la XX el codigo de la nomina actual
 */
public class GeneratePayrollLiquidation extends MaintenanceCommand {

	/**
	 * Set to the default expiry timestamp before the lookups, so each query reads only rows whose
	 * FHASTA equals that value.
	 */
	private Timestamp fhasta;
	
	private String fhastaString = "fhasta";
	
	private String queryCheck = "FROM com.torravio.hb.persistence.payroll.Tperiodpayroll payroll WHERE payroll.nominaactual=:nominaActual AND payroll.pk.fhasta=:fhasta";
		
	/**
	 * Current payroll code, set in createTableNomina and read by dropTableNomina, so the drop must
	 * run after the lookup.
	 */
	private String ccodigoNomina;
	
	private String queryProcess = "select tprocess.nombredias from com.torravio.hb.persistence.payroll.Tprocesspayroll tprocess where tprocess.pk.fhasta=:fhasta";
	
	/**
	 * :ref is the two-digit month of the roll date, and decode picks the matching month column.
	 * For a March date ('03'), only parameters whose MARZO column is '1' are returned. They are
	 * ordered by parameter code, so the column order follows that code.
	 */
	private String consulta = "SELECT tnompar.abreviado,tnompar.adicional " +
  	"FROM com.torravio.hb.persistence.payroll.Tparameterpayroll tnompar, com.torravio.hb.persistence.payroll.Tpayrollparameter tparnom " +
  	"WHERE tnompar.pk.fhasta=:fhasta and tnompar.cgruponomina=:cgruponomina and tnompar.pk.cpersona_compania=tparnom.pk.cpersona_compania " +
  	"and tnompar.pk.fhasta=tparnom.pk.fhasta and tnompar.pk.ccodigoparametro = tparnom.pk.ccodigoparametro " +
  	"and tparnom.pk.ccodigonomina=:ccodigonomina and decode(:ref ,'01',ENERO,'02',FEBRERO,'03',MARZO,'04',ABRIL,'05',MAYO,'06',JUNIO,'07', " +
  	"JULIO,'08',AGOSTO,'09',SEPTIEMBRE,'10',OCTUBRE,'11',NOVIEMBRE,'12',DICIEMBRE)='1' " +
  	"ORDER BY tnompar.pk.ccodigoparametro";
	
	@Override
    public Detail executeNormal(Detail pDetail) throws Exception {

        this.generatePayrollLiquidation(pDetail);
        return pDetail;
    }

    @Override
    public Detail executeReverse(Detail pDetail) throws Exception {
        // Reversal does nothing: the table built by executeNormal is neither dropped nor restored.
        return pDetail;
    }
	
	private void generatePayrollLiquidation(Detail pDetail) throws Exception {
		// The roll code and date come from COMANDOROL record 0, as in PayrollLiquidationStructure.
		Record pRecord = pDetail.findTableByName("COMANDOROL").findRecordByNumber(0);
		Timestamp fechaRol = BeanManager.convertObject(pRecord.findFieldByName("FECHAROL").getValue(), Timestamp.class);
		createTableNomina(pRecord.findFieldByName("CODIGOROL").getStringValue(), new Date(fechaRol.getTime()));
	}
	
	/**
	 * Genera tabla TROL+codigo nomina actual, ejemplo TROL01
	 * @throws Exception
	 */
	public void createTableNomina(String pProfile,Date pDate) throws Exception {
		
		fhasta = ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;
		UtilHB utilHb = new UtilHB(queryCheck);
		utilHb.setString("nominaActual", "1");
		utilHb.setTimestamp(fhastaString, fhasta);
		// The period row flagged nominaactual '1' supplies the code that names the table.
		Tperiodpayroll tpp = (Tperiodpayroll) utilHb.getObject();
		ccodigoNomina = tpp.getPk().getCcodigonomina();
		
		// Dropping first lets the CREATE succeed on reruns, while a table that does not exist yet
		// only logs an error.
		dropTableNomina();
		
		String sql = "create table TROL" + ccodigoNomina + " ("+
				  "  CPERSONA_COMPANIA number(8),"+
				  "  CCODIGOROL        varchar2(2),"+
				  "  FECHAROL          date,"+
				  "  CPERSONA          number(8),"+
				  "  FHASTA            timestamp(6),"+
				  "  FDESDE            timestamp(6),"+
				  "  VERSIONCONTROL    number(22,0) DEFAULT 0,"+
				  "  PROVISIONXIII     number(38,2) DEFAULT 0,"+
				  "  PROVISIONXIV      number(38,2) DEFAULT 0,"+
				  "  PROVISIONFR       number(38,2) DEFAULT 0,"+
				  "  PROVISIONVA       number(38,2) DEFAULT 0,"+
				  "  PROVISIONVAADI    number(38,2) DEFAULT 0,"+
				  "  APORTABLEIESS     number(38,2) DEFAULT 0,"+
				  "  IMPONIBLEIR       number(38,2) DEFAULT 0,"+
				  "  GATOSDEDUCIBLES   number(38,2) DEFAULT 0,"+
				  "  NOMINALMENSUAL    number(19,6) DEFAULT 0,"+
				  "  DIASTRABAJADOS    number(3) DEFAULT 0";
		
		// Process names become column names as they are, so each must be a valid identifier
		// distinct from every other column or the CREATE fails.
		sql = fillFieldsProcess(sql);
		ScrollableResults cursor = findIncomes(pProfile,pDate,"G07");
		
		sql = fillFields(sql,cursor);
		
		sql += ", TOTALINGRESOS number(19,6) DEFAULT 0";
		
		// Reassigning the cursor is fine because fillFields closed the previous one in its finally
		// block.
		cursor = findIncomes(pProfile,pDate,"G08");
		
		sql = fillFields(sql,cursor);
		sql += ", TOTALEGRESOS number(19,6) DEFAULT 0";
		
		sql += ", LIQUIDO number(19,6) DEFAULT 0";

		sql += ")";

		SQLQuery qry = Helper.createSQLQuery(sql);
		qry.executeUpdate();
		Helper.flushTransaction();
	}
	
	private String fillFieldsProcess(String pSql) {
		
		// Resets the shared fhasta field to the same default expiry timestamp that
		// createTableNomina uses.
		fhasta = ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;
		UtilHB utilHb = new UtilHB(queryProcess);
		utilHb.setTimestamp(fhastaString, fhasta);
		ScrollableResults scroll = utilHb.getScroll();
		while(scroll.next()) {
			pSql += ", " + scroll.get(0).toString() + " number(19,6) DEFAULT 0";
		}
		scroll.close();
		return pSql;
	}

	public ScrollableResults findIncomes(String pProfile,Date pDate,String pGrupo) throws Exception {
		UtilHB query = new UtilHB(consulta);
		query.setString("cgruponomina", pGrupo);
		query.setString("ccodigonomina", pProfile);
		SimpleDateFormat mes = new SimpleDateFormat("MM");
		// The two-digit month is also written to the log at error level before it is bound.
		TorravioLogger.getLogger().error(mes.format(pDate));
		query.setString("ref", mes.format(pDate));

		query.setTimestamp(fhastaString, ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
		return query.getScroll();
	}

	public String fillFields(String pSql, ScrollableResults pCursor) throws Exception {
		try {
			while (pCursor.next()) {
				Object[] obj = pCursor.get();

				String abreviado = (String) obj[0];
				// Each parameter adds a column named by its abbreviation. When the second value
				// (adicional) is not null, it adds a second column named by that value.
				pSql += ", " + abreviado + " number(19,6) DEFAULT 0";

				if (pCursor.get(1) != null) {
					pSql += ", " + pCursor.get(1).toString() + " number(19,6) DEFAULT 0";
				}
			}
		} finally {
			// Closing in finally releases the cursor even when a value fails its cast to String.
			pCursor.close();
		}
		return pSql;	
	}

	public void dropTableNomina() throws Exception {
		try {
			String sql = "drop table TROL" + ccodigoNomina;
			
			SQLQuery qry = Helper.createSQLQuery(sql);
			qry.executeUpdate();
			Helper.flushTransaction();
		} catch (Exception e) {
			// Any failure, including a missing table, is logged and swallowed so that creation can
			// continue.
			TorravioLogger.getLogger().error("Error al eliminar tabla TROL!", e);
		}
	}

}
