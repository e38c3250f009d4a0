// Stand-in for the host framework's persistence entity key (composite id of Tpayrollvacationgenerate, mapped to TNOMINAVACACIONES).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TpayrollvacationgenerateKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPERSONA")
    private Integer cpersona;
    @Column(name = "CPERIODO")
    private String cperiodo;
    @Column(name = "CPERSONA_COMPANIA")
    private Integer cpersona_compania;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TpayrollvacationgenerateKey() {
    }

    public TpayrollvacationgenerateKey(Integer cpersona, String cperiodo, Integer cpersona_compania, Timestamp fhasta) {
        this.cpersona = cpersona;
        this.cperiodo = cperiodo;
        this.cpersona_compania = cpersona_compania;
        this.fhasta = fhasta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TpayrollvacationgenerateKey)) {
            return false;
        }
        TpayrollvacationgenerateKey k = (TpayrollvacationgenerateKey) o;
        return Objects.equals(cpersona, k.cpersona)
            && Objects.equals(cperiodo, k.cperiodo)
            && Objects.equals(cpersona_compania, k.cpersona_compania)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpersona, cperiodo, cpersona_compania, fhasta);
    }
}
