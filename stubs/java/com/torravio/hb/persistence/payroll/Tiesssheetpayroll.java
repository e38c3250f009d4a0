// Stand-in for the host framework's persistence entity (mapped to TNOMINAPLANILLAIESS).
package com.torravio.hb.persistence.payroll;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "TNOMINAPLANILLAIESS")
public class Tiesssheetpayroll {
    @EmbeddedId
    private TiesssheetpayrollKey pk;
    @Column(name = "APORTEPERSONAL")
    private BigDecimal aportepersonal;

    public Tiesssheetpayroll() {
    }

    public TiesssheetpayrollKey getPk() {
        return pk;
    }

    public void setPk(TiesssheetpayrollKey pk) {
        this.pk = pk;
    }
}
