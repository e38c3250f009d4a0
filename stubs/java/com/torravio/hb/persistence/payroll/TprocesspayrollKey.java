// Stand-in for the host framework's persistence entity key (composite id of Tprocesspayroll, mapped to TNOMINAPROCESO).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TprocesspayrollKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPROCESONOMINA")
    private String cprocesonomina;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TprocesspayrollKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TprocesspayrollKey)) {
            return false;
        }
        TprocesspayrollKey k = (TprocesspayrollKey) o;
        return Objects.equals(cprocesonomina, k.cprocesonomina)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cprocesonomina, fhasta);
    }
}
