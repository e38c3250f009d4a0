// Stand-in for the host framework's persistence entity key (composite id of Tformulaprocesspayroll, mapped to TNOMINAPROCESOFORMULA).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TformulaprocesspayrollKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPROCESONOMINA")
    private String cprocesonomina;
    @Column(name = "CNOMINAFORMULA")
    private String cnominaformula;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TformulaprocesspayrollKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TformulaprocesspayrollKey)) {
            return false;
        }
        TformulaprocesspayrollKey k = (TformulaprocesspayrollKey) o;
        return Objects.equals(cprocesonomina, k.cprocesonomina)
            && Objects.equals(cnominaformula, k.cnominaformula)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cprocesonomina, cnominaformula, fhasta);
    }
}
