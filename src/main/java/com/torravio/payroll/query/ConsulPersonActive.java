/*
 * Lists a company's workers who are still employed or who left within a date window, one page at a
 * time, into the LISTAVALOR table. execute reads the company, the cut-off and start dates, the
 * paging values and the name and identification criteria. obtainPerson builds the HQL through
 * obtainHql and binds it with UtilHB, and processPerson copies at most one page of rows into
 * records. The HQL text and the binding must agree: a criterion clause is appended only when that
 * criterion is non-empty, and evalCriterion binds its parameter under the same test.
 */
package com.torravio.payroll.query;

import com.torravio.common.ApplicationDates;
import com.torravio.common.BeanManager;
import com.torravio.common.hb.UtilHB;
import com.torravio.dto.management.Detail;
import com.torravio.dto.management.Field;
import com.torravio.dto.management.Record;
import com.torravio.dto.management.Table;
import com.torravio.processor.query.QueryCommand;

import java.util.List;

public class ConsulPersonActive extends QueryCommand {

    /**
     * Joins worker and person rows at the default expiry version. A worker qualifies when employed
     * by :vcompania and either has no exit date or left between :vfechainicial and :vfechacorte,
     * both parsed from dd-MM-yyyy strings. The select order is legal name, identification, person
     * code, which processPerson reads by position.
     */
    private static final String HQL_PERSON = "select p.nombrelegal,"
                                           + "p.identificacion, n.pk.cpersona from com.torravio.hb.persistence.person."
            + "natural.Tworknatural n, com.torravio.hb.persistence.person.Tperson p where n."
            + "cpersona_empleadora = :vcompania and n.pk.fhasta = :vfhasta and p.pk."
            + "fhasta = :vfhasta and n.pk.cpersona = p.pk.cpersona and (n.fsalida is null or"
            + " (n.fsalida >= to_timestamp(:vfechainicial, 'dd-MM-yyyy') and n.fsalida <= "
            + "to_timestamp(:vfechacorte, 'dd-MM-yyyy'))) ";

    /**
     * Each optional clause starts with "and" so it can follow the base query, or the other clause,
     * directly.
     */
    private static final String HQL_CNOMBRE = "and p.nombrelegal like :critnombre ";

    private static final String HQL_INOMBRE = "and p.identificacion like :critid ";

    @Override
    public Detail execute(Detail pDetail) throws Exception {
        Integer company = pDetail.getCompany();

        String fechaCo = pDetail.findFieldByNameCreate("FECHACO").getDateValue();
        String fechaIn = pDetail.findFieldByNameCreate("FECHAIN").getDateValue();

        Table tpersona = pDetail.findTableByName("LISTAVALOR");
        // Cleared first, so only this request's rows remain even when the query returns nothing.
        tpersona.clearRecords();

        Integer pactual = tpersona.getPageNumber();
        Integer nporpagina = tpersona.getRequestedRecords();

        String criterioNombre = BeanManager.convertObject(tpersona.findCriterionByName("NOMBRELEGAL").getValue(),
                String.class);

        String criterioIden = BeanManager.convertObject(tpersona.findCriterionByName("IDENTIFICACION").getValue(),
                String.class);

        // The same page size is passed to the query and to processPerson, so the page limit is
        // applied in both places.
        List<Object[]> listPerson = obtainPerson(company, fechaCo, pactual, nporpagina, criterioNombre, criterioIden, fechaIn);

        Integer count = listPerson.size();

        // More rows than the page size means another page exists; processPerson drops the extra
        // rows. Without a page size every row is listed.
        if (nporpagina != null && count > nporpagina)
            tpersona.setHasMorePages("1");
        else
            tpersona.setHasMorePages("0");
        processPerson(listPerson, pDetail, nporpagina);
        return pDetail;
    }

    public List<Object[]> obtainPerson(Integer company, String fechaCo, Integer pactual, Integer nporpagina,
                                       String criterioNombre, String criterioIden, String fechaIn) {
        UtilHB utilhb = new UtilHB();
        String hqlperson = obtainHql(criterioNombre, criterioIden);
        utilhb.setSentence(hqlperson);
        // Paging is applied only when both values are non-null and positive. The page is set only
        // beyond the first, so page 1 uses UtilHB's default start; without paging, all matching
        // rows come back.
        if ((pactual != null) && (nporpagina != null)) {
            if ((pactual > 0) && (nporpagina > 0)) {
                if (pactual > 1) {
                    utilhb.setPage(pactual);
                }
                utilhb.setRecordperpage(nporpagina);
            }
        }
        utilhb.setInteger("vcompania", company);
        utilhb.setString("vfechacorte", fechaCo);
        utilhb.setString("vfechainicial", fechaIn);
        evalCriterion(utilhb, criterioNombre, "critnombre");
        evalCriterion(utilhb, criterioIden, "critid");
        utilhb.setTimestamp("vfhasta", ApplicationDates.DEFAULT_EXPIRY_TIMESTAMP);
        // The timestamp ties both worker and person rows to the version marked with the default
        // expiry date.
        return utilhb.getList(false);
    }

    private void evalCriterion(UtilHB utilhb, String criterio, String param) {
        // The criterion is uppercased and compared with LIKE as given, so any wildcard must come
        // in the criterion itself; for example "ana%" binds "ANA%". An empty string binds nothing,
        // matching obtainHql leaving its clause out.
        if ((criterio != null) && (criterio.compareTo("") != 0)) {
            utilhb.setString(param, criterio.toUpperCase());
        }
    }

    private String obtainHql(String criterioNombre, String criterioIden) {
        String hql = HQL_PERSON;
        hql = (criterioNombre != null) && (criterioNombre.compareTo("") != 0)
                ? hql.concat(HQL_CNOMBRE) : hql;
        hql = (criterioIden != null) && (criterioIden.compareTo("") != 0)
                ? hql.concat(HQL_INOMBRE) : hql;

        return hql;
    }

    private void processPerson(List<Object[]> listPerson, Detail pDetail, Integer nporpagina) {
        Table tpersona = pDetail.findTableByName("LISTAVALOR");
        Integer record = 0;
        for (Object[] data : listPerson) {
            // Rows past the page size are skipped. Record numbers run from 0, so a page of 10
            // yields records 0 to 9.
            if (nporpagina == null || record < nporpagina) {
                String nombreL = (String) data[0];
                String idPerson = (String) data[1];
                Integer cdPerson = (Integer) data[2];
                Record rd = new Record(record++);
                rd.addField(new Field("NOMBRELEGAL", nombreL));
                rd.addField(new Field("IDENTIFICACION", idPerson));
                rd.addField(new Field("CPERSONA", cdPerson));
                tpersona.addRecord(rd);
            }
        }
    }
}
