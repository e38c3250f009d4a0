// Stand-in for the host framework's persistence entity key (composite id of Tdataprocesspayroll, mapped to TNOMINADATOSPROCESO).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TdataprocesspayrollKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPERSONA")
    private Integer cpersona;
    @Column(name = "CPROCESONOMINA")
    private String cprocesonomina;
    @Column(name = "CCODIGONOMINA")
    private String ccodigonomina;
    @Column(name = "CPERSONA_COMPANIA")
    private Integer cpersona_compania;
    @Column(name = "FINGRESO")
    private Timestamp fingreso;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TdataprocesspayrollKey() {
    }

    public TdataprocesspayrollKey(Integer cpersona, String cprocesonomina, String ccodigonomina, Integer cpersona_compania, Timestamp fingreso, Timestamp fhasta) {
        this.cpersona = cpersona;
        this.cprocesonomina = cprocesonomina;
        this.ccodigonomina = ccodigonomina;
        this.cpersona_compania = cpersona_compania;
        this.fingreso = fingreso;
        this.fhasta = fhasta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TdataprocesspayrollKey)) {
            return false;
        }
        TdataprocesspayrollKey k = (TdataprocesspayrollKey) o;
        return Objects.equals(cpersona, k.cpersona)
            && Objects.equals(cprocesonomina, k.cprocesonomina)
            && Objects.equals(ccodigonomina, k.ccodigonomina)
            && Objects.equals(cpersona_compania, k.cpersona_compania)
            && Objects.equals(fingreso, k.fingreso)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpersona, cprocesonomina, ccodigonomina, cpersona_compania, fingreso, fhasta);
    }
}
