// Stand-in for the host framework's persistence entity key (composite id of Tadditionalinformationnatural, mapped to TNATURALINFORMACIONADICIONAL).
package com.torravio.hb.persistence.person.natural;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TadditionalinformationnaturalKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPERSONA")
    private Integer cpersona;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TadditionalinformationnaturalKey() {
    }

    public TadditionalinformationnaturalKey(Integer cpersona, Timestamp fhasta) {
        this.cpersona = cpersona;
        this.fhasta = fhasta;
    }

    public void setCpersona(Integer cpersona) {
        this.cpersona = cpersona;
    }

    public void setFhasta(Timestamp fhasta) {
        this.fhasta = fhasta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TadditionalinformationnaturalKey)) {
            return false;
        }
        TadditionalinformationnaturalKey k = (TadditionalinformationnaturalKey) o;
        return Objects.equals(cpersona, k.cpersona)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpersona, fhasta);
    }
}
