// Stand-in for the host framework's persistence entity (mapped to TNOMINAEXTRAPARAMETRO).
package com.torravio.hb.persistence.payroll;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAEXTRAPARAMETRO")
public class Textraparameterpayroll {
    @EmbeddedId
    private TextraparameterpayrollKey pk;

    public Textraparameterpayroll() {
    }

    public TextraparameterpayrollKey getPk() {
        return pk;
    }

    public void setPk(TextraparameterpayrollKey pk) {
        this.pk = pk;
    }
}
