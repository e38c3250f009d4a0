/*
 * Builds the payroll for a role date on its own thread. run reads the COMANDOROL table, gives it a
 * request session and a Hibernate session, and calls createTableNomina and then insertFechaRol
 * inside one transaction.
 */
package com.torravio.payroll.maintenance;

import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.RequestData;
import com.torravio.common.conectivity.HbSession;
import com.torravio.common.helper.Dates;
import com.torravio.common.logger.TorravioLogger;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.payroll.helper.PayrollHelper;

import java.sql.Timestamp;
import java.util.Calendar;

public class GeneraNominaThread extends Thread {

    private Detail detail;
     

    public GeneraNominaThread(Detail pdetail) throws Exception {
        this.detail=pdetail;
    }

    @Override
    public void run() {
        try {
            // The new thread binds the request data and the Hibernate session itself before any
            // helper call.
            RequestData.setSession(detail);
            Helper.setSession(HbSession.getInstance().getSession());
            Helper.beginTransaction();
            PayrollHelper ins = PayrollHelper.getInstance();
            Table pTable;
            Record pRecord;
            pTable = detail.findTableByName("COMANDOROL");
            pRecord = pTable.findRecordByNumber(0);
            String profile = pRecord.findFieldByName("CODIGOROL").getStringValue();
            Timestamp fechaRol = BeanManager.convertObject(pRecord.findFieldByName("FECHAROL").getValue(), Timestamp.class);
            // For roles "02" and "FR", the date moves to the month's last day: the 10th of a
            // 30-day month goes forward one month, back to day 1, then back one day to the 30th.
            if((profile.compareTo("02")==0) || (profile.compareTo("FR")==0)){
                // Se lleva la fecha al último día del mes
                Dates dates=new Dates(new java.sql.Date(fechaRol.getTime()));
                dates.addField(Calendar.MONTH, 1);
                dates.setField(Calendar.DAY_OF_MONTH, 1);
                dates.addField(Calendar.DAY_OF_MONTH, -1);
                fechaRol=dates.getTimestamp();
            }
            Integer company = detail.getCompany();
            ins.createTableNomina(profile, new java.sql.Date(fechaRol.getTime()));
            ins.insertFechaRol(profile, new java.sql.Date(fechaRol.getTime()), company);
            Helper.commitTransaction();
        } catch (Exception e) {
            TorravioLogger.getLogger().error(e.getMessage(), e);
        }
        finally {
            // The rollback runs on every exit, even after a commit, and any error it raises is
            // swallowed so that the session is always closed.
            try {
                Helper.rollbackTransaction();
            } catch (Exception e) {
                
            }
            Helper.closeSession();
        }
    }

}
