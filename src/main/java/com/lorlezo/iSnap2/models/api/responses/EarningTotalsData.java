/*
 * Read-only holder of the paid and unpaid earning totals; both stay 0.0 until the fields are
 * filled.
 */
package com.lorlezo.iSnap2.models.api.responses;

/**
 * Earning totals: {"paid":double,"unpaid":double}.
 */
public class EarningTotalsData {
    private double paid, unpaid;

    public double getPaid() {
        return paid;
    }

    public double getUnpaid() {
        return unpaid;
    }
}
