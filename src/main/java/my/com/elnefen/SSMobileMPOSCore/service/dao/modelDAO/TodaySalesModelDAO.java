/*
 * Carries one response value, the total amount, as a string on top of ServiceDAO; nothing here
 * parses or totals it, so its number format is whatever the setter is given.
 */
package my.com.elnefen.SSMobileMPOSCore.service.dao.modelDAO;

import my.com.elnefen.SSMobileMPOSCore.service.dao.ServiceDAO;

import annotation.ResponseField;

public class TodaySalesModelDAO extends ServiceDAO {
    @ResponseField
    private String totalAmount;

    public String getTotalAmount() {
        return this.totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }
}
