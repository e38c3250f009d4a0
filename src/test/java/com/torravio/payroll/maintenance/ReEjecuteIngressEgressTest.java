/*
 * Checks that ReEjecuteIngressEgress recomputes income, deductions and net pay on TROL02 only for
 * the person named in CODIGO.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

public class ReEjecuteIngressEgressTest {

    @Test
    public void totalsAreRecomputedForThePersonInCodigoOnly() throws Exception {
        Jobs.load("base.sql", "roll_news.sql");
        Jobs.run("maintenance.ReEjecuteIngressEgress", "{company: 2, fields: {CODIGO: '1002'}}");
        assertEquals(300, Jobs.number("select TOTALINGRESOS from TROL02 where CPERSONA = 1002"), 0.001);
        // 300 - 28.35 = 271.65 net.
        assertEquals(28.35, Jobs.number("select TOTALEGRESOS from TROL02 where CPERSONA = 1002"), 0.001);
        assertEquals(271.65, Jobs.number("select LIQUIDO from TROL02 where CPERSONA = 1002"), 0.001);
        // 1001 is not in CODIGO, so its net stays 0.
        assertEquals(0, Jobs.number("select LIQUIDO from TROL02 where CPERSONA = 1001"), 0.001);
    }
}
