/*
 * Wraps a chaincode manager so callers can invoke and query functions of one named Fabric
 * chaincode under a given account. Write calls (submit, confirm, reject, issue) go through the
 * manager's invokeSyncWithRetry, and read calls go through its query. Both return a map with a
 * "code" and a "data" entry, which private parse helpers turn into a string, a list, a page or an
 * object, or into an exception. All JSON conversion uses the one shared ObjectMapper. Submitted
 * transactions have their crypto data encrypted before serialization, and Transaction results are
 * decrypted with the querying account after parsing.
 */
package com.dravario.blockchain.sdk.chaincode;

import com.dravario.blockchain.common.Constants;
import com.dravario.blockchain.common.datas.Asset;
import com.dravario.blockchain.common.datas.Balance;
import com.dravario.blockchain.common.datas.PageData;
import com.dravario.blockchain.common.datas.Transaction;
import com.dravario.blockchain.common.datas.TransactionRequest;
import com.dravario.blockchain.sdk.Account;
import com.dravario.blockchain.sdk.ChainCodeManger;
import com.dravario.blockchain.sdk.exception.ChainCodeArgumentException;
import com.dravario.blockchain.sdk.exception.ChainCodeRunTimeException;
import com.dravario.blockchain.sdk.exception.ChaincodeExecutionException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.hyperledger.fabric.sdk.ChaincodeID;
import org.hyperledger.fabric.sdk.exception.InvalidArgumentException;
import org.hyperledger.fabric.sdk.exception.ProposalException;

/**
 * Chain code connector
 */
public class EasyPayClient {
    /**
     * Shared by request serialization and by every response parser, so any mapper configuration
     * added here affects both directions.
     */
    ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Its name is turned into a fresh ChaincodeID on every call, so all calls from one client
     * target the same chaincode.
     */
    private final Constants.ChainCodeName chainCodeName;
    /**
     * Owns the network connection; after shutdown is called, later calls on this client go to a
     * shut-down manager.
     */
    private final ChainCodeManger chainCodeManger;

    /**
     * create connector
     *
     * @param networkMode    Network mode
     * @param serverUrl      server url
     * @param mspId          organization id
     * @param chainCodeName  Chain code name
     * @return EasyPayClient
     */
    public static EasyPayClient createNewInstance(String networkMode, String serverUrl, Constants.MspId mspId, Constants.ChainCodeName chainCodeName) {
        return new EasyPayClient(networkMode, serverUrl, mspId, chainCodeName);
    }

    /**
     * Private so that instances are only made through createNewInstance, which passes the network
     * mode, server URL and MSP id straight to the manager.
     */
    private EasyPayClient(String networkMode, String serverUrl, Constants.MspId mspId, Constants.ChainCodeName chainCodeName) {
        chainCodeManger = ChainCodeManger.createNewInstance(networkMode, serverUrl, mspId);
        this.chainCodeName = chainCodeName;
    }

    /**
     * Shut down the connector.
     */
    public synchronized void shutdown() {
        // Synchronized on this client, so concurrent shutdown calls reach the manager one at a
        // time.
        chainCodeManger.shutdown();
    }

    /**
     * Create account with password
     *
     * @param password Account password
     * @return Account Object
     */
    public Account createAccount(String password) {
        return chainCodeManger.createAccount(password);
    }

    /**
     * Retrieve account by name
     * @param accountName accountName
     * @return account
     */
    public Account getAccount(String accountName) {
        return chainCodeManger.getAccount(accountName);
    }


    /**
     * create account according to certificate and private key
     * @param accountName accountName
     * @param privateKeyString Private key
     * @param certString certificate
     * @return Account
     * @throws IOException IOException
     */
    public Account getAccount(String accountName, String privateKeyString, String certString) throws IOException {
        return chainCodeManger.getAccount(accountName, privateKeyString, certString);
    }

