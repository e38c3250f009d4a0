// Stand-in for the host framework's persistence entity (mapped to TNOMINADATOSFIJOS).
package com.torravio.hb.persistence.payroll;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINADATOSFIJOS")
public class Tfixeddatapayroll {
    @EmbeddedId
    private TfixeddatapayrollKey pk;
    @Column(name = "VALOR")
    private BigDecimal valor;

    public Tfixeddatapayroll() {
    }

    public TfixeddatapayrollKey getPk() {
        return pk;
    }

    public void setPk(TfixeddatapayrollKey pk) {
        this.pk = pk;
    }
}
