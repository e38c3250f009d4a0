// Stand-in for the host framework's persistence entity (mapped to TNOMINAPERIODOPROCESO).
package com.torravio.hb.persistence.payroll;

import java.sql.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAPERIODOPROCESO")
public class Tpayrollperiodprocess {
    @EmbeddedId
    private TpayrollperiodprocessKey pk;
    @Column(name = "FTERMINO")
    private Date ftermino;

    public Tpayrollperiodprocess() {
    }

    public TpayrollperiodprocessKey getPk() {
        return pk;
    }

    public void setPk(TpayrollperiodprocessKey pk) {
        this.pk = pk;
    }
}
