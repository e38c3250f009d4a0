package com.torravio.payroll;

import com.torravio.payroll.maintenance.GeneraNominaThread;

/** The monthly roll 02 of March 2024 (data/run_roll.sql): its generation, then the run jobs in their order. */
public final class RunRoll {

    public static final String GENERATE = "{company: 2, user: '1', tables: [{name: 'COMANDOROL', "
            + "records: [{CODIGOROL: '02', FECHAROL: '2024-03-15'}]}]}";

    public static final String RUN = "{company: 2, user: '1', fields: {FECHAROL: '2024-03-31', FECHAROL1: '2024-03-31', "
            + "CCODIGONOMINA: '02', CPERSONADESDE: 1001, CPERSONAHASTA: 1002}}";

    private RunRoll() {
    }

    /** A new database with the roll's data, changed by the statements, and TROL02 built by GenerarNomina, whose thread is waited for. */
    public static void generate(String... statements) throws Exception {
        Jobs.load("base.sql", "run_roll.sql");
        Jobs.execute(statements);
        Jobs.run("maintenance.GenerarNomina", GENERATE);
        awaitGeneration();
    }

    /** Waits for the thread that GenerarNomina started. */
    public static void awaitGeneration() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof GeneraNominaThread) {
                thread.join();
            }
        }
    }

    /** Generates the roll, then runs FixCommonParameters and the given jobs on the run request. */
    public static void runAfterGenerate(String... commands) throws Exception {
        generate();
        Jobs.run("maintenance.FixCommonParameters", RUN);
        for (String command : commands) {
            Jobs.run(command, RUN);
        }
    }

    /** A number of TROL02 for the person. */
    public static double rol(String column, int cpersona) throws Exception {
        return Jobs.number("select " + column + " from TROL02 where CPERSONA = " + cpersona);
    }
}