    /**
     * Serializes the whole request to JSON as the single argument of the submit function and
     * returns the chaincode's data string on success; JSON and Fabric errors are rewrapped as
     * ChaincodeExecutionException carrying only the message.
     */
    public String submitTransaction(Account account, TransactionRequest transactionRequest) throws ChaincodeExecutionException, ChainCodeArgumentException {
        try {
            // Encryption has to run before writeValueAsString below so that the encrypted fields
            // are part of the JSON that is sent; with no crypto data, neither encrypted field is
            // set.
            if (transactionRequest.getCryptoData() != null) {
                //Encrypt sensitive data for creator and affirmant
                transactionRequest.setCryptoDataEncryptedByCreator(transactionRequest.encryptCryptoData(account.getAccount()));
                // Without an affirmant only the creator's encrypted copy is produced.
                if (transactionRequest.getAffirmant() != null) {
                    transactionRequest.setCryptoDataEncryptedByAffirmant(transactionRequest.encryptCryptoData(transactionRequest.getAffirmant()));
                }
            }
            return parseInvokeString(chainCodeManger.invokeSyncWithRetry(account,
                    ChaincodeID.newBuilder().setName(chainCodeName.getChainCodeName()).build(),
                    Constants.Function.SUBMIT_TRANSACTION.getFuncName(),
                    objectMapper.writeValueAsString(transactionRequest)));
        } catch (JsonProcessingException | InterruptedException | InvalidArgumentException | ProposalException | TimeoutException | ExecutionException e) {
            throw new ChaincodeExecutionException(e.getMessage());
        }
    }

    /**
     * Passes only the transaction id, so no amount argument reaches the confirm function.
     */
    public String confirmTransaction(Account account, String transactionId) throws ChaincodeExecutionException, ChainCodeArgumentException {
        try {
            return parseInvokeString(chainCodeManger.invokeSyncWithRetry(account,
                    ChaincodeID.newBuilder().setName(chainCodeName.getChainCodeName()).build(),
                    Constants.Function.CONFIRM_TRANSACTION.getFuncName(),
                    transactionId));
        } catch (InterruptedException | InvalidArgumentException | ProposalException | TimeoutException | ExecutionException e) {
            throw new ChaincodeExecutionException(e.getMessage());
        }
    }

    /**
     * The amount is sent as a decimal string, for example 1500 becomes "1500"; a null Long becomes
     * the text "null", because String.valueOf(Object) is chosen for a boxed value.
     */
    public String confirmTransaction(Account account, String transactionId, Long affirmAmount) throws ChaincodeExecutionException, ChainCodeArgumentException {
        try {
            return parseInvokeString(chainCodeManger.invokeSyncWithRetry(account,
                    ChaincodeID.newBuilder().setName(chainCodeName.getChainCodeName()).build(),
                    Constants.Function.CONFIRM_TRANSACTION.getFuncName(),
                    transactionId,
                    String.valueOf(affirmAmount)));
        } catch (InterruptedException | InvalidArgumentException | ProposalException | TimeoutException | ExecutionException e) {
            throw new ChaincodeExecutionException(e.getMessage());
        }
    }

    /**
     * Same call shape as the two-argument confirm, but it targets the reject function.
     */
    public String rejectTransaction(Account account, String transactionId) throws ChaincodeExecutionException, ChainCodeArgumentException {
        try {
            return parseInvokeString(chainCodeManger.invokeSyncWithRetry(account,
                    ChaincodeID.newBuilder().setName(chainCodeName.getChainCodeName()).build(),
                    Constants.Function.REJECT_TRANSACTION.getFuncName(),
                    transactionId));
        } catch (InterruptedException | InvalidArgumentException | ProposalException | TimeoutException | ExecutionException e) {
            throw new ChaincodeExecutionException(e.getMessage());
        }
    }

