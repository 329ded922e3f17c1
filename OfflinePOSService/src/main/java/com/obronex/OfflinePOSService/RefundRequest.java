package com.obronex.OfflinePOSService;

/**
 * Message of the refund command: the amount to give back of a transaction named as in
 * DetailsRequest
 */
public class RefundRequest extends DetailsRequest {
    /**
     * This is a boxed Double, so a JSON message without amount leaves it null.
     */
    private Double amount;

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }
}
