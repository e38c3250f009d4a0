// Stand-in for the host framework's persistence entity key (composite id of Tincomeoutpayroll, mapped to TNOMINAINGRESOSALIDA).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TincomeoutpayrollKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPERSONA")
    private Integer cpersona;
    @Column(name = "FENTRADA")
    private Date fentrada;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TincomeoutpayrollKey() {
    }

    public TincomeoutpayrollKey(Integer cpersona, Date fentrada, Timestamp fhasta) {
        this.cpersona = cpersona;
        this.fentrada = fentrada;
        this.fhasta = fhasta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TincomeoutpayrollKey)) {
            return false;
        }
        TincomeoutpayrollKey k = (TincomeoutpayrollKey) o;
        return Objects.equals(cpersona, k.cpersona)
            && Objects.equals(fentrada, k.fentrada)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpersona, fentrada, fhasta);
    }
}
