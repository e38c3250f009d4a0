package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import org.junit.Test;

/**
 * Settlement of the leavers of 2023-06-20: XIV, XIII and vacation provisions accrued, then their
 * vacation counters reset. 1004 (region 1) accrues XIV over the 4C period from March 2023; 1005
 * has no employee data, so its XIV period is 4S (from August 2022), and no monthly roll since its
 * vacation anniversary on 06-15, so its vacation value is 0.
 */
public class GeneratePayrollLITest {

    private static final String REQUEST =
            "{company: 2, fields: {FECHAROL: '2023-06-20', CCODIGONOMINA: 'LI', CPERSONADESDE: 1001, CPERSONAHASTA: 1005}}";

    @Test
    public void settlesTheLeaversAndResetsTheirVacationDays() throws Exception {
        Jobs.load("base.sql", "special_rolls.sql", "special_rolls_trol.sql");
        Jobs.run("maintenance.FixCommonParameters", REQUEST);
        Jobs.run("maintenance.GeneratePayrollLI", REQUEST);
        assertEquals("1004:115.00/349.98/29.17 1005:383.33/300.00/0.00", Jobs.value(
                "select listagg(CPERSONA || ':' || TO_CHAR(XIVACUMULADO, 'FM99990.00') || '/'"
                + " || TO_CHAR(XIIIACUMULADO, 'FM99990.00') || '/' || TO_CHAR(VACACIONESACU, 'FM99990.00'), ' ')"
                + " within group (order by CPERSONA) from TROLLI"));
        assertEquals("1001:15/2/15 1004:0/0/0 1005:0/0/0", Jobs.value(
                "select listagg(CPERSONA || ':' || DIASVACACIONES || '/' || DIASADICIONALES || '/' || DIASPERIODO, ' ')"
                + " within group (order by CPERSONA) from TNOMINAVACACIONES"));
    }

    @Test
    public void skipsAParameterWhoseColumnTheRollLacks() throws Exception {
        Jobs.load("base.sql", "special_rolls.sql", "special_rolls_trol.sql");
        Jobs.execute("alter table TROLLI drop column VACACIONESACU");
        Jobs.run("maintenance.FixCommonParameters", REQUEST);
        Jobs.run("maintenance.GeneratePayrollLI", REQUEST);
        assertEquals("115.00/349.98", Jobs.value(
                "select TO_CHAR(XIVACUMULADO, 'FM99990.00') || '/' || TO_CHAR(XIIIACUMULADO, 'FM99990.00')"
                + " from TROLLI where CPERSONA = 1004"));
    }
}
