// Stand-in for the host framework's persistence entity (mapped to TNOMINADATOSEXTRA).
package com.torravio.hb.persistence.payroll;

import java.math.BigDecimal;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINADATOSEXTRA")
public class Textradatapayroll {
    @EmbeddedId
    private TextradatapayrollKey pk;
    @Column(name = "FDESDE")
    private Timestamp fdesde;
    @Column(name = "CANTIDAD")
    private BigDecimal cantidad;
    @Column(name = "VALOR")
    private BigDecimal valor;

    public Textradatapayroll() {
    }

    public Textradatapayroll(TextradatapayrollKey pk, Timestamp fdesde) {
        this.pk = pk;
        this.fdesde = fdesde;
    }

    public TextradatapayrollKey getPk() {
        return pk;
    }

    public void setPk(TextradatapayrollKey pk) {
        this.pk = pk;
    }

    public void setCantidad(BigDecimal cantidad) {
        this.cantidad = cantidad;
    }
}
