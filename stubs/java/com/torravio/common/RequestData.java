// Stand-in for the host framework: the request bound to the current thread.
package com.torravio.common;

import com.torravio.dto.management.Detail;

public final class RequestData {

    private static final ThreadLocal<Detail> DETAIL = new ThreadLocal<>();

    private RequestData() {
    }

    public static void setSession(Detail detail) {
        DETAIL.set(detail);
    }
}
