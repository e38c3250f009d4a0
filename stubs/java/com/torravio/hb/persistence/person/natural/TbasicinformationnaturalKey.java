// Stand-in for the host framework's persistence entity key (composite id of Tbasicinformationnatural, mapped to TNATURALINFORMACIONBASICA).
package com.torravio.hb.persistence.person.natural;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TbasicinformationnaturalKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPERSONA")
    private Integer cpersona;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TbasicinformationnaturalKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TbasicinformationnaturalKey)) {
            return false;
        }
        TbasicinformationnaturalKey k = (TbasicinformationnaturalKey) o;
        return Objects.equals(cpersona, k.cpersona)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpersona, fhasta);
    }
}
