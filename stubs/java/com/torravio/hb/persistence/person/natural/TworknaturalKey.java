// Stand-in for the host framework's persistence entity key (composite id of Tworknatural, mapped to TNATURALTRABAJO).
package com.torravio.hb.persistence.person.natural;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TworknaturalKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPERSONA")
    private Integer cpersona;
    @Column(name = "STRABAJO")
    private Integer strabajo;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TworknaturalKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TworknaturalKey)) {
            return false;
        }
        TworknaturalKey k = (TworknaturalKey) o;
        return Objects.equals(cpersona, k.cpersona)
            && Objects.equals(strabajo, k.strabajo)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpersona, strabajo, fhasta);
    }
}
