/*
 * Runs maintenance.CalculateIngressEgressAfterNews with only the roll date and checks the totals
 * and the net pay in TROL02 for both persons of roll_news.sql.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

public class CalculateIngressEgressAfterNewsTest {

    @Test
    public void totalsAreRecomputedForEveryRowOfTheOpenRoll() throws Exception {
        Jobs.load("base.sql", "roll_news.sql");
        // No roll code or person range is sent, yet the rows of both persons are recomputed.
        Jobs.run("maintenance.CalculateIngressEgressAfterNews", "{company: 2, fields: {FECHAROL: '2024-03-31'}}");
        // CHEXTRA (hours) is an additional column and stays out of the income total.
        assertEquals(950, Jobs.number("select TOTALINGRESOS from TROL02 where CPERSONA = 1001"), 0.001);
        assertEquals(189.78, Jobs.number("select TOTALEGRESOS from TROL02 where CPERSONA = 1001"), 0.001);
        // LIQUIDO is TOTALINGRESOS minus TOTALEGRESOS: 950 - 189.78 = 760.22, and for 1002, 300 -
        // 28.35 = 271.65.
        assertEquals(760.22, Jobs.number("select LIQUIDO from TROL02 where CPERSONA = 1001"), 0.001);
        assertEquals(300, Jobs.number("select TOTALINGRESOS from TROL02 where CPERSONA = 1002"), 0.001);
        assertEquals(28.35, Jobs.number("select TOTALEGRESOS from TROL02 where CPERSONA = 1002"), 0.001);
        assertEquals(271.65, Jobs.number("select LIQUIDO from TROL02 where CPERSONA = 1002"), 0.001);
    }
}
