/*
 * Sets up the Fabric connection once per instance. The constructor picks the orderer URL for the
 * network mode, enrolls the registrar through AccountManger and creates an HFClient with the
 * registrar as default user. It then builds the Config-named channel with one peer at serverUrl
 * and one orderer, and initializes it. Accounts created or loaded here are cached by name.
 * invokeSyncWithRetry and query sign as the given account and return a map whose "code" is
 * "success" or "failure" and whose "data" is the payload or a message. shutdown ends use of the
 * channel.
 */
package com.dravario.blockchain.sdk;

import com.dravario.blockchain.common.Constants;
import com.dravario.blockchain.sdk.config.Config;
import com.dravario.blockchain.sdk.exception.ChainCodeRunTimeException;

import java.io.IOException;
import java.io.StringReader;
import java.security.PrivateKey;
import java.security.Security;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.hyperledger.fabric.sdk.BlockEvent;
import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.Channel;
import org.hyperledger.fabric.sdk.HFClient;
import org.hyperledger.fabric.sdk.Peer;
import org.hyperledger.fabric.sdk.ProposalResponse;
import org.hyperledger.fabric.sdk.TransactionRequest;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.ProposalException;
import org.hyperledger.fabric.sdk.identity.X509Enrollment;
import org.hyperledger.fabric.sdk.security.CryptoSuite;

/**
 * The Fabric connection behind EasyPayClient: one channel with the invoke peer and the orderer of
 * a network mode, the CA's registrar, and the accounts this client created or loaded.
 */
public class ChainCodeManger {

