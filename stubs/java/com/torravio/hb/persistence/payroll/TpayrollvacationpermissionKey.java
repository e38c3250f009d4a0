// Stand-in for the host framework's persistence entity key (composite id of Tpayrollvacationpermission, mapped to TNOMINAPERMISOVACACIONES).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TpayrollvacationpermissionKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPERIODO")
    private String cperiodo;
    @Column(name = "CPERSONA_COMPANIA")
    private Integer cpersona_compania;
    @Column(name = "CPERSONA")
    private Integer cpersona;
    @Column(name = "FSALIDA")
    private Date fsalida;
    @Column(name = "FINGRESO")
    private Date fingreso;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TpayrollvacationpermissionKey() {
    }

    public TpayrollvacationpermissionKey(String cperiodo, Integer cpersona_compania, Integer cpersona, Date fsalida, Date fingreso, Timestamp fhasta) {
        this.cperiodo = cperiodo;
        this.cpersona_compania = cpersona_compania;
        this.cpersona = cpersona;
        this.fsalida = fsalida;
        this.fingreso = fingreso;
        this.fhasta = fhasta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TpayrollvacationpermissionKey)) {
            return false;
        }
        TpayrollvacationpermissionKey k = (TpayrollvacationpermissionKey) o;
        return Objects.equals(cperiodo, k.cperiodo)
            && Objects.equals(cpersona_compania, k.cpersona_compania)
            && Objects.equals(cpersona, k.cpersona)
            && Objects.equals(fsalida, k.fsalida)
            && Objects.equals(fingreso, k.fingreso)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cperiodo, cpersona_compania, cpersona, fsalida, fingreso, fhasta);
    }
}
