// Stand-in for the host framework's persistence entity (mapped to TNOMINAPARAMETROS).
package com.torravio.hb.persistence.payroll;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAPARAMETROS")
public class Tparameterpayroll {
    @EmbeddedId
    private TparameterpayrollKey pk;
    @Column(name = "ABREVIADO")
    private String abreviado;
    @Column(name = "ADICIONAL")
    private String adicional;
    @Column(name = "CGRUPONOMINA")
    private String cgruponomina;
    @Column(name = "DETALLE")
    private String detalle;
    @Column(name = "APLICAXIII")
    private String aplicaxiii;
    @Column(name = "APLICAIESS")
    private String aplicaiess;
    @Column(name = "APLICAIR")
    private String aplicair;
    @Column(name = "APLICAPRORRATEOIR")
    private String aplicaprorrateoir;
    @Column(name = "APLICAVACACIONES")
    private String aplicavacaciones;
    @Column(name = "VALOR")
    private BigDecimal valor;
    @Column(name = "CNOMINAFORMULA")
    private String cnominaformula;

    public Tparameterpayroll() {
    }

    public TparameterpayrollKey getPk() {
        return pk;
    }

    public void setPk(TparameterpayrollKey pk) {
        this.pk = pk;
    }
}
