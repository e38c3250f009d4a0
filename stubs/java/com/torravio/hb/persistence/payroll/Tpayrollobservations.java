// Stand-in for the host framework's persistence entity (mapped to TNOMINAOBSERVACIONES).
package com.torravio.hb.persistence.payroll;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAOBSERVACIONES")
public class Tpayrollobservations {
    @EmbeddedId
    private TpayrollobservationsKey pk;

    public Tpayrollobservations() {
    }

    public TpayrollobservationsKey getPk() {
        return pk;
    }

    public void setPk(TpayrollobservationsKey pk) {
        this.pk = pk;
    }
}
