// Stand-in for the host framework: the company's payroll parameters, read from the stand-in's
// table TPARAMETROSEMPRESA (oracle-standin.sql).
package com.torravio.general;

import com.torravio.common.Helper;

import java.math.BigDecimal;

public final class ParameterHelper {

    private static final ParameterHelper INSTANCE = new ParameterHelper();

    private ParameterHelper() {
    }

    public static ParameterHelper getInstance() {
        return INSTANCE;
    }

    public String obtainParameterText(String name, Integer company) {
        return (String) Helper.createSQLQuery(
                "select VALOR from TPARAMETROSEMPRESA where CPERSONA_COMPANIA = :company and NOMBRE = :name")
                .setParameter("company", company).setParameter("name", name).uniqueResult();
    }

    public Integer obtainParameterNumber(String name, Integer company) {
        BigDecimal value = obtainParameterNumberAsBigDecimal(name, company);
        return value == null ? null : value.intValue();
    }

    public BigDecimal obtainParameterNumberAsBigDecimal(String name, Integer company) {
        String text = obtainParameterText(name, company);
        return text == null ? null : new BigDecimal(text.trim());
    }
}
