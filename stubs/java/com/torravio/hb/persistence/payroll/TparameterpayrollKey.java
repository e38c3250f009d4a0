// Stand-in for the host framework's persistence entity key (composite id of Tparameterpayroll, mapped to TNOMINAPARAMETROS).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TparameterpayrollKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CCODIGOPARAMETRO")
    private String ccodigoparametro;
    @Column(name = "CPERSONA_COMPANIA")
    private Integer cpersona_compania;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TparameterpayrollKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TparameterpayrollKey)) {
            return false;
        }
        TparameterpayrollKey k = (TparameterpayrollKey) o;
        return Objects.equals(ccodigoparametro, k.ccodigoparametro)
            && Objects.equals(cpersona_compania, k.cpersona_compania)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ccodigoparametro, cpersona_compania, fhasta);
    }
}
