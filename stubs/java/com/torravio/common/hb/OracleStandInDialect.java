// Stand-in for the host's Oracle: the Oracle dialect on H2, with whole numbers of native queries
// returned as BigDecimal, as Oracle's NUMBER is. Pages are cut with OFFSET/FETCH (Oracle 12c form)
// rather than a ROWNUM subquery, where H2 cannot type a bind variable in the select list.
package com.torravio.common.hb;

import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.pagination.LimitHandler;
import org.hibernate.dialect.pagination.Oracle12LimitHandler;
import org.hibernate.type.StandardBasicTypes;

import java.sql.Types;

public class OracleStandInDialect extends Oracle10gDialect {

    public OracleStandInDialect() {
        registerHibernateType(Types.BIGINT, StandardBasicTypes.BIG_DECIMAL.getName());
        registerHibernateType(Types.INTEGER, StandardBasicTypes.BIG_DECIMAL.getName());
    }

    @Override
    public LimitHandler getLimitHandler() {
        return Oracle12LimitHandler.INSTANCE;
    }
}
