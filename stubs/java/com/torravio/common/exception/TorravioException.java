// Stand-in for the host framework: a business error with a code and a MessageFormat message.
package com.torravio.common.exception;

import java.text.MessageFormat;

public class TorravioException extends RuntimeException {

    private final String code;

    public TorravioException(String code, String messagePattern, Object[] params) {
        super(code + ": " + MessageFormat.format(messagePattern, params));
        this.code = code;
    }

    public TorravioException(String code, String message) {
        this(code, message, new Object[0]);
    }

    public String getCode() {
        return code;
    }
}
