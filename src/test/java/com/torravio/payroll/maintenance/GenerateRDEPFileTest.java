/*
 * Checks that GenerateRDEPFile writes the yearly RDEP XML for the company of the request into
 * target/RDEP<year>.xml, holding one employee block per row of the period. The file is read back
 * after the job and compared from its root element onward.
 */
package com.torravio.payroll.maintenance;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class GenerateRDEPFileTest {

    @Test
    public void rowsOfThePeriodWrittenToTheReportsFolder() throws Exception {
        Jobs.load("base.sql", "rdep.sql");
        Jobs.execute("insert into TNOMINARDEP (CPERSONA, CPERIODO, CPERSONA_COMPANIA, FEMISION, TIPIDRET, IDRET, SUELSAL,"
                + " INGGRAVCONESTEEMPL, BASIMP, VALRET, EXOTERED) values"
                + " (1001, '2024', 2, TIMESTAMP '2024-12-31 00:00:00', 'C', '1712345678', 12000, 12600, 5920, 120, 0),"
                + " (1001, '2023', 2, TIMESTAMP '2023-12-31 00:00:00', 'C', '1712345678', 11000, 11000, 9000, 0, 0),"
                + " (1002, '2024', 3, TIMESTAMP '2024-12-31 00:00:00', 'P', 'P998877', 5000, 5000, 0, 0, 0)");
        // Neither the row and template of company 3 nor an expired version of 1001's basic information is reported.
        Jobs.execute("insert into TNATURALINFORMACIONBASICA (CPERSONA, FHASTA, FNACIMIENTO, PRIMERNOMBRE, APELLIDOPATERNO)"
                + " values (1001, TIMESTAMP '2020-01-01 00:00:00', DATE '1980-05-20', 'ANNA', 'PERES')",
                "insert into TPLANTILLAINDICES (CPERSONA_COMPANIA, CPLANTILLAREPORTE, ORDEN, FHASTA, CONCEPTO)"
                + " values (3, 4, 35, FNCFHASTA, 'impRentCaus')");
        // The file is resolved against the working directory, so the test must run from the
        // project root.
        File file = new File(System.getProperty("user.dir"), "target/RDEP2024.xml");
        // Deleting any earlier file first means a stale report cannot make the test pass.
        file.delete();
        Jobs.run("maintenance.GenerateRDEPFile", "{company: 2, fields: {FECHAI: '2024-01-01', FECHAF: '2024-12-31',"
                + " CPERIODO: '2024', ANIO: '2024'}}");
        // Read as UTF-8, and only the text from <rdep> on is compared, so whatever header comes
        // before the root element does not matter.
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Only the 2024 row of company 2 appears; the name comes from the current basic
        // information, not from the expired ANNA PERES version. The company 3 template adds no
        // element.
        assertEquals("<rdep><numRuc>1790000000001</numRuc><anio>2024</anio><retRelDep><datRetRelDep><empleado>"
                + "<tipIdRet>C</tipIdRet><idRet>1712345678</idRet><nombreTrab>ANA MARIA</nombreTrab>"
                + "<apellidoTrab>PEREZ ROJAS</apellidoTrab></empleado><suelSal>12000</suelSal>"
                + "<ingGravConEsteEmpl>12600</ingGravConEsteEmpl><exoTerEd>0</exoTerEd><basImp>5920</basImp>"
                + "<valRet>120</valRet></datRetRelDep></retRelDep></rdep>", xml.substring(xml.indexOf("<rdep>")));
    }
}
