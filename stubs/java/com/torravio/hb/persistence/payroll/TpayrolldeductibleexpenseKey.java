// Stand-in for the host framework's persistence entity key (composite id of Tpayrolldeductibleexpense, mapped to TNOMINAGASTOSDEDUCIBLES).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TpayrolldeductibleexpenseKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPERSONA")
    private Integer cpersona;
    @Column(name = "CCODIGOPARAMETRO")
    private String ccodigoparametro;
    @Column(name = "PERIODO")
    private String periodo;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TpayrolldeductibleexpenseKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TpayrolldeductibleexpenseKey)) {
            return false;
        }
        TpayrolldeductibleexpenseKey k = (TpayrolldeductibleexpenseKey) o;
        return Objects.equals(cpersona, k.cpersona)
            && Objects.equals(ccodigoparametro, k.ccodigoparametro)
            && Objects.equals(periodo, k.periodo)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpersona, ccodigoparametro, periodo, fhasta);
    }
}
