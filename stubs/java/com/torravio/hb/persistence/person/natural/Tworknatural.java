// Stand-in for the host framework's persistence entity (mapped to TNATURALTRABAJO).
package com.torravio.hb.persistence.person.natural;

import java.math.BigDecimal;
import java.sql.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNATURALTRABAJO")
public class Tworknatural {
    @EmbeddedId
    private TworknaturalKey pk;
    @Column(name = "CPERSONA_EMPLEADORA")
    private Integer cpersona_empleadora;
    @Column(name = "FINGRESOTRABAJO")
    private Date fingresotrabajo;
    @Column(name = "FSALIDA")
    private Date fsalida;
    @Column(name = "SUELDO")
    private BigDecimal sueldo;

    public Tworknatural() {
    }

    public TworknaturalKey getPk() {
        return pk;
    }

    public void setPk(TworknaturalKey pk) {
        this.pk = pk;
    }

    public void setSueldo(BigDecimal sueldo) {
        this.sueldo = sueldo;
    }
}
