// Stand-in for the host framework's persistence entity (mapped to TPERSONA).
package com.torravio.hb.persistence.person;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TPERSONA")
public class Tperson {
    @EmbeddedId
    private TpersonKey pk;
    @Column(name = "NOMBRELEGAL")
    private String nombrelegal;
    @Column(name = "IDENTIFICACION")
    private String identificacion;
    @Column(name = "CTIPOIDENTIFICACION")
    private String ctipoidentificacion;
    @Column(name = "NUMEROSOCIO")
    private String numerosocio;

    public Tperson() {
    }

    public TpersonKey getPk() {
        return pk;
    }

    public void setPk(TpersonKey pk) {
        this.pk = pk;
    }

    public String getNombrelegal() {
        return nombrelegal;
    }

    public String getIdentificacion() {
        return identificacion;
    }
}
