/*
 * Read-only payment request with no setters: status stays null and amount 0.0 until the fields are
 * filled directly.
 */
package com.lorlezo.iSnap2.models.api.responses;

/**
 * A payment request: {"status":"Pending"|"Paid"|"Rejected","amount":double}.
 */
public class PaymentTicket {
    private String status;
    private double amount;

    public String getStatus() {
        return status;
    }

    public double getAmount() {
        return amount;
    }
}