    /**
     * Currency and amount are sent as two string arguments; a null amount is sent as "null", as in
     * confirmTransaction.
     */
    public String issueToken(Account account, String currency, Long amount) throws ChaincodeExecutionException, ChainCodeArgumentException {
        try {
            return parseInvokeString(chainCodeManger.invokeSyncWithRetry(account,
                    ChaincodeID.newBuilder().setName(chainCodeName.getChainCodeName()).build(),
                    Constants.Function.ISSUE_TOKEN.getFuncName(),
                    currency,
                    String.valueOf(amount)));
        } catch (InterruptedException | InvalidArgumentException | ProposalException | TimeoutException | ExecutionException e) {
            throw new ChaincodeExecutionException(e.getMessage());
        }
    }

    /**
     * The fully qualified class name is sent as the second argument, for example
     * com.dravario.blockchain.common.datas.Asset. The JSON in data is then read back into the same
     * class.
     */
    public <T> T queryObj(Account account, String id, Class<T> clazz) {
        // A failed query or unparsable data surfaces as an unchecked ChainCodeRunTimeException
        // from parseQueryObject.
        return parseQueryObject(chainCodeManger.query(account,
                ChaincodeID.newBuilder().setName(chainCodeName.getChainCodeName()).build(),
                Constants.Function.QUERY_OBJECT.getFuncName(),
                id, clazz.getName()), clazz, account);
    }

    /**
     * Only Transaction and Asset map to a chaincode data type; any other class returns null
     * without contacting the network.
     */
    public <T> PageData<T> queryList(Account account, String queryString, Class<T> clazz, int pageSize, String bookmark) {
        Constants.DataType dataType = null;
        if (clazz == Transaction.class) {
            dataType = Constants.DataType.TRANSACTION;
        } else if (clazz == Asset.class) {
            dataType = Constants.DataType.ASSET;
        } else {
            return null;
        }
        // Arguments go in the order query string, data type, page size, bookmark; a page size of
        // 20 is sent as "20".
        return parseQueryList(chainCodeManger.query(account,
                ChaincodeID.newBuilder().setName(chainCodeName.getChainCodeName()).build(),
                Constants.Function.QUERY_LIST.getFuncName(),
                queryString,
                dataType.getDataType(),
                String.valueOf(pageSize),
                bookmark), clazz, account);
    }


    /**
     * Sends no arguments beyond the function name and parses the data as a JSON array of balances.
     */
    public List<Balance> queryBalance(Account account) {
        return parseBalance(chainCodeManger.query(account,
                ChaincodeID.newBuilder().setName(chainCodeName.getChainCodeName()).build(),
                Constants.Function.QUERY_BALANCE.getFuncName()), Balance.class);
    }

    /**
     * The page is parsed as Transaction, so each returned document is decrypted for the querying
     * account.
     */
    public PageData<Transaction> queryUnconfirmedTransactionList(Account account, int pageSize, String bookmark) {
        return parseQueryList(chainCodeManger.query(account,
                ChaincodeID.newBuilder().setName(chainCodeName.getChainCodeName()).build(),
                Constants.Function.QUERY_UNCONFIRMED_TRANSACTIONS.getFuncName(),
                String.valueOf(pageSize),
                bookmark), Transaction.class, account);
    }

    /**
     * Same as the unconfirmed list but calls the all-transactions function; results are decrypted
     * the same way.
     */
    public PageData<Transaction> queryTransactionList(Account account, int pageSize, String bookmark) {
        return parseQueryList(chainCodeManger.query(account,
                ChaincodeID.newBuilder().setName(chainCodeName.getChainCodeName()).build(),
                Constants.Function.QUERY_TRANSACTIONS.getFuncName(),
                String.valueOf(pageSize),
                bookmark), Transaction.class, account);
    }

    /**
     * Only the exact code "success" counts as success. Any other code, including a missing one, is
     * treated as a failure and classified by the text of data.
     */
    private String parseInvokeString(Map<String, String> map) throws ChainCodeArgumentException, ChaincodeExecutionException {
        String code = map.get("code");
        if ("success".equals(code)) {
            return map.get("data");
        } else {
            // A data message containing "transaction returned with failure" is reported as an
            // argument error and everything else as an execution error; a null data value here
            // throws NullPointerException from indexOf.
            if (map.get("data").indexOf("transaction returned with failure") >= 0) {
                throw new ChainCodeArgumentException(map.get("data"));
            } else {
                throw new ChaincodeExecutionException(map.get("data"));
            }
        }
    }

