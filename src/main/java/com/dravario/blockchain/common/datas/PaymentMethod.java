/*
 * Holds one payment method's details as plain strings. These are the bank, branch and channel
 * names, account holder, account number and BIC, plus type, currency, region, mobile and a memo.
 * Jackson maps the properties in snake_case, so accountHolderName is read from and written to
 * account_holder_name. Each setter returns the same instance for chaining. No field is validated,
 * trimmed or defaulted, so any field left unset stays null and is handled however the configured
 * mapper treats nulls.
 */
package com.dravario.blockchain.common.datas;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class PaymentMethod {
    /**
     * Free text; nothing in this class limits its values or ties them to which other fields must
     * be filled.
     */
    private String type;
    private String bankName;
    private String bankBranchName;
    private String currency;
    private String region;
    private String accountHolderName;
    /**
     * A String rather than a number, so leading zeros, spaces and letters pass through unchanged
     * and no length limit applies.
     */
    private String accountNumber;
    /**
     * Also a String, so its format and length are not checked here.
     */
    private String bicNumber;
    private String bankChannelName;
    private String mobile;
    /**
     * Free text with no length limit.
     */
    private String memo;

    public String getType() {
        return type;
    }

    public PaymentMethod setType(String type) {
        this.type = type;
        return this;
    }

    public String getBankName() {
        return bankName;
    }

    public PaymentMethod setBankName(String bankName) {
        this.bankName = bankName;
        return this;
    }

    public String getBankBranchName() {
        return bankBranchName;
    }

    public PaymentMethod setBankBranchName(String bankBranchName) {
        this.bankBranchName = bankBranchName;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public PaymentMethod setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public String getRegion() {
        return region;
    }

    public PaymentMethod setRegion(String region) {
        this.region = region;
        return this;
    }

    public String getAccountHolderName() {
        return accountHolderName;
    }

    public PaymentMethod setAccountHolderName(String accountHolderName) {
        this.accountHolderName = accountHolderName;
        return this;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public PaymentMethod setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
        return this;
    }

    public String getBicNumber() {
        return bicNumber;
    }

    public PaymentMethod setBicNumber(String bicNumber) {
        this.bicNumber = bicNumber;
        return this;
    }

    public String getBankChannelName() {
        return bankChannelName;
    }

    public PaymentMethod setBankChannelName(String bankChannelName) {
        this.bankChannelName = bankChannelName;
        return this;
    }

    public String getMobile() {
        return mobile;
    }

    public PaymentMethod setMobile(String mobile) {
        this.mobile = mobile;
        return this;
    }

    public String getMemo() {
        return memo;
    }

    public PaymentMethod setMemo(String memo) {
        this.memo = memo;
        return this;
    }
}
