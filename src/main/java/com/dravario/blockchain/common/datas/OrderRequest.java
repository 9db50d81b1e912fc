/*
 * Holds the fields of an order as a JSON-mappable bean: transaction type, receiver, amount and
 * currency, the payment side's amount, currency and method, two encrypted payment-method byte
 * arrays, and a description. Setters return the same instance, so a request can be built in one
 * chained expression. encryptPaymentMethod reads the current paymentMethod text, so that field
 * must be set before calling it. The method returns the ciphertext without storing it in either
 * encrypted field.
 */
package com.dravario.blockchain.common.datas;

import com.dravario.blockchain.common.Constants;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * Jackson reads and writes these properties in snake_case, so paymentEncryptedBySender appears as
 * payment_encrypted_by_sender, and the byte-array fields travel as Base64 strings.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class OrderRequest {
    static {
        // 取消JCE对密钥长度的限制
        Security.setProperty("crypto.policy", "unlimited");
    }

    private Constants.TransactionType type;
    private String receiver;
    private Long amount;
    private String currency;
    private Long paymentAmount;
    private String paymentCurrency;
    private String paymentMethod;
    private byte[] paymentEncryptedBySender;
    private byte[] paymentEncryptedByReceiver;
    private String description;

    private ObjectMapper objectMapper = new ObjectMapper();

    public Constants.TransactionType getType() {
        return type;
    }

    public OrderRequest setType(Constants.TransactionType type) {
        this.type = type;
        return this;
    }

    public String getReceiver() {
        return receiver;
    }

    public OrderRequest setReceiver(String address) {
        this.receiver = address;
        return this;
    }

    public Long getAmount() {
        return amount;
    }

    public OrderRequest setAmount(Long amount) {
        this.amount = amount;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public OrderRequest setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public Long getPaymentAmount() {
        return paymentAmount;
    }

    public OrderRequest setPaymentAmount(Long paymentAmount) {
        this.paymentAmount = paymentAmount;
        return this;
    }

    public String getPaymentCurrency() {
        return paymentCurrency;
    }

    public OrderRequest setPaymentCurrency(String currency) {
        this.paymentCurrency = currency;
        return this;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public OrderRequest setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
        return this;
    }

    public byte[] getPaymentEncryptedBySender() {
        return paymentEncryptedBySender;
    }

    public OrderRequest setPaymentEncryptedBySender(byte[] paymentEncryptedBySender) {
        this.paymentEncryptedBySender = paymentEncryptedBySender;
        return this;
    }

    public byte[] getPaymentEncryptedByReceiver() {
        return paymentEncryptedByReceiver;
    }

    public OrderRequest setPaymentEncryptedByReceiver(byte[] paymentEncryptedByReceiver) {
        this.paymentEncryptedByReceiver = paymentEncryptedByReceiver;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public OrderRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Decodes a Base64 public key into an X.509 key spec and encrypts the UTF-8 bytes of
     * paymentMethod with ECIES under it. Any exception is printed and turned into a null return,
     * so callers must check for null. This covers a null paymentMethod, an undecodable or
     * wrong-type key, or an unavailable algorithm or provider.
     */
    public byte[] encryptPaymentMethod(String publicKeyStr) {
        try {
            byte[] byteKey = Base64.decodeBase64(publicKeyStr);
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(byteKey);
            KeyFactory keyFactory = KeyFactory.getInstance("X.509");
            // Requesting the provider by the name BC throws unless a provider with that name is
            // registered in the JVM, and that path also ends in null.
            Cipher encrypter = Cipher.getInstance("ECIES", "BC");
            PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
            encrypter.init(Cipher.ENCRYPT_MODE, publicKey);
            // A fresh Cipher is built on every call, so concurrent calls share no cipher state.
            return encrypter.doFinal(paymentMethod.getBytes("UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
