package com.lorlezo.iSnap2.models.api.responses;

import java.util.ArrayList;
import java.util.List;

/**
 * Payment tickets response: {"paymentTickets":[...]}.
 */
public class ApiResponsePaymentTickets {
    private List<PaymentTicket> paymentTickets = new ArrayList<>();

    /**
     * Never null, because callers iterate it without a check.
     */
    public List<PaymentTicket> getPaymentTickets() {
        if (paymentTickets == null) {
            paymentTickets = new ArrayList<>();
        }
        return paymentTickets;
    }
}
