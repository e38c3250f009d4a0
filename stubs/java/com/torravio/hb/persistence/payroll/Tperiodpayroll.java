// Stand-in for the host framework's persistence entity (mapped to TNOMINAPERIODOS).
package com.torravio.hb.persistence.payroll;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAPERIODOS")
public class Tperiodpayroll {
    @EmbeddedId
    private TperiodpayrollKey pk;
    @Column(name = "NOMINAACTUAL")
    private String nominaactual;
    @Column(name = "NOMBRENOMINA")
    private String nombrenomina;
    @Column(name = "MESDESDE")
    private Integer mesdesde;
    @Column(name = "MESHASTA")
    private Integer meshasta;

    public Tperiodpayroll() {
    }

    public TperiodpayrollKey getPk() {
        return pk;
    }

    public void setPk(TperiodpayrollKey pk) {
        this.pk = pk;
    }

    public String getNombrenomina() {
        return nombrenomina;
    }
}
