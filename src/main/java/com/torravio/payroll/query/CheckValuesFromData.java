/*
 * Loads one page of payroll novelty rows into the GTNOMINANOVEDADES table when the request's FLAG
 * field equals "1", and then sets FLAG to "0". execute delegates to checkValues. checkValues reads
 * the novelty column name (ABREVIADO) and the payroll code from the request and checks both with
 * checkIdentifier, because they are spliced into the SQL text. It then builds a native query over
 * the TROL table for that payroll and hands the scrolled rows to ScrollToPage, with the column
 * names in arrayCampos. When EMPLEADOS is given, toIdList turns it into the list bound to the IN
 * clause; otherwise every current row of the payroll table is read.
 */
package com.torravio.payroll.query;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.Helper;
import com.torravio.common.dtoutils.ScrollToPage;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Table;
import com.torravio.processor.query.QueryCommand;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.ScrollableResults;

public class CheckValuesFromData extends QueryCommand {

    /**
     * Page size, read from the table on each call. It sets both the row offset and the row limit
     * of the query.
     */
    private Integer maxRecords;

    /**
     * Value of FLAG that triggers the query; any other non-null value leaves the detail untouched.
     */
    private String flag1 = "1";

    /**
     * Names given to the six selected columns, in select order: the person code, the novelty
     * column chosen by ABREVIADO, the bound criterion and user, then legal name and
     * identification.
     */
    private String[] arrayCampos = { "CPERSONA", "VALORNOVEDAD", "CCODIGOPARAMETRO", "CUSUARIO", "NOMBRELEGAL",
            "IDENTIFICACION" };

    @Override
    public Detail execute(Detail pDetail) throws Exception {
        checkValues(pDetail);
        return pDetail;
    }

