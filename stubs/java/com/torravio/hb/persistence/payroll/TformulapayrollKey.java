// Stand-in for the host framework's persistence entity key (composite id of Tformulapayroll, mapped to TNOMINAFORMULA).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TformulapayrollKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CNOMINAFORMULA")
    private String cnominaformula;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TformulapayrollKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TformulapayrollKey)) {
            return false;
        }
        TformulapayrollKey k = (TformulapayrollKey) o;
        return Objects.equals(cnominaformula, k.cnominaformula)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cnominaformula, fhasta);
    }
}
