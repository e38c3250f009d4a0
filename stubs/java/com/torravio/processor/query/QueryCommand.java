// Stand-in for the host framework: the base of the commands that read data.
package com.torravio.processor.query;

import com.torravio.dto.management.Detail;

import java.io.Serializable;

public abstract class QueryCommand implements Serializable {

    /** The command's configuration parameter; this stand-in configures none. */
    private Object parameter;

    public abstract Detail execute(Detail detail) throws Exception;

    public Object getParameter() {
        return parameter;
    }
}
