/*
 * Carries the fields of a transfer request between accounts as a chainable Jackson bean with
 * snake_case names, and can encrypt its cryptoData text with an elliptic-curve public key.
 * encryptCryptoData decodes a Base64 X.509-encoded key and builds an ECIES cipher from the "BC"
 * provider. It then returns the ciphertext of cryptoData's UTF-8 bytes and does not store it in
 * either byte-array field. The static block lifts the JCE key-length limit when the class loads.
 */
package com.dravario.blockchain.common.datas;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class TransactionRequest {

    static {
        // Runs once at class load. The crypto.policy property takes effect only if it is set
        // before the JCE framework first initializes in the JVM.
        Security.setProperty("crypto.policy", "unlimited");
    }

    private String affirmant;

    private String from;

    private String to;

    private String currency;

    private Long requestAmount;

    private String cryptoData;

    /**
     * Jackson writes byte[] fields as Base64 strings, e.g. under crypto_data_encrypted_by_creator.
     */
    private byte[] cryptoDataEncryptedByCreator;

    private byte[] cryptoDataEncryptedByAffirmant;

    private String description;

    public String getAffirmant() {
        return affirmant;
    }

    public TransactionRequest setAffirmant(String affirmant) {
        this.affirmant = affirmant;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public TransactionRequest setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getTo() {
        return to;
    }

    public TransactionRequest setTo(String to) {
        this.to = to;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public TransactionRequest setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public Long getRequestAmount() {
        return requestAmount;
    }

    public TransactionRequest setRequestAmount(Long requestAmount) {
        this.requestAmount = requestAmount;
        return this;
    }

    public String getCryptoData() {
        return cryptoData;
    }

    public TransactionRequest setCryptoData(String cryptoData) {
        this.cryptoData = cryptoData;
        return this;
    }

    public byte[] getCryptoDataEncryptedByCreator() {
        return cryptoDataEncryptedByCreator;
    }

    public TransactionRequest setCryptoDataEncryptedByCreator(byte[] cryptoDataEncryptedByCreator) {
        this.cryptoDataEncryptedByCreator = cryptoDataEncryptedByCreator;
        return this;
    }

    public byte[] getCryptoDataEncryptedByAffirmant() {
        return cryptoDataEncryptedByAffirmant;
    }

    public TransactionRequest setCryptoDataEncryptedByAffirmant(byte[] cryptoDataEncryptedByAffirmant) {
        this.cryptoDataEncryptedByAffirmant = cryptoDataEncryptedByAffirmant;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public TransactionRequest setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Needs a provider named "BC" installed and cryptoData set. Any failure, such as bad Base64,
     * an unsupported algorithm, a missing provider or a null cryptoData, is printed and becomes a
     * null return, so callers must check for null.
     */
    public byte[] encryptCryptoData(String publicKeyStr){
        try{
            byte[] byteKey = Base64.decodeBase64(publicKeyStr);
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(byteKey);
            KeyFactory keyFactory = KeyFactory.getInstance("X.509");
            Cipher encrypter = Cipher.getInstance("ECIES", "BC");
            PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
            encrypter.init(Cipher.ENCRYPT_MODE, publicKey);
            // Encoding as UTF-8 makes the ciphertext independent of the platform's default
            // charset.
            return encrypter.doFinal(cryptoData.getBytes("UTF-8"));
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

}
