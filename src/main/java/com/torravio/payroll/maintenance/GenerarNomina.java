/*
 * Starts a GeneraNominaThread for the detail and returns at once, without waiting for the thread;
 * errors from the run show only in the log.
 */
package com.torravio.payroll.maintenance;

import com.torravio.dto.management.Detail;
import com.torravio.processor.maintenance.MaintenanceCommand;

/**
 * Lanza la generación de la nómina en un hilo aparte.
 */
public class GenerarNomina extends MaintenanceCommand{

    @Override
    public Detail executeNormal(Detail detail) throws Exception {
        GeneraNominaThread nomina=new GeneraNominaThread(detail);
        nomina.start();
        return detail;
    }
    

    @Override
    public Detail executeReverse(Detail detail) throws Exception {
        return detail;
    }

}
