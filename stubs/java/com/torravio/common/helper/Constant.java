// Stand-in for the host framework: shared numeric constants.
package com.torravio.common.helper;

import java.math.BigDecimal;

public final class Constant {

    public static final BigDecimal BD_ONE = BigDecimal.ONE;
    public static final Integer BD_ONE_INTEGER = 1;
    public static final Integer BD_ZERO_INTEGER = 0;

    private Constant() {
    }
}