    /**
     * Reads data into an ArrayList of the given element class, and maps a non-success code or a
     * parse error to the unchecked ChainCodeRunTimeException.
     */
    private <T> List<T> parseBalance(Map<String, String> map, Class<T> clazz) {
        String code = map.get("code");
        if ("success".equals(code)) {
            String data = map.get("data");
            JavaType javaType = getCollectionType(ArrayList.class, clazz);
            try {
                List<T> lst = objectMapper.readValue(data, javaType);
                // Jackson returns null for the JSON literal null, which is turned into an empty
                // immutable list so callers never get null.
                if (lst != null) {
                    return lst;
                } else {
                    return Collections.emptyList();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new ChainCodeRunTimeException(e.getMessage());
            }
        } else {
            throw new ChainCodeRunTimeException(map.get("data"));
        }
    }

    /**
     * Builds a generic Jackson type from a raw class and its type arguments, for example PageData
     * with Transaction gives PageData<Transaction>, so that elements are bound to the real class
     * instead of maps.
     */
    public JavaType getCollectionType(Class<?> collectionClass, Class<?>... elementClasses) {
        return objectMapper.getTypeFactory().constructParametricType(collectionClass, elementClasses);
    }

    /**
     * Parses data as a PageData of the given class. Transaction documents are decrypted in place
     * before the same page object is returned.
     */
    private <T> PageData<T> parseQueryList(Map<String, String> map, Class<T> clazz, Account account) {
        String code = map.get("code");
        if ("success".equals(code)) {
            String data = map.get("data");

            JavaType javaType = getCollectionType(PageData.class, clazz);
            try {
                PageData<T> objectPageData = objectMapper.readValue(data,
                        javaType);
                List<T> ts = objectPageData.getDocs();
                // Decryption changes each document object, so the returned page already holds the
                // decrypted values.
                if (clazz == Transaction.class) {
                    //decrypt sensitive data
                    for (T t : ts) {
                        ((Transaction)t).decryptCryptoData(account);
                    }
                }
                return objectPageData;
            } catch (Exception e) {
                e.printStackTrace();
                throw new ChainCodeRunTimeException(e.getMessage());
            }
        } else {
            throw new ChainCodeRunTimeException(map.get("data"));
        }
    }

    /**
     * Reads data directly into clazz. A Transaction is decrypted with the account before return,
     * and any parse or decrypt error becomes a ChainCodeRunTimeException.
     */
    private <T> T parseQueryObject(Map<String, String> map, Class<T> clazz, Account account) {
        String code = map.get("code");
        if ("success".equals(code)) {
            try {
                T queryObject = objectMapper.readValue(map.get("data"), clazz);
                if (clazz == Transaction.class) {
                    //decrypt sensitive data
                    ((Transaction)queryObject).decryptCryptoData(account);
                }
                return queryObject;
            } catch (Exception e) {
                e.printStackTrace();
                throw new ChainCodeRunTimeException(e.getMessage());
            }
        } else {
            throw new ChainCodeRunTimeException(map.get("data"));
        }
    }

    /**
     * Classifies failures the same way as parseInvokeString. A JSON parse error on a successful
     * response becomes the checked ChaincodeExecutionException, not the runtime exception used by
     * the query parsers.
     */
    private <T> T parseInvokeObject(Map<String, String> map, Class<T> clazz) throws ChainCodeArgumentException, ChaincodeExecutionException {
        String code = map.get("code");
        if ("success".equals(code)) {
            String data = map.get("data");
            try {
                return objectMapper.readValue(data, clazz);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ChaincodeExecutionException(e.getMessage());
            }
        } else {
            if (map.get("data").indexOf("transaction returned with failure") >= 0) {
                throw new ChainCodeArgumentException(map.get("data"));
            } else {
                throw new ChaincodeExecutionException(map.get("data"));
            }
        }
    }
}