    private void checkValues(Detail pDetail) throws Exception {

        String ccodigonomina = BeanManager.convertObject(pDetail.findFieldByName("CCODIGONOMINA").getValue(),
                String.class);

        String flag = BeanManager.convertObject(pDetail.findFieldByName("FLAG").getValue(), String.class);

        String empleados = BeanManager.convertObject(pDetail.findFieldByName("EMPLEADOS").getValue(),
                String.class);

        String criterio = BeanManager.convertObject(pDetail.findFieldByName("CRITERIO").getValue(),
                String.class);

        String abreviado = BeanManager.convertObject(pDetail.findFieldByName("ABREVIADO").getValue(),
                String.class);

        String usuario = pDetail.getUser();

        Table gtnominanovedad = pDetail.findTableByName("GTNOMINANOVEDADES");

        // Both values are concatenated into the SQL, so they must pass checkIdentifier before any
        // query is built. A null value, or one with characters other than letters, digits, _, $
        // and #, stops the command with IllegalArgumentException. The check only matters when the
        // table exists, because no query runs otherwise.
        if (flag.equals(flag1) && gtnominanovedad != null) {
            abreviado = checkIdentifier(abreviado);
            ccodigonomina = checkIdentifier(ccodigonomina);
        }

        if (flag.equals(flag1)) {

            // Without an employee list, all rows of the payroll table whose FHASTA equals the
            // default expiry timestamp are read.
            if (empleados == null) {
                if (gtnominanovedad != null) {
                    maxRecords = gtnominanovedad.getRequestedRecords();

                    // The criterion and the user are bound as constant columns, so every row
                    // carries them. The two subqueries fetch name and identification from the
                    // person version with the same FHASTA.
                    String queryString = "SELECT CPERSONA, "
                            + abreviado
                            + ", :ccodigoparametro, :cusuario, "
                            + "(select nombrelegal from tpersona t where "
                            + "t.cpersona=r.cpersona AND FHASTA=:fhasta) nombre, "
                            + "(select identificacion from tpersona t where "
                            + "t.cpersona=r.cpersona AND FHASTA=:fhasta) identificacion "
                            + "FROM TROL" + ccodigonomina + " r WHERE FHASTA=:fhasta";

                    SQLQuery query = Helper.createSQLQuery(queryString);

                    query.setString("ccodigoparametro", criterio);
                    query.setString("cusuario", usuario);
                    query.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

                    // Page numbers start at 1. For page 3 with 10 records per page, the first row
                    // is (3 - 1) * 10 = 20; page 1 keeps the default start.
                    if (gtnominanovedad.getPageNumber() > 1) {
                        query.setFirstResult((gtnominanovedad.getPageNumber() - 1) * maxRecords);
                    }

                    // One row beyond the page size is requested, for example 11 rows for a page of
                    // 10, and the whole scroll is passed to ScrollToPage.
                    query.setMaxResults(maxRecords + 1);

                    ScrollableResults scroll = query.scroll();

                    if (scroll != null) {

                        gtnominanovedad.clearRecords();

                        new ScrollToPage(scroll, gtnominanovedad, arrayCampos);
                    }
                    else {
                        gtnominanovedad.setHasMorePages("0");
                    }
                }
            }
            else {

                if (gtnominanovedad != null) {
                    maxRecords = gtnominanovedad.getRequestedRecords();

                    // Same query as the unfiltered case, limited to the given person codes, and
                    // with the same paging and column order.
                    String queryStringEmpleados = "SELECT CPERSONA, "
                            + abreviado
                            + ", :ccodigoparametro, :cusuario , "
                            + "(select nombrelegal from tpersona t where "
                            + "t.cpersona=r.cpersona AND FHASTA=:fhasta) nombre, "
                            + "(select identificacion from tpersona t where "
                            + "t.cpersona=r.cpersona AND FHASTA=:fhasta) identificacion "
                            + "FROM TROL" + ccodigonomina + " r WHERE CPERSONA IN (:empleados) AND FHASTA=:fhasta";

                    SQLQuery queryEmpleados = Helper.createSQLQuery(queryStringEmpleados);

                    // Splits the comma list into integers; for example "12, 7,,3" binds [12, 7,
                    // 3].
                    queryEmpleados.setParameterList("empleados", toIdList(empleados));
                    queryEmpleados.setString("ccodigoparametro", criterio);
                    queryEmpleados.setString("cusuario", usuario);
                    queryEmpleados.setTimestamp("fhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);

                    if (gtnominanovedad.getPageNumber() > 1) {
                        queryEmpleados.setFirstResult((gtnominanovedad.getPageNumber() - 1) * maxRecords);
                    }

                    queryEmpleados.setMaxResults(maxRecords + 1);

                    ScrollableResults scrollEmpleados = queryEmpleados.scroll();

                    if (scrollEmpleados != null) {

                        gtnominanovedad.clearRecords();

                        new ScrollToPage(scrollEmpleados, gtnominanovedad, arrayCampos);
                    }
                    else {
                        gtnominanovedad.setHasMorePages("0");
                    }
                }
            }

            // FLAG is reset even when the table is absent, so the query is skipped until FLAG is
            // set to "1" again.
            pDetail.findFieldByName("FLAG").setValue("0");

        }
    }

    /**
     * Returns the value unchanged when it is a non-empty run of letters, digits, _, $ or #. For
     * example "NOV_01" passes, while "NOV 01" throws.
     */
    private String checkIdentifier(String value) {
        if (value == null || !value.matches("[A-Za-z0-9_$#]+")) {
            throw new IllegalArgumentException("Identificador no valido: " + value);
        }
        return value;
    }

    /**
     * Splits on commas, trims each piece and skips empty ones. A non-numeric piece makes
     * Integer.valueOf throw NumberFormatException.
     */
    private List<Integer> toIdList(String empleados) {
        List<Integer> ids = new ArrayList<Integer>();
        for (String id : empleados.split(",")) {
            String trimmed = id.trim();
            if (trimmed.length() > 0) {
                ids.add(Integer.valueOf(trimmed));
            }
        }
        return ids;
    }
}
