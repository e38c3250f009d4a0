// Stand-in for the host framework's persistence entity key (composite id of Tpayrollobservations, mapped to TNOMINAOBSERVACIONES).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TpayrollobservationsKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPERSONA")
    private Integer cpersona;
    @Column(name = "SNOMINAOBSERVACION")
    private Integer snominaobservacion;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TpayrollobservationsKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TpayrollobservationsKey)) {
            return false;
        }
        TpayrollobservationsKey k = (TpayrollobservationsKey) o;
        return Objects.equals(cpersona, k.cpersona)
            && Objects.equals(snominaobservacion, k.snominaobservacion)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpersona, snominaobservacion, fhasta);
    }
}
