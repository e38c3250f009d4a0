// Stand-in for the host framework's persistence entity (mapped to TNOMINADATOSPROCESO).
package com.torravio.hb.persistence.payroll;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINADATOSPROCESO")
public class Tdataprocesspayroll {
    @EmbeddedId
    private TdataprocesspayrollKey pk;
    @Column(name = "FDESDE")
    private Timestamp fdesde;
    @Column(name = "NUMERODIAS")
    private Integer numerodias;
    @Column(name = "FSALIDA")
    private Timestamp fsalida;

    public Tdataprocesspayroll() {
    }

    public Tdataprocesspayroll(TdataprocesspayrollKey pk, Timestamp fdesde) {
        this.pk = pk;
        this.fdesde = fdesde;
    }

    public TdataprocesspayrollKey getPk() {
        return pk;
    }

    public void setPk(TdataprocesspayrollKey pk) {
        this.pk = pk;
    }

    public void setNumerodias(Integer numerodias) {
        this.numerodias = numerodias;
    }

    public void setFsalida(Timestamp fsalida) {
        this.fsalida = fsalida;
    }
}
