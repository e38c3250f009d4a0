// Stand-in for the host framework's persistence entity key (composite id of Tpayrollparameter, mapped to TPARAMETRONOMINA).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TpayrollparameterKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPERSONA_COMPANIA")
    private Integer cpersona_compania;
    @Column(name = "CCODIGOPARAMETRO")
    private String ccodigoparametro;
    @Column(name = "CCODIGONOMINA")
    private String ccodigonomina;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TpayrollparameterKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TpayrollparameterKey)) {
            return false;
        }
        TpayrollparameterKey k = (TpayrollparameterKey) o;
        return Objects.equals(cpersona_compania, k.cpersona_compania)
            && Objects.equals(ccodigoparametro, k.ccodigoparametro)
            && Objects.equals(ccodigonomina, k.ccodigonomina)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpersona_compania, ccodigoparametro, ccodigonomina, fhasta);
    }
}
