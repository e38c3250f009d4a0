// Stand-in for the host framework's persistence entity (mapped to TNOMINAFORMULA).
package com.torravio.hb.persistence.payroll;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAFORMULA")
public class Tformulapayroll {
    @EmbeddedId
    private TformulapayrollKey pk;
    @Column(name = "FORMULA")
    private String formula;
    @Column(name = "OPERACION")
    private String operacion;
    @Column(name = "CCODIGOPARAMETRO")
    private String ccodigoparametro;

    public Tformulapayroll() {
    }

    public TformulapayrollKey getPk() {
        return pk;
    }

    public void setPk(TformulapayrollKey pk) {
        this.pk = pk;
    }
}
