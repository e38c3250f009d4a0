// Stand-in for the host's Oracle: the Oracle dialect on H2, with whole numbers of native queries
// returned as BigDecimal, as Oracle's NUMBER is.
package com.torravio.common.hb;

import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.type.StandardBasicTypes;

import java.sql.Types;

public class OracleStandInDialect extends Oracle10gDialect {

    public OracleStandInDialect() {
        registerHibernateType(Types.BIGINT, StandardBasicTypes.BIG_DECIMAL.getName());
        registerHibernateType(Types.INTEGER, StandardBasicTypes.BIG_DECIMAL.getName());
    }
}
