/*
 * Carries a Fabric identity as the SDK's User, with setters that return this. Having an Enrollment
 * is what makes the account enrolled. getAccount derives the address from the enrollment
 * certificate: it parses the PEM as X.509, takes the public key's encoded bytes and Base64-encodes
 * them. The address therefore depends only on the key, so a new certificate for the same key keeps
 * the same address. Roles are always empty.
 */
package com.dravario.blockchain.sdk;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.hyperledger.fabric.sdk.Enrollment;
import org.hyperledger.fabric.sdk.User;

/**
 * A Fabric CA identity. Its address, getAccount(), is the Base64 of its certificate's X.509
 * encoded public key, the key that TransactionRequest.encryptCryptoData encrypts for.
 */
public class Account implements User {
    private String name;
    private String enrollmentSecret;
    private String affiliation;
    private String mspId;
    private Enrollment enrollment;

    @Override
    public String getName() {
        return name;
    }

    public Account setName(String name) {
        this.name = name;
        return this;
    }

    public String getEnrollmentSecret() {
        return enrollmentSecret;
    }

    public Account setEnrollmentSecret(String enrollmentSecret) {
        this.enrollmentSecret = enrollmentSecret;
        return this;
    }

    @Override
    public String getAffiliation() {
        return affiliation;
    }

    public Account setAffiliation(String affiliation) {
        this.affiliation = affiliation;
        return this;
    }

    @Override
    public String getMspId() {
        return mspId;
    }

    public Account setMspId(String mspId) {
        this.mspId = mspId;
        return this;
    }

    @Override
    public Enrollment getEnrollment() {
        return enrollment;
    }

    public Account setEnrollment(Enrollment enrollment) {
        this.enrollment = enrollment;
        return this;
    }

    /**
     * An account counts as enrolled as soon as an enrollment is set, whether it was issued by the
     * CA or built from a loaded key and certificate.
     */
    public boolean isEnrolled() {
        return enrollment != null;
    }

    @Override
    public Set<String> getRoles() {
        // An immutable empty set.
        return Collections.emptySet();
    }

    /**
     * The account's address, or null while it is not enrolled.
     */
    @Override
    public String getAccount() {
        if (!isEnrolled()) {
            return null;
        }
        try {
            // The PEM text is read as UTF-8 bytes, and the Base64 covers only the public key, not
            // the whole certificate.
            return Base64.encodeBase64String(CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(enrollment.getCert().getBytes(StandardCharsets.UTF_8))).getPublicKey().getEncoded());
        } catch (Exception e) {
            // A certificate that cannot be parsed surfaces as an unchecked exception with the same
            // message and cause.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
