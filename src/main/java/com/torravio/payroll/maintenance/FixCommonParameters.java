/*
 * Fills the CPERSONADESDE and CPERSONAHASTA fields with the company's first and last employee when
 * they arrive empty, so a later run covers every employee. It then sets the payroll helper's
 * reload flag.
 */
package com.torravio.payroll.maintenance;

import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.payroll.helper.PayrollHelper;
import com.torravio.processor.maintenance.MaintenanceCommand;

public class FixCommonParameters extends MaintenanceCommand {
  
    @Override
    public Detail executeNormal(Detail detail) throws Exception {
        Field fbegincperson=detail.findFieldByNameCreate("CPERSONADESDE");
        Field fendcperson=detail.findFieldByNameCreate("CPERSONAHASTA");
        this.fixBeginCperson(fbegincperson, detail.getCompany());
        this.fixEndCperson(fendcperson, detail.getCompany());
        PayrollHelper.getInstance().setReloadData(true);
        return detail;
    }

    private void fixBeginCperson(Field fbegincperson,Integer company) throws Exception {
        // A value that is already given, even one outside the company's range, is kept.
        if(fbegincperson.getValue()==null){
            fbegincperson.setValue(PayrollHelper.getInstance().obtainfirstEmployee(company)); 
        }
    }

    private void fixEndCperson(Field fendcperson,Integer company) throws Exception {
        if(fendcperson.getValue()==null){
            fendcperson.setValue(PayrollHelper.getInstance().obtainLastEmployee(company));
        }
    }

    @Override
    public Detail executeReverse(Detail detail) throws Exception {
        return detail;
    }
}
