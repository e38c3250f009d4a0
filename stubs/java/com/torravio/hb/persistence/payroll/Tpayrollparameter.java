// Stand-in for the host framework's persistence entity (mapped to TPARAMETRONOMINA).
package com.torravio.hb.persistence.payroll;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TPARAMETRONOMINA")
public class Tpayrollparameter {
    @EmbeddedId
    private TpayrollparameterKey pk;

    public Tpayrollparameter() {
    }

    public TpayrollparameterKey getPk() {
        return pk;
    }

    public void setPk(TpayrollparameterKey pk) {
        this.pk = pk;
    }
}
