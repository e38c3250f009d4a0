// Stand-in for the host framework's persistence entity key (composite id of Tpayrollperiodprocess, mapped to TNOMINAPERIODOPROCESO).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TpayrollperiodprocessKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPROCESONOMINA")
    private String cprocesonomina;
    @Column(name = "CPERSONA")
    private Integer cpersona;
    @Column(name = "FINICIO")
    private Date finicio;
    @Column(name = "CPERSONA_COMPANIA")
    private Integer cpersona_compania;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TpayrollperiodprocessKey() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TpayrollperiodprocessKey)) {
            return false;
        }
        TpayrollperiodprocessKey k = (TpayrollperiodprocessKey) o;
        return Objects.equals(cprocesonomina, k.cprocesonomina)
            && Objects.equals(cpersona, k.cpersona)
            && Objects.equals(finicio, k.finicio)
            && Objects.equals(cpersona_compania, k.cpersona_compania)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cprocesonomina, cpersona, finicio, cpersona_compania, fhasta);
    }
}
