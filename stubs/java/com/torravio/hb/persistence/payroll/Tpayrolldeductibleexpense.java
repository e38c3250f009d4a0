// Stand-in for the host framework's persistence entity (mapped to TNOMINAGASTOSDEDUCIBLES).
package com.torravio.hb.persistence.payroll;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAGASTOSDEDUCIBLES")
public class Tpayrolldeductibleexpense {
    @EmbeddedId
    private TpayrolldeductibleexpenseKey pk;
    @Column(name = "VALOR")
    private BigDecimal valor;

    public Tpayrolldeductibleexpense() {
    }

    public TpayrolldeductibleexpenseKey getPk() {
        return pk;
    }

    public void setPk(TpayrolldeductibleexpenseKey pk) {
        this.pk = pk;
    }
}
