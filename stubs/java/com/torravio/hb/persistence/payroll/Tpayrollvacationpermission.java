// Stand-in for the host framework's persistence entity (mapped to TNOMINAPERMISOVACACIONES).
package com.torravio.hb.persistence.payroll;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAPERMISOVACACIONES")
public class Tpayrollvacationpermission {
    @EmbeddedId
    private TpayrollvacationpermissionKey pk;
    @Column(name = "DIASPERMISO")
    private Integer diaspermiso;
    @Column(name = "VALORVACACION")
    private BigDecimal valorvacacion;

    public Tpayrollvacationpermission() {
    }

    public TpayrollvacationpermissionKey getPk() {
        return pk;
    }

    public void setPk(TpayrollvacationpermissionKey pk) {
        this.pk = pk;
    }

    public void setValorvacacion(BigDecimal valorvacacion) {
        this.valorvacacion = valorvacacion;
    }
}
