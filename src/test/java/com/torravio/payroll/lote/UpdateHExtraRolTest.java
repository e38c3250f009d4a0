/*
 * Checks that a batch line parsed by lote.FixControlFieldHExtra, passed on as the returned Detail
 * to lote.UpdateHExtraRol, sets person 1001's extra-concept quantities in TNOMINADATOSEXTRA for
 * company 2, roll 02 and date 31 March 2024. The second job gets only the first job's Detail, so
 * both must run in this order. A preloaded row of company 3 shows that rows of another company are
 * left alone.
 */
package com.torravio.payroll.lote;

import static org.junit.Assert.assertEquals;

import com.torravio.payroll.Jobs;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

public class UpdateHExtraRolTest {

    /**
     * The concept code is appended in quotes, as in QUANTITY + "'01'".
     */
    private static final String QUANTITY = "select CANTIDAD from TNOMINADATOSEXTRA where CPERSONA = 1001"
            + " and CPERSONA_COMPANIA = 2 and CCODIGONOMINA = '02' and FGENERAROL = DATE '2024-03-31' and CNOMINAEXTRA = ";

    @Test
    public void extraConceptAmountsUpdateOrInsertTheRollsQuantities() throws Exception {
        Jobs.load("base.sql", "roll_news.sql");
        // Company 3 holds a current row for the same person, concept, roll code and roll date.
        Jobs.execute("insert into TNOMINADATOSEXTRA (CPERSONA, CNOMINAEXTRA, CCODIGONOMINA, CPERSONA_COMPANIA, FINGRESO,"
                + " FGENERAROL, FHASTA, CANTIDAD) values (1001, '02', '02', 3, TIMESTAMP '2024-03-20 10:00:00',"
                + " DATE '2024-03-31', FNCFHASTA, 7)");
        // Entries are split on '@' into name:value pairs. 'S-01' resolves to person 1001. The name
        // with extra spaces and lower case still maps to concept '02'.
        JSONObject detail = Jobs.run("lote.FixControlFieldHExtra", "{company: 2,"
                + " fields: {DATA: 'CODIGO:S-01@Horas extra 50:6@ horas extra 100 :2.5@VIATICOS:3@Horas extra 50:-1'}}");
        assertEquals("1001", detail.getJSONObject("fields").get("CODIGO"));
        JSONArray records = detail.getJSONArray("tables").getJSONObject(0).getJSONArray("records");
        // Only two records come back, so neither VIATICOS:3 nor the second, negative 'Horas extra
        // 50' entry becomes a record.
        assertEquals(2, records.size());
        assertEquals("6", records.getJSONObject(0).get("01"));
        assertEquals("2.5", records.getJSONObject(1).get("02"));
        Jobs.run("lote.UpdateHExtraRol", detail.toString());
        assertEquals(6, Jobs.number(QUANTITY + "'01'"), 0.001);
        assertEquals(2.5, Jobs.number(QUANTITY + "'02'"), 0.001);
        assertEquals(7, Jobs.number("select CANTIDAD from TNOMINADATOSEXTRA where CPERSONA_COMPANIA = 3"), 0.001);
        // One row is company 3's and one is company 2's for each concept.
        assertEquals(3, ((Number) Jobs.value("select count(*) from TNOMINADATOSEXTRA")).intValue());
    }
}