    static {
        // The ciphers of TransactionRequest and Transaction name the "BC" provider.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * The total number of attempts, not extra retries. Only an invalid commit event causes another
     * attempt.
     */
    private static final int INVOKE_RETRY = 3;

    /**
     * A plain instance made with new, not the Spring bean. The channel name, peer and orderer
     * names and the event timeout are read from it.
     */
    private final Config config = new Config();
    /**
     * Keyed by account name; a later account with the same name replaces the earlier one. As a
     * ConcurrentHashMap it rejects a null name.
     */
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final String mspId;
    private final AccountManger accountManger;
    private final Account registrar;
    private final HFClient client;
    private final Channel channel;

    public static ChainCodeManger createNewInstance(String networkMode, String serverUrl, Constants.MspId mspId) {
        return new ChainCodeManger(networkMode, serverUrl, mspId);
    }

    private ChainCodeManger(String networkMode, String serverUrl, Constants.MspId mspId) {
        this.mspId = mspId.getMspId();
        String ordererUrl = null;
        // Each known mode maps to a fixed orderer address, while the peer address always comes
        // from serverUrl.
        if (networkMode.equals("testing")) {
            ordererUrl = "grpc://203.0.113.10:7050";
        } else if (networkMode.equals("testing_internal")) {
            ordererUrl = "grpc://172.17.94.43:7050";
        } else if (networkMode.equals("production")) {
            ordererUrl = "grpc://203.0.113.20:7050";
        } else if (networkMode.equals("production_internal")) {
            ordererUrl = "grpc://172.18.4.242:7050";
        } else if (networkMode.equals("local")) {
            ordererUrl = "grpc://localhost:7050";
        }
        // Any failure during setup, whether at the CA, in the client or on the channel, is
        // rethrown as ChainCodeRunTimeException carrying only the message.
        try {
            accountManger = AccountManger.createNewInstance(networkMode);
            // The registrar is enrolled first because it is both the client's default user and the
            // identity that registers new accounts. Its name and secret can be overridden by
            // system properties.
            registrar = accountManger.enroll(new Account()
                    .setName(System.getProperty("easypay.registrar.name", "admin"))
                    .setEnrollmentSecret(System.getProperty("easypay.registrar.secret", "adminpw"))
                    .setMspId(this.mspId));
            client = HFClient.createNewInstance();
            client.setCryptoSuite(CryptoSuite.Factory.getCryptoSuite());
            client.setUserContext(registrar);
            channel = client.newChannel(config.getChannel());
            // The single peer takes all four roles, so it endorses, answers queries and sends the
            // filtered block events that complete sendTransaction's future.
            channel.addPeer(client.newPeer(config.getInvokePeerName(), serverUrl), Channel.PeerOptions.createPeerOptions()
                    .setPeerRoles(EnumSet.of(Peer.PeerRole.ENDORSING_PEER, Peer.PeerRole.CHAINCODE_QUERY,
                            Peer.PeerRole.LEDGER_QUERY, Peer.PeerRole.EVENT_SOURCE))
                    .registerEventsForFilteredBlocks());
            // Only the first comma-separated orderer name is used; for example,
            // "orderer0,orderer1" gives "orderer0".
            channel.addOrderer(client.newOrderer(config.getOrdererName().split(",")[0], ordererUrl));
            // This must come after the peer and the orderer are added, because the channel starts
            // with what it has at this point.
            channel.initialize();
        } catch (Exception e) {
            throw new ChainCodeRunTimeException(e.getMessage());
        }
    }

    public void shutdown() {
        // The forced shutdown leaves the channel unusable, so the instance cannot make further
        // calls.
        channel.shutdown(true);
    }

    /**
     * Registers and enrolls a new account under a unique name, with the password as its secret.
     */
    public Account createAccount(String password) {
        // The name is "user_" followed by the 32 hex digits of a random UUID, so accounts do not
        // collide. The password becomes the enrollment secret sent to the CA.
        Account account = new Account()
                .setName("user_" + UUID.randomUUID().toString().replace("-", ""))
                .setMspId(mspId)
                .setEnrollmentSecret(password);
        try {
            // Registration by the registrar comes before enrollment. If either step fails, the
            // account is not cached because the put comes after.
            accountManger.enroll(accountManger.registerAccount(account, registrar));
        } catch (Exception e) {
            throw new ChainCodeRunTimeException(e.getMessage());
        }
        accounts.put(account.getName(), account);
        return account;
    }

    public Account getAccount(String accountName) {
        // Returns null for any name this instance has not created or loaded.
        return accounts.get(accountName);
    }

    /**
     * An enrolled account from a PEM (PKCS#8) private key and its PEM certificate.
     */
    public Account getAccount(String accountName, String privateKeyString, String certString) throws IOException {
        PrivateKey privateKey;
        try (PEMParser parser = new PEMParser(new StringReader(privateKeyString))) {
            // The PEM must be an unencrypted PKCS#8 "PRIVATE KEY" block, because the parsed object
            // is cast to PrivateKeyInfo.
            privateKey = new JcaPEMKeyConverter().getPrivateKey((PrivateKeyInfo) parser.readObject());
        }
        // The key and the certificate are stored as given, and no match between them is checked
        // here; the client test shows that the peer refuses a mismatched pair.
        Account account = new Account().setName(accountName).setMspId(mspId)
                .setEnrollment(new X509Enrollment(privateKey, certString));
        accounts.put(accountName, account);
        return account;
    }

    /**
     * Endorses the call as the account, orders it and waits for its commit event. An invalid
     * event is tried again, up to INVOKE_RETRY times in all.
     */
    public Map<String, String> invokeSyncWithRetry(Account account, ChaincodeID chaincodeID, String fcn, String... args)
            throws InterruptedException, InvalidArgumentException, ProposalException, TimeoutException, ExecutionException {
        for (int i = 0; i < INVOKE_RETRY; i++) {
            // Each attempt builds and endorses a new proposal, so a retry sends a new transaction
            // rather than resending the old one.
            Collection<ProposalResponse> responses = channel.sendTransactionProposal(
                    request(client.newTransactionProposalRequest(), account, chaincodeID, fcn, args));
            for (ProposalResponse response : responses) {
                // One endorsement that is not SUCCESS, or whose signature is not verified, ends
                // the call with that peer's message and no retry.
                if (response.getStatus() != ProposalResponse.Status.SUCCESS || !response.isVerified()) {
                    return result("failure", response.getMessage());
                }
            }
            // The envelope is signed by the account rather than the registrar. The wait is bounded
            // by Config's event timeout in seconds, and a timeout propagates as TimeoutException.
            BlockEvent.TransactionEvent event = channel.sendTransaction(responses, Channel.TransactionOptions
                    .createTransactionOptions().userContext(account).failFast(false))
                    .get(config.getEventTimeout(), TimeUnit.SECONDS);
            if (event == null) {
                return result("failure", Constants.ARGUMENT_ERROR.TX_PUT_TO_BLOCKCHAIN_EVENT_NULL_EXCEPTION.toString());
            }
            if (event.isValid()) {
                // The data is the first endorsement's payload, decoded as UTF-8.
                return result("success", payload(responses.iterator().next()));
            }
        }
        // Reached only after all three attempts returned an invalid event.
        return result("failure", Constants.ARGUMENT_ERROR.TX_PUT_TO_BLOCKCHAIN_EVENT_INVALID_EXCEPTION.toString());
    }

    /**
     * A chaincode query as the account; every failure comes back as a code other than success.
     */
    public Map<String, String> query(Account account, ChaincodeID chaincodeID, String fcn, String... args) {
        try {
            ProposalResponse response = channel.queryByChaincode(
                    request(client.newQueryProposalRequest(), account, chaincodeID, fcn, args)).iterator().next();
            if (response.getStatus() == ProposalResponse.Status.SUCCESS) {
                return result("success", payload(response));
            }
            return result("failure", response.getMessage());
        } catch (Exception e) {
            // Exceptions are not thrown to the caller; their message becomes the data of a failure
            // result.
            return result("failure", e.getMessage());
        }
    }

    /**
     * The same setup serves both transaction and query proposals. Setting the user context makes
     * the proposal signed by the account instead of the client's registrar.
     */
    private static <T extends TransactionRequest> T request(T request, Account account, ChaincodeID chaincodeID, String fcn, String[] args) {
        request.setChaincodeID(chaincodeID);
        request.setFcn(fcn);
        request.setArgs(args);
        request.setUserContext(account);
        return request;
    }

    private static String payload(ProposalResponse response) {
        return response.getProposalResponse().getResponse().getPayload().toStringUtf8();
    }

    /**
     * For example, a refused query gives {code=failure, data=<peer message>}.
     */
    private static Map<String, String> result(String code, String data) {
        Map<String, String> result = new HashMap<>();
        result.put("code", code);
        result.put("data", data);
        return result;
    }
}
