/*
 * Runs CheckCalculateParameters on the generated roll and reads TROL02 to check the filled
 * parameter values and the two-parameter formulas of groups G07 and G08.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;
import com.torravio.payroll.RunRoll;

import org.junit.Test;

public class CheckCalculateParametersTest {

    @Test
    public void fillsDefaultsWhereZeroThenEvaluatesTwoParameterFormulas() throws Exception {
        // CheckFixedData runs before CheckCalculateParameters because commands run in the order
        // listed.
        RunRoll.runAfterGenerate("maintenance.CheckFixedData", "maintenance.CheckCalculateParameters");
        assertEquals(50, RunRoll.rol("BONO", 1001), 0);
        assertEquals(80, RunRoll.rol("BONO", 1002), 0);
        // G07 F001 = PARAMETRO0009 * 0.05 + PARAMETRO0004 * 0.25: 2000 and 40, 1000 and 20.
        assertEquals(110, RunRoll.rol("COMISION", 1001), 0);
        // 2000 * 0.05 + 40 * 0.25 = 110, and 1000 * 0.05 + 20 * 0.25 = 55.
        assertEquals(55, RunRoll.rol("COMISION", 1002), 0);
        // G08 F002 = (PARAMETRO0001 + PARAMETRO0004) * 0.01: 900 and 40.
        assertEquals(9.4, RunRoll.rol("CUOTASINDICAL", 1001), 0);
    }

    @Test
    public void aG08FormulaWhoseOperationIsNotPlusIsSubtracted() throws Exception {
        // Only generation runs before the job here. Changing F002's operation to '-' turns the 9.4
        // of the first test into -9.4.
        RunRoll.generate("UPDATE TNOMINAFORMULA SET OPERACION = '-' WHERE CNOMINAFORMULA = 'F002'");
        Jobs.run("maintenance.CheckCalculateParameters", RunRoll.RUN);
        assertEquals(-9.4, RunRoll.rol("CUOTASINDICAL", 1001), 0);
    }
}
