// Stand-in for the host framework: the base of the commands that change data.
package com.torravio.processor.maintenance;

import com.torravio.dto.management.Detail;

import java.io.Serializable;

public abstract class MaintenanceCommand implements Serializable {

    public abstract Detail executeNormal(Detail detail) throws Exception;

    public abstract Detail executeReverse(Detail detail) throws Exception;
}
