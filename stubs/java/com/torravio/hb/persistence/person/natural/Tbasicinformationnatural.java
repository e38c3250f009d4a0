// Stand-in for the host framework's persistence entity (mapped to TNATURALINFORMACIONBASICA).
package com.torravio.hb.persistence.person.natural;

import java.sql.Date;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNATURALINFORMACIONBASICA")
public class Tbasicinformationnatural {
    @EmbeddedId
    private TbasicinformationnaturalKey pk;
    @Column(name = "FNACIMIENTO")
    private Date fnacimiento;

    public Tbasicinformationnatural() {
    }

    public TbasicinformationnaturalKey getPk() {
        return pk;
    }

    public void setPk(TbasicinformationnaturalKey pk) {
        this.pk = pk;
    }
}
