/*
 * Runs maintenance.CalculateIngressEgress on the monthly roll after setting the contribution and
 * withholding columns, then checks the income and deduction totals and the net pay in TROL02.
 */
package com.torravio.payroll.maintenance;

import static com.torravio.payroll.Jobs.number;
import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

public class CalculateIngressEgressTest {

    @Test
    public void totalsOfIncomesAndDeductionsAndTheNet() throws Exception {
        Jobs.load("base.sql", "monthly_roll.sql");
        // These are the IESS, IESSASUM and IR values that GenerateIESSTest and GenerateIRTest
        // expect.
        Jobs.execute("UPDATE TROL02 SET IESS = 198.45, IR = 16.07 WHERE CPERSONA = 1001",
                "UPDATE TROL02 SET IESS = 28.35, IESSASUM = 28.35 WHERE CPERSONA = 1002");
        // The run starts with FixCommonParameters, which reloads the cached list of persons.
        Jobs.run("maintenance.FixCommonParameters", "{company: 2}");
        Jobs.run("maintenance.CalculateIngressEgress",
                "{company: 2, fields: {FECHAROL: '2024-03-31', CCODIGONOMINA: '02', CPERSONADESDE: 1001, CPERSONAHASTA: 1002}}");
        assertEquals(2110, number("SELECT TOTALINGRESOS FROM TROL02 WHERE CPERSONA = 1001"), 0.001);
        assertEquals(274.52, number("SELECT TOTALEGRESOS FROM TROL02 WHERE CPERSONA = 1001"), 0.001);
        // Net = 2110 - 274.52 = 1835.48.
        assertEquals(1835.48, number("SELECT LIQUIDO FROM TROL02 WHERE CPERSONA = 1001"), 0.001);
        assertEquals(328.35, number("SELECT TOTALINGRESOS FROM TROL02 WHERE CPERSONA = 1002"), 0.001);
        // 1002's assumed IESSASUM of 28.35 is added to income (300 + 28.35 = 328.35), and the same
        // 28.35 is deducted as IESS, so the net is back to 300.
        assertEquals(300, number("SELECT LIQUIDO FROM TROL02 WHERE CPERSONA = 1002"), 0.001);
    }
}
