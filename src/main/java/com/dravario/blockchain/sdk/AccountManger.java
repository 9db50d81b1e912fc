/*
 * Wraps a Hyperledger Fabric CA client to manage user identities: registering them, enrolling and
 * re-enrolling them for certificates, and reading, updating and deleting them on the CA. The
 * factory picks the CA endpoint from a network mode name and stores one client that every later
 * method uses. Each operation takes a registrar account whose credentials authorize the request.
 * The usual order is registerAccount, which fills in the enrollment secret, then enroll with that
 * same account. Register and enroll errors are printed and rethrown, while remove, update and read
 * turn identity errors into a boolean.
 */
package com.dravario.blockchain.sdk;

import com.google.common.base.Strings;

import org.hyperledger.fabric.sdk.Enrollment;
import org.hyperledger.fabric.sdk.security.CryptoSuite;
import org.hyperledger.fabric_ca.sdk.Attribute;
import org.hyperledger.fabric_ca.sdk.HFCAClient;
import org.hyperledger.fabric_ca.sdk.HFCAIdentity;
import org.hyperledger.fabric_ca.sdk.RegistrationRequest;
import org.hyperledger.fabric_ca.sdk.exception.EnrollmentException;
import org.hyperledger.fabric_ca.sdk.exception.IdentityException;
import org.hyperledger.fabric_ca.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric_ca.sdk.exception.RegistrationException;

public class AccountManger {

    private HFCAClient hfcaClient;

    public static AccountManger createNewInstance(String networkMode){
        return new AccountManger(networkMode);
    }

    /**
     * A client is created only when the mode exactly matches one of the five names, comparing
     * case-sensitively. Errors while creating it are printed, not thrown.
     */
    private AccountManger(String networkMode){
        try {
            if(networkMode.equals("testing")){
                hfcaClient = HFCAClient.createNewInstance("http://203.0.113.10:7056", null);
                hfcaClient.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
            }else if(networkMode.equals("testing_internal")){
                hfcaClient = HFCAClient.createNewInstance("http://172.17.94.43:7056", null);
                hfcaClient.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
            }else if(networkMode.equals("production")){
                hfcaClient = HFCAClient.createNewInstance("http://203.0.113.20:7056", null);
                hfcaClient.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
            }else if(networkMode.equals("production_internal")){
                hfcaClient = HFCAClient.createNewInstance("http://172.18.4.242:7056", null);
                hfcaClient.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
            }else if(networkMode.equals("local")){
                hfcaClient = HFCAClient.createNewInstance("http://localhost:7056", null);
                hfcaClient.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Account registerAccount(Account user,Account registrar) throws RegistrationException, InvalidArgumentException {

        RegistrationRequest rr = null;
        // A request that cannot be built from the user's name is rethrown as
        // InvalidArgumentException. On success, the same Account is returned with its enrollment
        // secret replaced by the one the CA returns.
        try {
            // Register a user with the fabric-ca server.
            rr = new RegistrationRequest(user.getName());
        } catch (Exception e) {
            e.printStackTrace();
            throw new InvalidArgumentException(e);
        }
        // Secret and affiliation are set only when non-empty, so null or empty values are left out
        // of the request.
        if (!Strings.isNullOrEmpty(user.getEnrollmentSecret())) {
            rr.setSecret(user.getEnrollmentSecret());
        }
        if (!Strings.isNullOrEmpty(user.getAffiliation())) {
            rr.setAffiliation(user.getAffiliation());
        }
        // Allows a single enrollment with the secret. update() later changes this limit to -1.
        rr.setMaxEnrollments(1);
        rr.setType("client");
        // Lets the new identity register and delegate the client role and revoke certificates,
        // while denying CRL generation and affiliation management. The empty
        // hf.Registrar.Attributes value lets it register no attributes.
        rr.addAttribute(new Attribute("hf.Registrar.Roles", "client"));
        rr.addAttribute(new Attribute("hf.Registrar.DelegateRoles", "client"));
        rr.addAttribute(new Attribute("hf.Registrar.Attributes", ""));
        rr.addAttribute(new Attribute("hf.GenCRL", "false"));
        rr.addAttribute(new Attribute("hf.Revoker", "true"));
        rr.addAttribute(new Attribute("hf.AffiliationMgr", "false"));
        if(!Strings.isNullOrEmpty(user.getMspId())){
            // The third argument marks MspID for inclusion in the enrollment certificate.
            rr.addAttribute(new Attribute("MspID", user.getMspId(), true));
        }
        try{
            user.setEnrollmentSecret(hfcaClient.register(rr,registrar));
            return user;
        } catch (RegistrationException e) {
            e.printStackTrace();
            throw e;
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Account enroll(Account account) throws EnrollmentException, InvalidArgumentException {
        try {
            // Authenticates with the account's name and the secret filled in by registerAccount.
            // The returned enrollment holds the key and certificate and replaces any earlier one
            // on the account.
            Enrollment enrollment = hfcaClient.enroll(account.getName(),account.getEnrollmentSecret());
            account.setEnrollment(enrollment);
            return account;
        } catch (EnrollmentException e) {
            e.printStackTrace();
            throw e;
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Account reenroll(Account account) throws EnrollmentException, InvalidArgumentException {
        // Re-enrollment needs an existing enrollment, so an account without one falls back to a
        // full enroll with its secret.
        if(!account.isEnrolled()){
            return enroll(account);
        }

        try {
            Enrollment enrollment = hfcaClient.reenroll(account);
            account.setEnrollment(enrollment);
            return account;
        } catch (EnrollmentException e) {
            e.printStackTrace();
            throw e;
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public boolean remove(Account account, Account registrar) {
        return remove(account.getName(), registrar);
    }

    public boolean remove(String enrollmentID, Account registrar) {

        try{
            HFCAIdentity hfcaIdentity = hfcaClient.newHFCAIdentity(enrollmentID);
            int result = hfcaIdentity.delete(registrar);
            return result == 200;
        } catch (IdentityException e){
            // The CA's 404 means the identity is already absent, which counts as removed and
            // returns true. Any other failure returns false.
            if(e.getMessage().startsWith("[Code: 404]")){
                return true;
            }
            e.printStackTrace();
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean update(Account user, Account registrar){
        try{
            HFCAIdentity hfcaIdentity = hfcaClient.newHFCAIdentity(user.getName());
            hfcaIdentity.setSecret(user.getEnrollmentSecret());
            hfcaIdentity.setAffiliation(user.getAffiliation());
            // Replaces the single-enrollment limit set at registration with -1.
            hfcaIdentity.setMaxEnrollments(-1);
            int result = hfcaIdentity.update(registrar);
            return result == 200;
        } catch (IdentityException e){
            // Unlike remove(), a missing identity here counts as failure.
            if(e.getMessage().startsWith("[Code: 404]")){
                return false;
            }
            e.printStackTrace();
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean read(String userName, Account registrar){
        try{
            HFCAIdentity hfcaIdentity = hfcaClient.newHFCAIdentity(userName);
            int result = hfcaIdentity.read(registrar);
            // True only when the CA answers 200. A 404 or any other error gives false.
            return result == 200;
        } catch (IdentityException e){
            if(e.getMessage().startsWith("[Code: 404]")){
                return false;
            }
            e.printStackTrace();
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }
}
