// Stand-in for the host framework's persistence entity (mapped to TNOMINATABLAIMPUESTORENTA).
package com.torravio.hb.persistence.payroll;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINATABLAIMPUESTORENTA")
public class Trenttaxchartpayroll {
    @EmbeddedId
    private TrenttaxchartpayrollKey pk;
    @Column(name = "LIMITEINFERIOR")
    private BigDecimal limiteinferior;
    @Column(name = "LIMITESUPERIOR")
    private BigDecimal limitesuperior;
    @Column(name = "IMPUESTOBASICO")
    private BigDecimal impuestobasico;
    @Column(name = "PORCENTAJEEXCEDENTE")
    private BigDecimal porcentajeexcedente;

    public Trenttaxchartpayroll() {
    }

    public TrenttaxchartpayrollKey getPk() {
        return pk;
    }

    public void setPk(TrenttaxchartpayrollKey pk) {
        this.pk = pk;
    }
}
