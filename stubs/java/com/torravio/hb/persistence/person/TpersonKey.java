// Stand-in for the host framework's persistence entity key (composite id of Tperson, mapped to TPERSONA).
package com.torravio.hb.persistence.person;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TpersonKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPERSONA")
    private Integer cpersona;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TpersonKey() {
    }

    public TpersonKey(Integer cpersona, Timestamp fhasta) {
        this.cpersona = cpersona;
        this.fhasta = fhasta;
    }

    public Integer getCpersona() {
        return cpersona;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TpersonKey)) {
            return false;
        }
        TpersonKey k = (TpersonKey) o;
        return Objects.equals(cpersona, k.cpersona)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpersona, fhasta);
    }
}
