/*
 * Looks up the current payroll period and copies its roll date, payroll code and name into the
 * request detail. The period row with nominaactual "1" among current rows gives the payroll code,
 * which is appended to "TROL" to name the table read by native SQL for FECHAROL. FECHAROL and
 * CCODIGONOMINA are always overwritten, and NOMBRENOMINA only when empty.
 */
package com.torravio.payroll.query;

import com.torravio.common.ApplicationDates;
import com.torravio.common.Helper;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.hb.persistence.payroll.Tperiodpayroll;
import com.torravio.processor.query.QueryCommand;

import java.sql.Timestamp;

import org.hibernate.SQLQuery;

public class CheckDatePayroll extends QueryCommand {

    private String queryCheck ="FROM com.torravio.hb.persistence.payroll.Tperiodpayroll payroll " +
    							"WHERE payroll.nominaactual=:nominaActual " +
    							"AND payroll.pk.fhasta=:fhasta";
    
    public Detail execute(Detail pDetail) throws Exception {

        this.checkDate(pDetail);
        
        return pDetail;
    }

    private void checkDate(Detail pDetail) {

        Timestamp fhasta=ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP;

        UtilHB utilHb = new UtilHB(this.queryCheck);
        utilHb.setString("nominaActual", "1");
        utilHb.setTimestamp("fhasta", fhasta);
        
        // getObject yields a single period, so only one payroll can be marked current at a time.
        Tperiodpayroll tpp=(Tperiodpayroll)utilHb.getObject();
        // With no current payroll the fields stay as they came.
        if(tpp == null){
        	return;
        }
        
        String ccodigoNomina=tpp.getPk().getCcodigonomina();
        String trol="TROL";
        // For example, payroll code "05" reads from table TROL05.
        trol=trol+ccodigoNomina;
        String nombrenomina=tpp.getNombrenomina();
        
        String queryDate="SELECT FECHAROL FROM ";
        // ROWNUM=1 is an Oracle pseudo-column that keeps one row; the date is taken from whichever
        // current row comes first.
        queryDate=queryDate+trol+" WHERE FHASTA=:fhasta AND ROWNUM=1";
        
        SQLQuery query=Helper.createSQLQuery(queryDate);
        query.setTimestamp("fhasta", fhasta);
        
        Timestamp fechaRol=(Timestamp)query.uniqueResult();
        
        // If the roll table has no current row, FECHAROL is set to null.
        pDetail.findFieldByName("FECHAROL").setValue(fechaRol);
        pDetail.findFieldByName("CCODIGONOMINA").setValue(ccodigoNomina);
        
        // A name already supplied by the caller is kept.
        if(pDetail.findFieldByName("NOMBRENOMINA").getValue() == null){
        	pDetail.findFieldByName("NOMBRENOMINA").setValue(nombrenomina);
        }
        
        return;
    }

}
