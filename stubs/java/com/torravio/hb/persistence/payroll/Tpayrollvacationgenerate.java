// Stand-in for the host framework's persistence entity (mapped to TNOMINAVACACIONES).
package com.torravio.hb.persistence.payroll;

import java.sql.Date;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAVACACIONES")
public class Tpayrollvacationgenerate {
    @EmbeddedId
    private TpayrollvacationgenerateKey pk;
    @Column(name = "FDESDE")
    private Timestamp fdesde;
    @Column(name = "FENTRADA")
    private Timestamp fentrada;
    @Column(name = "FCONTABLE")
    private Date fcontable;
    @Column(name = "DIASADICIONALES")
    private Integer diasadicionales;
    @Column(name = "DIASPERMISO")
    private Integer diaspermiso;
    @Column(name = "DIASVACACIONES")
    private Integer diasvacaciones;
    @Column(name = "DIASPERIODO")
    private Integer diasperiodo;
    @Column(name = "FAPARTIR")
    private Date fapartir;
    @Column(name = "VERSIONCONTROL")
    private Integer versioncontrol;

    public Tpayrollvacationgenerate() {
    }

    public Tpayrollvacationgenerate(TpayrollvacationgenerateKey pk, Timestamp fdesde, Timestamp fentrada, Date fcontable) {
        this.pk = pk;
        this.fdesde = fdesde;
        this.fentrada = fentrada;
        this.fcontable = fcontable;
    }

    public TpayrollvacationgenerateKey getPk() {
        return pk;
    }

    public void setPk(TpayrollvacationgenerateKey pk) {
        this.pk = pk;
    }

    public void setFdesde(Timestamp fdesde) {
        this.fdesde = fdesde;
    }

    public Integer getDiasadicionales() {
        return diasadicionales;
    }

    public void setDiasadicionales(Integer diasadicionales) {
        this.diasadicionales = diasadicionales;
    }

    public Integer getDiaspermiso() {
        return diaspermiso;
    }

    public void setDiaspermiso(Integer diaspermiso) {
        this.diaspermiso = diaspermiso;
    }

    public Integer getDiasvacaciones() {
        return diasvacaciones;
    }

    public void setDiasvacaciones(Integer diasvacaciones) {
        this.diasvacaciones = diasvacaciones;
    }

    public void setDiasperiodo(Integer diasperiodo) {
        this.diasperiodo = diasperiodo;
    }

    public void setFapartir(Date fapartir) {
        this.fapartir = fapartir;
    }

    public void setVersioncontrol(Integer versioncontrol) {
        this.versioncontrol = versioncontrol;
    }
}
