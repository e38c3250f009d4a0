// Stand-in for the host framework's persistence entity (mapped to TNOMINAPROCESOFORMULA).
package com.torravio.hb.persistence.payroll;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAPROCESOFORMULA")
public class Tformulaprocesspayroll {
    @EmbeddedId
    private TformulaprocesspayrollKey pk;

    public Tformulaprocesspayroll() {
    }

    public TformulaprocesspayrollKey getPk() {
        return pk;
    }

    public void setPk(TformulaprocesspayrollKey pk) {
        this.pk = pk;
    }
}
