// Stand-in for the host framework's persistence entity (mapped to TNOMINAINGRESOSALIDA).
package com.torravio.hb.persistence.payroll;

import java.sql.Date;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAINGRESOSALIDA")
public class Tincomeoutpayroll {
    @EmbeddedId
    private TincomeoutpayrollKey pk;
    @Column(name = "FDESDE")
    private Timestamp fdesde;
    @Column(name = "FSALIDA")
    private Date fsalida;
    @Column(name = "OBSERVACIONES")
    private String observaciones;

    public Tincomeoutpayroll() {
    }

    public Tincomeoutpayroll(TincomeoutpayrollKey pk, Timestamp fdesde) {
        this.pk = pk;
        this.fdesde = fdesde;
    }

    public TincomeoutpayrollKey getPk() {
        return pk;
    }

    public void setPk(TincomeoutpayrollKey pk) {
        this.pk = pk;
    }

    public Date getFsalida() {
        return fsalida;
    }

    public void setFsalida(Date fsalida) {
        this.fsalida = fsalida;
    }

    public String getObservaciones() {
        return observaciones;
    }

    public void setObservaciones(String observaciones) {
        this.observaciones = observaciones;
    }
}
