/*
 * Checks what GenerarNomina builds for roll 02 of March 2024: the columns of TROL02, its rows for
 * the current persons, and the report template in TPLANTILLAINDICES and TPLANTILLAINDICESID. Most
 * tests go through RunRoll.generate, whose statements change the loaded data before generation and
 * which waits for the generation thread, so each assert sees a finished table. Several tests
 * change the existing templates to check how the template number CPLANTILLAREPORTE and the ORDEN
 * values are chosen.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;
import com.torravio.payroll.RunRoll;

import org.junit.Test;

public class GenerarNominaTest {

    @Test
    public void buildsTheMarchRollWithItsColumnsRowsAndTemplate() throws Exception {
        RunRoll.generate();
        // After the fixed columns: process day names, G07 of March (with NHEXTRAS), G08 of March (no PRESTAMO).
        assertEquals("DIASENFERMEDAD,DIASPERMISO,SUELDO,HEXTRAS,NHEXTRAS,BONO,MOVILIZACION,COMISION,TOTALINGRESOS,"
                + "ANTICIPO,DESCENF,CUOTASINDICAL,TOTALEGRESOS,LIQUIDO", Jobs.value("select listagg(COLUMN_NAME, ',') "
                + "within group (order by ORDINAL_POSITION) from INFORMATION_SCHEMA.COLUMNS "
                + "where TABLE_NAME = 'TROL02' and ORDINAL_POSITION > 17"));
        // Only current rows, those whose FHASTA is FNCFHASTA, are counted, and both persons have
        // one.
        assertEquals("1001,1002", Jobs.value("select listagg(CPERSONA, ',') within group (order by CPERSONA) from TROL02 "
                + "where CPERSONA_COMPANIA = 2 and CCODIGOROL = '02' and FECHAROL = DATE '2024-03-31' and FHASTA = FNCFHASTA"));
        // Template 5 of TROL02 is replaced, numbered after the highest ORDEN of the company's other template.
        assertEquals("3:SUELDO,4:HEXTRAS,5:NHEXTRAS,6:BONO,7:MOVILIZACION,8:COMISION,9:ANTICIPO,10:DESCENF,"
                + "11:CUOTASINDICAL,12:DIASENFERMEDAD,13:DIASPERMISO,14:DIASTRABAJADOS", Jobs.value("select "
                + "listagg(ORDEN || ':' || FORMATO, ',') within group (order by ORDEN) from TPLANTILLAINDICES "
                + "where CPLANTILLAREPORTE = 5"));
        // The ANTICIPO format is in group 'E', and template 5's ID rows carry TROL02. The count of
        // 12 matches the twelve formats listed above.
        assertEquals("E,TROL02,12", Jobs.value("select (select GRUPO from TPLANTILLAINDICES where FORMATO = 'ANTICIPO') "
                + "|| ',' || max(CTIPOPLANTILLAREPORTE) || ',' || count(*) from TPLANTILLAINDICESID where CPLANTILLAREPORTE = 5"));
    }

    @Test
    public void aCompanysFirstRollNumbersItsTemplateFromOne() throws Exception {
        // Both template tables are emptied before generation, so no other template exists.
        RunRoll.generate("delete from TPLANTILLAINDICES", "delete from TPLANTILLAINDICESID");
        assertEquals(2, Jobs.number("select count(*) from TROL02"), 0);
        // With no other template, ORDEN runs from 1 (SUELDO) to 12 (DIASTRABAJADOS).
        assertEquals("1:SUELDO,12:DIASTRABAJADOS", Jobs.value("select listagg(ORDEN || ':' || FORMATO, ',') "
                + "within group (order by ORDEN) from TPLANTILLAINDICES where ORDEN in (1, 12)"));
        // One ID row is written per format.
        assertEquals(12, Jobs.number("select count(*) from TPLANTILLAINDICESID"), 0);
    }

    @Test
    public void aNewTemplateKeepsTheNumberOfAnotherReport() throws Exception {
        // No template of TROL02 yet; the company's other report is template 0.
        RunRoll.generate("delete from TPLANTILLAINDICES where CPLANTILLAREPORTE = 5",
                "delete from TPLANTILLAINDICESID where CPLANTILLAREPORTE = 5",
                "update TPLANTILLAINDICES set CPLANTILLAREPORTE = 0", "update TPLANTILLAINDICESID set CPLANTILLAREPORTE = 0");
        // Template 0 keeps RPTPERSONAL with its 2 ID rows, and the new TROL02 template takes
        // number 1 with 12 ID rows.
        assertEquals("0:RPTPERSONAL:2 1:TROL02:12", Jobs.value("select listagg(CPLANTILLAREPORTE || ':' || T || ':' || N, ' ') "
                + "within group (order by CPLANTILLAREPORTE) from (select CPLANTILLAREPORTE, max(CTIPOPLANTILLAREPORTE) T, "
                + "count(*) N from TPLANTILLAINDICESID group by CPLANTILLAREPORTE)"));
    }

    @Test
    public void aParameterOfAnotherCompanyFirstInTheListStillGivesTheRoll() throws Exception {
        // The added parameter belongs to company 3 and is marked for March on roll 02.
        RunRoll.generate("insert into TNOMINAPARAMETROS (CCODIGOPARAMETRO, CPERSONA_COMPANIA, FHASTA, ABREVIADO, DETALLE, "
                + "CGRUPONOMINA, VALOR) values ('0000', 3, FNCFHASTA, 'PRIMA', 'PRIMA', 'G07', 0)",
                "insert into TPARAMETRONOMINA (CPERSONA_COMPANIA, CCODIGOPARAMETRO, CCODIGONOMINA, FHASTA, MARZO) "
                + "values (3, '0000', '02', FNCFHASTA, '1')");
        assertEquals(2, Jobs.number("select count(*) from TROL02"), 0);
        // Company 2 still gets both rows, and template 5 ends with 13 format rows.
        assertEquals(13, Jobs.number("select count(*) from TPLANTILLAINDICES where CPLANTILLAREPORTE = 5"), 0);
    }

    @Test
    public void anotherCompanysRollRowsCarryThatCompany() throws Exception {
        Jobs.load("base.sql", "run_roll.sql");
        // Only 1002 now has company 3 as employer.
        Jobs.execute("update TNATURALTRABAJO set CPERSONA_EMPLEADORA = 3 where CPERSONA = 1002");
        Jobs.run("maintenance.GenerarNomina", RunRoll.GENERATE.replace("company: 2", "company: 3"));
        // GenerarNomina is called directly here, so the thread must be awaited before reading
        // TROL02.
        RunRoll.awaitGeneration();
        // Only 1002 is generated, and its row carries company 3.
        assertEquals("3:1002", Jobs.value("select listagg(CPERSONA_COMPANIA || ':' || CPERSONA, ',') from TROL02"));
    }
}
