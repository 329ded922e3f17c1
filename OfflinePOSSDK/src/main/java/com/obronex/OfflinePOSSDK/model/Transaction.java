package com.obronex.OfflinePOSSDK.model;

/**
 * Model Class to hold transaction information in P2P transaction request
 */
public class Transaction {

    /**
     * Every field starts at zero or an empty string rather than null, so an unset field is sent as
     * empty or 0 instead of missing.
     */
    private double amount = 0D;
    /**
     * Secondary amount kept apart from the primary amount; it is not added to amount anywhere in
     * this class.
     */
    private double amountOther=0.0;
    private String orderId="";
    private String externalReference2="";
    private String externalReference3="";
    private String customerMobile="";
    /**
     * Default empty nonce; LocalPaymentPayload keeps its own separate nonce field.
     */
    private String nounce="";
    private String emailAddress="";
    /**
     * Only meaningful when paymentMode is card; it stays empty otherwise.
     */
    private String cardType="";
    private String chequeNumber="";
    /**
     * bankCode and chequeDate are used together with chequeNumber for cheque payments.
     */
    private String bankCode="";
    private String chequeDate="";
    /**
     * Stored as given; checking it is left to whatever reads shouldValidateServiceFee.
     */
    private double serviceFee=0;
    /**
     * Flag that asks for the service fee to be checked; false by default.
     */
    private boolean shouldValidateServiceFee = false;
    /**
     * An empty string by default; LocalPaymentPayload copies this value when it is built.
     */
    private String paymentMode="";
    private String accountLabel="";
    /**
     * Stays 0.0 unless set, so a zero here means no original amount was supplied.
     */
    private double originalAmount=0.0D;
    private String bankAccountNo = "";
    private String agentMobileNumber = "";
    /**
     * Separate additional amount; it is independent of amount and amountOther, and nothing here
     * sums them.
     */
    private double amountAdditional=0.0D;

    /**
     * Primary amount
     *
     * @return The amount
     */
    public double getAmount() {
        // Returns 0.0 until setAmount is called.
        return amount;
    }

    /**
     * Primary amount
     *
     * @param amount The amount
     */
    public void setAmount(double amount) {
        // No range check is made; negative or zero values are stored as given.
        this.amount = amount;
    }

    public double getAmountOther() {
        return amountOther;
    }

    public void setAmountOther(double amountOther) {
        this.amountOther = amountOther;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getExternalReference2() {
        return externalReference2;
    }

    public void setExternalReference2(String externalReference2) {
        this.externalReference2 = externalReference2;
    }

    public String getExternalReference3() {
        return externalReference3;
    }

    public void setExternalReference3(String externalReference3) {
        this.externalReference3 = externalReference3;
    }

    public String getCustomerMobile() {
        return customerMobile;
    }

    public void setCustomerMobile(String customerMobile) {
        this.customerMobile = customerMobile;
    }

    public String getNounce() {
        return nounce;
    }

    public void setNounce(String nounce) {
        this.nounce = nounce;
    }

    /**
     * Customer email id
     *
     * @return The emailAddress
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * Customer email id
     *
     * @param emailAddress The emailAddress
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * This is for card Payment Mode
     *
     * @return The cardType
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * This is for card Payment Mode
     *
     * @param cardType The cardType
     */
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * This is for cheque Payment Mode
     *
     * @return The chequeNumber
     */
    public String getChequeNumber() {
        return chequeNumber;
    }

    /**
     * This is for cheque Payment Mode
     *
     * @param chequeNumber The chequeNumber
     */
    public void setChequeNumber(String chequeNumber) {
        this.chequeNumber = chequeNumber;
    }

    /**
     * This is for cheque Payment Mode
     *
     * @return The bankCode
     */
    public String getBankCode() {
        return bankCode;
    }

    /**
     * This is for cheque Payment Mode
     *
     * @param bankCode The bankCode
     */
    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    /**
     * This is for cheque Payment Mode
     *
     * @return The chequeDate
     */
    public String getChequeDate() {
        return chequeDate;
    }

    /**
     * This is for cheque Payment Mode
     *
     * @param chequeDate The chequeDate
     */
    public void setChequeDate(String chequeDate) {
        this.chequeDate = chequeDate;
    }

    public double getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(double serviceFee) {
        // No check is made against amount here.
        this.serviceFee = serviceFee;
    }

    public boolean isShouldValidateServiceFee() {
        return shouldValidateServiceFee;
    }

    public void setShouldValidateServiceFee(boolean shouldValidateServiceFee) {
        // Only records the request; this class performs no validation itself.
        this.shouldValidateServiceFee = shouldValidateServiceFee;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }

    public String getAccountLabel() {
        return accountLabel;
    }

    public void setAccountLabel(String accountLabel) {
        this.accountLabel = accountLabel;
    }

    public double getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(double originalAmount) {
        // Any value is accepted, including one lower than amount.
        this.originalAmount = originalAmount;
    }

    public String getBankAccountNo() {
        return bankAccountNo;
    }

    public void setBankAccountNo(String bankAccountNo) {
        this.bankAccountNo = bankAccountNo;
    }

    public String getAgentMobileNumber() {
        return agentMobileNumber;
    }

    public void setAgentMobileNumber(String agentMobileNumber) {
        this.agentMobileNumber = agentMobileNumber;
    }

    public double getAmountAdditional() {
        return amountAdditional;
    }

    public void setAmountAdditional(double amountAdditional) {
        // Stored without any check on sign or size.
        this.amountAdditional = amountAdditional;
    }
}
