// Stand-in for the host framework's persistence entity (mapped to TNOMINAPROCESO).
package com.torravio.hb.persistence.payroll;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAPROCESO")
public class Tprocesspayroll {
    @EmbeddedId
    private TprocesspayrollKey pk;
    @Column(name = "NOMBREDIAS")
    private String nombredias;
    @Column(name = "RESTADIASTRABAJADOS")
    private String restadiastrabajados;

    public Tprocesspayroll() {
    }

    public TprocesspayrollKey getPk() {
        return pk;
    }

    public void setPk(TprocesspayrollKey pk) {
        this.pk = pk;
    }
}
