// Stand-in for the host framework's persistence entity key (composite id of Tperiodpayroll, mapped to TNOMINAPERIODOS).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TperiodpayrollKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CCODIGONOMINA")
    private String ccodigonomina;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TperiodpayrollKey() {
    }

    public String getCcodigonomina() {
        return ccodigonomina;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TperiodpayrollKey)) {
            return false;
        }
        TperiodpayrollKey k = (TperiodpayrollKey) o;
        return Objects.equals(ccodigonomina, k.ccodigonomina)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ccodigonomina, fhasta);
    }
}
