/*
 * Runs EasyPayClient against the stubbed network in "local" mode through one client that is shared
 * by all tests and shut down after them. Each test creates its own accounts and a random currency,
 * so balances from other tests never add in. The request helper builds a payment that the merchant
 * submits and the customer must confirm. The tests cover account caching and loading from PEM,
 * full, partial and rejected payments, object and paged selector queries, and how failures map to
 * exception types.
 */
package com.dravario.blockchain.sdk.chaincode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dravario.blockchain.common.Constants;
import com.dravario.blockchain.common.datas.Asset;
import com.dravario.blockchain.common.datas.Balance;
import com.dravario.blockchain.common.datas.PageData;
import com.dravario.blockchain.common.datas.Transaction;
import com.dravario.blockchain.common.datas.TransactionRequest;
import com.dravario.blockchain.sdk.Account;
import com.dravario.blockchain.sdk.exception.ChainCodeArgumentException;
import com.dravario.blockchain.sdk.exception.ChainCodeRunTimeException;
import com.dravario.blockchain.sdk.exception.ChaincodeExecutionException;
import com.dravario.blockchain.stubs.NetworkStub;

import java.io.StringWriter;
import java.security.PrivateKey;
import java.util.List;
import java.util.UUID;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EasyPayClientTest {
    private static EasyPayClient client;

    @BeforeAll
    static void connect() throws Exception {
        NetworkStub.start();
        client = EasyPayClient.createNewInstance("local", "grpc://localhost:7051",
                Constants.MspId.Org1, Constants.ChainCodeName.easypay_payment);
    }

    @AfterAll
    static void shutdown() {
        client.shutdown();
    }

    private static String currency() {
        // "C" plus the first 8 characters of a UUID, such as "C1a2b3c4d".
        return "C" + UUID.randomUUID().toString().substring(0, 8);
    }

    private static long balance(Account account, String currency) {
        List<Balance> balances = client.queryBalance(account);
        // Sums the entries of that currency, so an account with none gives 0.
        return balances.stream().filter(b -> b.getCurrency().equals(currency)).mapToLong(Balance::getAmount).sum();
    }

    private static String pem(PrivateKey key) throws Exception {
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            // A null encryptor writes an unencrypted "PRIVATE KEY" PEM, the only form that
            // getAccount(name, key, cert) parses.
            writer.writeObject(new JcaPKCS8Generator(key, null));
        }
        return pem.toString();
    }

    /** customer pays merchant: the merchant asks, the customer confirms. */
    private static String request(Account merchant, Account customer, String currency, long amount) throws Exception {
        return client.submitTransaction(merchant, new TransactionRequest().setFrom(customer.getAccount())
                .setTo(merchant.getAccount()).setAffirmant(customer.getAccount()).setCurrency(currency)
                .setRequestAmount(amount).setCryptoData("invoice 42").setDescription("order"));
    }

    @Test
    void accountsAreCreatedAndLoaded() throws Exception {
        Account account = client.createAccount("secret");
        assertSame(account, client.getAccount(account.getName()));

        Account loaded = client.getAccount("loaded", pem(account.getEnrollment().getKey()), account.getEnrollment().getCert());
        assertSame(loaded, client.getAccount("loaded"));
        String currency = currency();
        client.issueToken(loaded, currency, 5L);
        // The loaded account shares its certificate with the created one and so has the same
        // address; the 5 issued through it shows up in the created account's balance.
        assertEquals(5L, balance(account, currency), "the loaded key signs as the same address");
    }

    @Test
    void confirmedTransferMovesBalanceAndOnlyPartiesReadCryptoData() throws Exception {
        Account merchant = client.createAccount("m");
        Account customer = client.createAccount("c");
        Account stranger = client.createAccount("s");
        String currency = currency();
        client.issueToken(customer, currency, 100L);
        String id = request(merchant, customer, currency, 30L);

        // Confirmation returns the transaction id. The balances then follow 100 − 30 = 70 for the
        // customer and 0 + 30 = 30 for the merchant.
        assertEquals(id, client.confirmTransaction(customer, id));
        assertEquals(70L, balance(customer, currency));
        assertEquals(30L, balance(merchant, currency));

        for (Account party : new Account[] {merchant, customer}) {
            // Each party's first listed transaction is this one, and its crypto data comes back
            // readable because the party is its creator or affirmant.
            Transaction transaction = client.queryTransactionList(party, 10, "").getDocs().get(0);
            assertEquals("invoice 42", transaction.getCryptoData());
            assertEquals(Constants.Status.SUCCESS, transaction.getStatus());
        }
        // The stranger is neither creator nor affirmant, so neither encrypted copy opens and the
        // crypto data is null.
        assertNull(client.queryObj(stranger, id, Transaction.class).getCryptoData());
    }

    @Test
    void confirmWithAmountMovesThatAmount() throws Exception {
        Account merchant = client.createAccount("m");
        Account customer = client.createAccount("c");
        String currency = currency();
        client.issueToken(customer, currency, 100L);
        String id = request(merchant, customer, currency, 30L);

        // Confirming 31 against a request of 30 is refused, and the request stays open for the
        // next confirmation.
        assertThrows(ChainCodeArgumentException.class, () -> client.confirmTransaction(customer, id, 31L));
        client.confirmTransaction(customer, id, 20L);
        assertEquals(20L, balance(merchant, currency));
        assertEquals(20L, (long) client.queryObj(merchant, id, Transaction.class).getAffirmAmount());
    }

    @Test
    void rejectedTransactionLeavesTheUnconfirmedList() throws Exception {
        Account merchant = client.createAccount("m");
        Account customer = client.createAccount("c");
        String id = request(merchant, customer, currency(), 10L);
        assertEquals(id, client.queryUnconfirmedTransactionList(customer, 10, "").getDocs().get(0).getId());
        // Only the affirmant sees the request as unconfirmed; the merchant who created it does
        // not.
        assertEquals(0, client.queryUnconfirmedTransactionList(merchant, 10, "").getDocs().size());

        client.rejectTransaction(customer, id);
        assertEquals(0, client.queryUnconfirmedTransactionList(customer, 10, "").getDocs().size());
        // After rejection the request leaves the customer's unconfirmed list and its status
        // becomes FAILED.
        assertEquals(Constants.Status.FAILED, client.queryObj(customer, id, Transaction.class).getStatus());
    }

    @Test
    void queryObjAndPagedSelectorList() throws Exception {
        Account owner = client.createAccount("o");
        String currency = currency();
        // issueToken returns the id of the new asset, so two calls give two assets worth 1 and 2.
        String first = client.issueToken(owner, currency, 1L);
        String second = client.issueToken(owner, currency, 2L);
        assertEquals(2L, (long) client.queryObj(owner, second, Asset.class).getAmount());

        // A query selector on the currency field, for example
        // {"selector":{"currency":"C1a2b3c4d"}}.
        String selector = "{\"selector\":{\"currency\":\"" + currency + "\"}}";
        PageData<Asset> page = client.queryList(owner, selector, Asset.class, 1, "");
        assertEquals(1, page.getDocs().size());
        // With a page size of 1, each bookmark moves on by one asset, so the two pages hold
        // different assets whose amounts add to 1 + 2 = 3, and the third page is empty.
        PageData<Asset> next = client.queryList(owner, selector, Asset.class, 1, page.getBookmark());
        assertNotEquals(page.getDocs().get(0).getId(), next.getDocs().get(0).getId());
        assertEquals(3L, page.getDocs().get(0).getAmount() + next.getDocs().get(0).getAmount());
        assertEquals(0, client.queryList(owner, selector, Asset.class, 1, next.getBookmark()).getDocs().size());
        // Asking for the records as String gives null instead of a page.
        assertNull(client.queryList(owner, selector, String.class, 1, ""));
        assertEquals(first, client.queryObj(owner, first, Asset.class).getId());
    }

    @Test
    void failuresMapToTheirExceptions() throws Exception {
        Account account = client.createAccount("a");
        assertThrows(ChainCodeArgumentException.class, () -> client.issueToken(account, currency(), -5L));
        // An id with no ledger object becomes ChainCodeRunTimeException, while the negative amount
        // above becomes ChainCodeArgumentException.
        assertThrows(ChainCodeRunTimeException.class, () -> client.queryObj(account, "missing", Asset.class));

        // A key that does not match the certificate: the peer refuses the proposal itself.
        Account outsider = client.getAccount("outsider", pem(client.createAccount("b").getEnrollment().getKey()),
                account.getEnrollment().getCert());
        // The signature from b's key does not match the certificate, so the proposal is refused
        // and surfaces as ChaincodeExecutionException.
        assertThrows(ChaincodeExecutionException.class, () -> client.issueToken(outsider, currency(), 1L));
    }
}
