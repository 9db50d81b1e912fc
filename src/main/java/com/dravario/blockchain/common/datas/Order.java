/*
 * Holds one order as a mutable record that Jackson maps to and from snake_case JSON. Every setter
 * returns the same instance so calls can be chained. The payment method can be carried as two
 * ciphertexts, one per party. decryptPaymentMethod uses the caller's enrollment key on the
 * sender's copy first and then on the receiver's, and stores the plaintext it gets in
 * paymentMethod. The encrypted fields must therefore be filled in before decrypting, and
 * getPaymentMethod is read afterwards.
 */
package com.dravario.blockchain.common.datas;

import com.dravario.blockchain.common.Constants;
import com.dravario.blockchain.sdk.Account;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Unknown JSON properties are skipped instead of failing the read, and the naming strategy maps a
 * field such as paymentEncryptedBySender to payment_encrypted_by_sender.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Order {
    private ObjectMapper objectMapper = new ObjectMapper();

    private String id;
    private Constants.TransactionType type;
    private String sender;
    private String receiver;
    /**
     * The amounts and times use Long wrappers, so a property missing from the JSON stays null
     * instead of becoming 0.
     */
    private Long amount;
    private String currency;
    private Long paymentAmount;
    private String paymentCurrency;
    private String paymentMethod;
    /**
     * Jackson writes byte arrays as Base64 strings. Each copy is expected to be ECIES ciphertext
     * that decryptPaymentMethodImpl can open with one party's enrollment key.
     */
    private byte[] paymentEncryptedBySender;
    private byte[] paymentEncryptedByReceiver;
    private String description;
    private Long createdTime;
    private Long completedTime;
    private Constants.Status status;
    /**
     * Starts as an empty list, so a new order returns an empty list rather than null.
     * setTransactions can still replace it with null.
     */
    private List<Transaction> transactions = new ArrayList<>();
    private String version;

    public Order() {

    }

    public String getId() {
        return this.id;
    }

    public Order setId(String id) {
        this.id = id;
        return this;
    }

    public String getSender() {
        return this.sender;
    }

    public Order setSender(String sender) {
        this.sender = sender;
        return this;
    }

    public String getReceiver() {
        return this.receiver;
    }

    public Order setReceiver(String receiver) {
        this.receiver = receiver;
        return this;
    }

    public Constants.TransactionType getType() {
        return this.type;
    }

    public Order setType(Constants.TransactionType type) {
        this.type = type;
        return this;
    }

    public Long getAmount() {
        return this.amount;
    }

    public Order setAmount(Long amount) {
        this.amount = amount;
        return this;
    }

    public String getCurrency() {
        return this.currency;
    }

    public Order setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public Long getPaymentAmount() {
        return this.paymentAmount;
    }

    public Order setPaymentAmount(Long paymentAmount) {
        this.paymentAmount = paymentAmount;
        return this;
    }

    public String getPaymentCurrency() {
        return this.paymentCurrency;
    }

    public Order setPaymentCurrency(String paymentCurrency) {
        this.paymentCurrency = paymentCurrency;
        return this;
    }

    public byte[] getPaymentEncryptedBySender() {
        return paymentEncryptedBySender;
    }

    public Order setPaymentEncryptedBySender(byte[] paymentEncryptedBySender) {
        this.paymentEncryptedBySender = paymentEncryptedBySender;
        return this;
    }

    public byte[] getPaymentEncryptedByReceiver() {
        return paymentEncryptedByReceiver;
    }

    public Order setPaymentEncryptedByReceiver(byte[] paymentEncryptedByReceiver) {
        this.paymentEncryptedByReceiver = paymentEncryptedByReceiver;
        return this;
    }

    public String getDescription() {
        return this.description;
    }

    public Order setDescription(String description) {
        this.description = description;
        return this;
    }

    public Long getCreatedTime() {
        return this.createdTime;
    }

    public Order setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
        return this;
    }

    public Long getCompletedTime() {
        return this.completedTime;
    }

    public Order setCompletedTime(Long completedTime) {
        this.completedTime = completedTime;
        return this;
    }

    public Constants.Status getStatus() {
        return this.status;
    }

    public Order setStatus(Constants.Status status) {
        this.status = status;
        return this;
    }

    public List<Transaction> getTransactions() {
        return this.transactions;
    }

    public Order setTransactions(List<Transaction> transactions) {
        this.transactions = transactions;
        return this;
    }

    public String getVersion() {
        return this.version;
    }

    public Order setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getPaymentMethod() {
        return this.paymentMethod;
    }

    public Order setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
        return this;
    }

    /**
     * Decrypts with ECIES through the provider registered as "BC", using the private key of the
     * account's enrollment, and decodes the plaintext as UTF-8. Any exception is caught and turned
     * into null. That covers a missing ciphertext, a key that does not match, and an unavailable
     * provider. The null return is what tells decryptPaymentMethod to try the other copy.
     */
    private String decryptPaymentMethodImpl(Account account, byte[] data) {
        try {
            Cipher decrypter = Cipher.getInstance("ECIES", "BC");
            decrypter.init(Cipher.DECRYPT_MODE, account.getEnrollment().getKey());
            return new String(decrypter.doFinal(data), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Example: if the account can open only the receiver's copy, the first attempt returns null
     * and the second returns the plaintext. The fallback branch stores its result even when it is
     * null, so failing on both copies clears any paymentMethod set earlier.
     */
    public Order decryptPaymentMethod(Account account) {
        String paymentMethod = decryptPaymentMethodImpl(account, this.paymentEncryptedBySender);
        if (paymentMethod != null) {
            this.paymentMethod = paymentMethod;
        } else {
            paymentMethod = decryptPaymentMethodImpl(account, this.paymentEncryptedByReceiver);
            this.paymentMethod = paymentMethod;
        }

        return this;
    }
}
