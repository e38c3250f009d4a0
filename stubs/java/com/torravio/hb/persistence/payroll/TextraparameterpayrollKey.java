// Stand-in for the host framework's persistence entity key (composite id of Textraparameterpayroll, mapped to TNOMINAEXTRAPARAMETRO).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TextraparameterpayrollKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CNOMINAEXTRA")
    private String cnominaextra;
    @Column(name = "CCODIGOPARAMETRO")
    private String ccodigoparametro;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TextraparameterpayrollKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TextraparameterpayrollKey)) {
            return false;
        }
        TextraparameterpayrollKey k = (TextraparameterpayrollKey) o;
        return Objects.equals(cnominaextra, k.cnominaextra)
            && Objects.equals(ccodigoparametro, k.ccodigoparametro)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cnominaextra, ccodigoparametro, fhasta);
    }
}
