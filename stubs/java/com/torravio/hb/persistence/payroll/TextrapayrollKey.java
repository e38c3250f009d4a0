// Stand-in for the host framework's persistence entity key (composite id of Textrapayroll, mapped to TNOMINAEXTRA).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TextrapayrollKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CNOMINAEXTRA")
    private String cnominaextra;
    @Column(name = "CPERSONA_COMPANIA")
    private Integer cpersona_compania;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TextrapayrollKey() {
    }

    public String getCnominaextra() {
        return cnominaextra;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TextrapayrollKey)) {
            return false;
        }
        TextrapayrollKey k = (TextrapayrollKey) o;
        return Objects.equals(cnominaextra, k.cnominaextra)
            && Objects.equals(cpersona_compania, k.cpersona_compania)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cnominaextra, cpersona_compania, fhasta);
    }
}
