// Stand-in for the host framework's persistence entity (mapped to TNOMINAEXTRA).
package com.torravio.hb.persistence.payroll;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAEXTRA")
public class Textrapayroll {
    @EmbeddedId
    private TextrapayrollKey pk;
    @Column(name = "DETALLE")
    private String detalle;
    @Column(name = "CCODIGOPARAMETRO")
    private String ccodigoparametro;
    @Column(name = "VALOR")
    private BigDecimal valor;
    @Column(name = "COEFICIENTE")
    private BigDecimal coeficiente;
    @Column(name = "PRORRATEO")
    private BigDecimal prorrateo;

    public Textrapayroll() {
    }

    public TextrapayrollKey getPk() {
        return pk;
    }

    public void setPk(TextrapayrollKey pk) {
        this.pk = pk;
    }
}
