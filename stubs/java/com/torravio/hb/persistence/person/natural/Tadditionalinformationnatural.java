// Stand-in for the host framework's persistence entity (mapped to TNATURALINFORMACIONADICIONAL).
package com.torravio.hb.persistence.person.natural;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNATURALINFORMACIONADICIONAL")
public class Tadditionalinformationnatural {
    @EmbeddedId
    private TadditionalinformationnaturalKey pk;
    @Column(name = "NUMEROCARGAS")
    private Integer numerocargas;

    public Tadditionalinformationnatural() {
    }

    public TadditionalinformationnaturalKey getPk() {
        return pk;
    }

    public void setPk(TadditionalinformationnaturalKey pk) {
        this.pk = pk;
    }

    public Integer getNumerocargas() {
        return numerocargas;
    }

    public void setNumerocargas(Integer numerocargas) {
        this.numerocargas = numerocargas;
    }
}
