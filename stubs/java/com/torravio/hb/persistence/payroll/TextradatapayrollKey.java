// Stand-in for the host framework's persistence entity key (composite id of Textradatapayroll, mapped to TNOMINADATOSEXTRA).
package com.torravio.hb.persistence.payroll;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

@Embeddable
public class TextradatapayrollKey implements Serializable {
    private static final long serialVersionUID = 1L;

    @Column(name = "CPERSONA")
    private Integer cpersona;
    @Column(name = "CNOMINAEXTRA")
    private String cnominaextra;
    @Column(name = "CCODIGONOMINA")
    private String ccodigonomina;
    @Column(name = "CPERSONA_COMPANIA")
    private Integer cpersona_compania;
    @Column(name = "FINGRESO")
    private Timestamp fingreso;
    @Column(name = "FGENERAROL")
    private Date fgenerarol;
    @Column(name = "FHASTA")
    private Timestamp fhasta;

    public TextradatapayrollKey() {
    }

    public TextradatapayrollKey(Integer cpersona, String cnominaextra, String ccodigonomina, Integer cpersona_compania, Timestamp fingreso, Date fgenerarol, Timestamp fhasta) {
        this.cpersona = cpersona;
        this.cnominaextra = cnominaextra;
        this.ccodigonomina = ccodigonomina;
        this.cpersona_compania = cpersona_compania;
        this.fingreso = fingreso;
        this.fgenerarol = fgenerarol;
        this.fhasta = fhasta;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TextradatapayrollKey)) {
            return false;
        }
        TextradatapayrollKey k = (TextradatapayrollKey) o;
        return Objects.equals(cpersona, k.cpersona)
            && Objects.equals(cnominaextra, k.cnominaextra)
            && Objects.equals(ccodigonomina, k.ccodigonomina)
            && Objects.equals(cpersona_compania, k.cpersona_compania)
            && Objects.equals(fingreso, k.fingreso)
            && Objects.equals(fgenerarol, k.fgenerarol)
            && Objects.equals(fhasta, k.fhasta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cpersona, cnominaextra, ccodigonomina, cpersona_compania, fingreso, fgenerarol, fhasta);
    }
}
