/*
 * Holds one ledger transaction as Jackson reads it, with snake_case JSON names and unknown JSON
 * fields ignored, and setters that return this for chaining. decryptCryptoData fills the plain
 * cryptoData field from one of the two encrypted byte copies. It uses the given account's
 * enrollment key with ECIES from the "BC" provider, which ChainCodeManger's static block
 * registers. Any decryption failure becomes a null result rather than an exception.
 */
package com.dravario.blockchain.common.datas;

import com.dravario.blockchain.common.Constants;
import com.dravario.blockchain.sdk.Account;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import javax.crypto.Cipher;

/**
 * The ledger's record of a submitted TransactionRequest. The ledger keeps only the two encrypted
 * copies of the crypto data; cryptoData is filled by decryptCryptoData.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Transaction {
    /**
     * The id that confirmTransaction, rejectTransaction and queryObj take, and that
     * submitTransaction returns.
     */
    private String id;
    /**
     * The account that submitted the request; in the tests this is the merchant.
     */
    private String creator;
    /**
     * The address that must confirm or reject the request; in the tests this is the customer.
     */
    private String affirmant;
    private String from;
    private String to;
    private String currency;
    /**
     * The amount asked for. A confirmation may move less: confirming 20 on a request of 30 is
     * accepted, while 31 is refused.
     */
    private Long requestAmount;
    /**
     * The amount actually moved at confirmation, for example 20 when the affirmant confirms 20 of
     * a 30 request.
     */
    private Long affirmAmount;
    private String cryptoData;
    /**
     * Read from the JSON name crypto_data_encrypted_by_creator; Jackson takes byte[] values as
     * Base64 text.
     */
    private byte[] cryptoDataEncryptedByCreator;
    private byte[] cryptoDataEncryptedByAffirmant;
    private String description;
    /**
     * SUCCESS after a confirmation and FAILED after a rejection, as the client tests check.
     */
    private Constants.Status status;
    private Long createdTime;
    private Long completedTime;
    private String version;

    public String getId() {
        return id;
    }

    public Transaction setId(String id) {
        this.id = id;
        return this;
    }

    public String getCreator() {
        return creator;
    }

    public Transaction setCreator(String creator) {
        this.creator = creator;
        return this;
    }

    public String getAffirmant() {
        return affirmant;
    }

    public Transaction setAffirmant(String affirmant) {
        this.affirmant = affirmant;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public Transaction setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getTo() {
        return to;
    }

    public Transaction setTo(String to) {
        this.to = to;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public Transaction setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public Long getRequestAmount() {
        return requestAmount;
    }

    public Transaction setRequestAmount(Long requestAmount) {
        this.requestAmount = requestAmount;
        return this;
    }

    public Long getAffirmAmount() {
        return affirmAmount;
    }

    public Transaction setAffirmAmount(Long affirmAmount) {
        this.affirmAmount = affirmAmount;
        return this;
    }

    public String getCryptoData() {
        return cryptoData;
    }

    public Transaction setCryptoData(String cryptoData) {
        this.cryptoData = cryptoData;
        return this;
    }

    public byte[] getCryptoDataEncryptedByCreator() {
        return cryptoDataEncryptedByCreator;
    }

    public Transaction setCryptoDataEncryptedByCreator(byte[] cryptoDataEncryptedByCreator) {
        this.cryptoDataEncryptedByCreator = cryptoDataEncryptedByCreator;
        return this;
    }

    public byte[] getCryptoDataEncryptedByAffirmant() {
        return cryptoDataEncryptedByAffirmant;
    }

    public Transaction setCryptoDataEncryptedByAffirmant(byte[] cryptoDataEncryptedByAffirmant) {
        this.cryptoDataEncryptedByAffirmant = cryptoDataEncryptedByAffirmant;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Transaction setDescription(String description) {
        this.description = description;
        return this;
    }

    public Constants.Status getStatus() {
        return status;
    }

    public Transaction setStatus(Constants.Status status) {
        this.status = status;
        return this;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public Transaction setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
        return this;
    }

    public Long getCompletedTime() {
        return completedTime;
    }

    public Transaction setCompletedTime(Long completedTime) {
        this.completedTime = completedTime;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public Transaction setVersion(String version) {
        this.version = version;
        return this;
    }

    /**
     * Returns null when the account's key does not open the data.
     */
    private String decryptCryptoDataImpl(Account account, byte[] data) {
        try {
            // A new Cipher is made for each call, so one decryption never shares cipher state with
            // another.
            Cipher decrypter = Cipher.getInstance("ECIES", "BC");
            decrypter.init(Cipher.DECRYPT_MODE, account.getEnrollment().getKey());
            return new String(decrypter.doFinal(data), "UTF-8");
        } catch (Exception e) {
            // Any exception, including a key that does not open this copy, turns into null so that
            // the caller can try the other copy.
            return null;
        }
    }

    /**
     * The account may be the creator or the affirmant, so the creator's copy is tried first and
     * then the affirmant's; an account that is neither gets null.
     */
    public Transaction decryptCryptoData(Account account) {
        String cryptoData = decryptCryptoDataImpl(account, this.cryptoDataEncryptedByCreator);
        if (cryptoData == null) {
            cryptoData = decryptCryptoDataImpl(account, this.cryptoDataEncryptedByAffirmant);
        }
        // The field is overwritten even with null, so an account that opens neither copy clears
        // any value set earlier.
        this.cryptoData = cryptoData;
        return this;
    }
}
