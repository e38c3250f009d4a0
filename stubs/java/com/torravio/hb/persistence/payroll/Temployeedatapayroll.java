// Stand-in for the host framework's persistence entity (mapped to TNOMINADATOSEMPLEADO).
package com.torravio.hb.persistence.payroll;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINADATOSEMPLEADO")
public class Temployeedatapayroll {
    @EmbeddedId
    private TemployeedatapayrollKey pk;
    @Column(name = "ANTIGUEDAD")
    private Integer antiguedad;
    @Column(name = "CREGION")
    private String cregion;
    @Column(name = "PAGOFONDOS")
    private String pagofondos;
    @Column(name = "CCODIGOIESS")
    private String ccodigoiess;
    @Column(name = "ASUMEIESS")
    private String asumeiess;
    @Column(name = "ASUMEIR")
    private String asumeir;
    @Column(name = "DISCAPACITADO")
    private String discapacitado;

    public Temployeedatapayroll() {
    }

    public TemployeedatapayrollKey getPk() {
        return pk;
    }

    public void setPk(TemployeedatapayrollKey pk) {
        this.pk = pk;
    }

    public void setAntiguedad(Integer antiguedad) {
        this.antiguedad = antiguedad;
    }
}
