// Stand-in for the host framework's persistence entity key (composite id of Trenttaxchartpayroll, mapped to TNOMINATABLAIMPUESTORENTA).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TrenttaxchartpayrollKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "PERIODO")
    private String periodo;
    @Column(name = "STABLAIMPUESTORENTA")
    private Integer stablaimpuestorenta;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TrenttaxchartpayrollKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TrenttaxchartpayrollKey)) {
            return false;
        }
        TrenttaxchartpayrollKey k = (TrenttaxchartpayrollKey) o;
        return Objects.equals(periodo, k.periodo)
            && Objects.equals(stablaimpuestorenta, k.stablaimpuestorenta)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(periodo, stablaimpuestorenta, fhasta);
    }
}
