// Stand-in for the host framework's persistence entity key (composite id of Tiesssheetpayroll, mapped to TNOMINAPLANILLAIESS).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TiesssheetpayrollKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CCODIGOIESS")
    private String ccodigoiess;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TiesssheetpayrollKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TiesssheetpayrollKey)) {
            return false;
        }
        TiesssheetpayrollKey k = (TiesssheetpayrollKey) o;
        return Objects.equals(ccodigoiess, k.ccodigoiess)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ccodigoiess, fhasta);
    }
}
