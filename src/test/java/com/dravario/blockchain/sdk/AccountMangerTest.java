/*
 * Tests AccountManger against the stubbed network in "local" mode. One registrar is enrolled
 * before all tests and shared by them, and each test registers new users with random names so the
 * tests do not affect each other. The tests check secrets, the one-enrollment limit,
 * re-enrollment, updates, reads and removal.
 */
package com.dravario.blockchain.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravario.blockchain.stubs.NetworkStub;

import java.util.UUID;

import org.hyperledger.fabric_ca.sdk.exception.EnrollmentException;
import org.hyperledger.fabric_ca.sdk.exception.RegistrationException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AccountMangerTest {
    private static AccountManger manager;
    private static Account registrar;

    @BeforeAll
    static void startCa() throws Exception {
        NetworkStub.start();
        manager = AccountManger.createNewInstance("local");
        // The registrar is enrolled with no MSP id here, unlike in ChainCodeManger.
        registrar = manager.enroll(new Account().setName("admin").setEnrollmentSecret("adminpw"));
    }

    private static Account newUser(String secret) {
        return new Account().setName("user-" + UUID.randomUUID()).setEnrollmentSecret(secret);
    }

    @Test
    void registerThenEnrollOnce() throws Exception {
        Account user = manager.registerAccount(newUser("pw"), registrar);
        assertEquals("pw", user.getEnrollmentSecret());
        // Registering the same name a second time is refused even with a new Account object.
        assertThrows(RegistrationException.class, () -> manager.registerAccount(newUser("pw").setName(user.getName()), registrar));

        assertTrue(manager.enroll(user).isEnrolled());
        assertNotNull(user.getAccount());
        // The first enrollment used up the identity's single allowed enrollment, so a second one
        // fails.
        assertThrows(EnrollmentException.class, () -> manager.enroll(user), "max enrollments is 1");

        // Registered with no secret; the CA supplies one, which enrolls, as the next line checks.
        Account noSecret = manager.registerAccount(newUser(null), registrar);
        assertTrue(manager.enroll(noSecret).isEnrolled(), "the CA's own secret enrolls");
    }

    @Test
    void enrollWithWrongSecretFails() throws Exception {
        Account user = manager.registerAccount(newUser("right"), registrar);
        assertThrows(EnrollmentException.class, () -> manager.enroll(user.setEnrollmentSecret("wrong")));
    }

    @Test
    void reenrollGivesNewCertificateForSameKey() throws Exception {
        Account user = manager.enroll(manager.registerAccount(newUser("pw"), registrar));
        String cert = user.getEnrollment().getCert();
        String address = user.getAccount();
        manager.reenroll(user);
        // Re-enrollment replaces the certificate but keeps the key, so the address derived from
        // the public key is unchanged.
        assertNotEquals(cert, user.getEnrollment().getCert());
        assertEquals(address, user.getAccount());

        Account unenrolled = manager.registerAccount(newUser("pw"), registrar);
        // Re-enrolling an account that never enrolled still leaves it enrolled.
        assertTrue(manager.reenroll(unenrolled).isEnrolled());
    }

    @Test
    void updateChangesSecret() throws Exception {
        Account user = manager.enroll(manager.registerAccount(newUser("old"), registrar));
        assertTrue(manager.update(user.setEnrollmentSecret("new").setAffiliation("org1"), registrar));
        // After update the user enrolls again even though its one enrollment was already used.
        assertTrue(manager.enroll(user).isEnrolled(), "the new secret, with no more limit, enrolls again");
        assertThrows(EnrollmentException.class, () -> manager.enroll(user.setEnrollmentSecret("old")));
        // An identity that was never registered makes update return false instead of throwing.
        assertFalse(manager.update(newUser("pw"), registrar), "an unknown identity is not updated");
    }

    @Test
    void readAndRemove() throws Exception {
        Account user = manager.registerAccount(newUser("pw"), registrar);
        assertTrue(manager.read(user.getName(), registrar));
        assertTrue(manager.remove(user, registrar));
        assertFalse(manager.read(user.getName(), registrar));
        // Removing an identity that is already gone still returns true.
        assertTrue(manager.remove(user.getName(), registrar), "404 counts as removed");
        assertThrows(EnrollmentException.class, () -> manager.enroll(user));
    }
}
