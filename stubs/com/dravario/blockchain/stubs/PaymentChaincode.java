/*
 * Stand-in for the easypay_payment chaincode, run by NetworkStub: the ledger rules that EasyPayClient
 * calls, written from its calls and the project's common package. It reads the peer's state and
 * records its writes; the orderer stand-in applies them when the transaction is committed.
 */
package com.dravario.blockchain.stubs;

import com.dravario.blockchain.common.Constants;
import com.dravario.blockchain.common.Constants.ARGUMENT_ERROR;
import com.dravario.blockchain.common.datas.Asset;
import com.dravario.blockchain.common.datas.Balance;
import com.dravario.blockchain.common.datas.PageData;
import com.dravario.blockchain.common.datas.Transaction;
import com.dravario.blockchain.common.datas.TransactionRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.Predicate;

public class PaymentChaincode {
    private static final String TX = Constants.StateDataPrefix.TRANSACTION.getStateDataPrefix();
    private static final String ASSET = Constants.StateDataPrefix.ASSET.getStateDataPrefix();

    private final ObjectMapper mapper = new ObjectMapper();
    private final NavigableMap<String, String> state;
    final Map<String, String> writes = new TreeMap<>();
    private final String caller;
    private final String txId;
    private final long now = System.currentTimeMillis();

    /** A refusal; its message is the ARGUMENT_ERROR's JSON. */
    static class ChaincodeError extends Exception {
        ChaincodeError(ARGUMENT_ERROR error) {
            super(error.toString());
        }
    }

    PaymentChaincode(NavigableMap<String, String> state, String caller, String txId) {
        this.state = state;
        this.caller = caller;
        this.txId = txId;
    }

    String invoke(String fcn, List<String> args) throws Exception {
        Constants.Function function;
        try {
            function = Constants.Function.valueOf(fcn);
        } catch (IllegalArgumentException e) {
            throw new ChaincodeError(ARGUMENT_ERROR.FUNC_NOT_SUPPORT_ERROR);
        }
        switch (function) {
            case ISSUE_TOKEN:
                return issueToken(args.get(0), amount(args.get(1), ARGUMENT_ERROR.TX_AMOUNT_ERROR));
            case SUBMIT_TRANSACTION:
                return submit(mapper.readValue(args.get(0), TransactionRequest.class));
            case CONFIRM_TRANSACTION:
                return confirm(args.get(0), args.size() > 1 ? args.get(1) : null);
            case REJECT_TRANSACTION:
                Transaction rejected = pending(args.get(0), ARGUMENT_ERROR.TX_REJECT_AUTH_ERROR);
                return put(TX, rejected.getId(), rejected.setStatus(Constants.Status.FAILED).setCompletedTime(now));
            case QUERY_BALANCE:
                Map<String, Long> sums = new TreeMap<>();
                for (Asset asset : ownAssets(caller, null)) {
                    sums.merge(asset.getCurrency(), asset.getAmount(), Long::sum);
                }
                List<Balance> balances = new ArrayList<>();
                sums.forEach((currency, amount) -> balances.add(new Balance().setCurrency(currency).setAmount(amount)));
                return mapper.writeValueAsString(balances);
            case QUERY_TRANSACTIONS:
                return page(TX, args.get(0), args.get(1), json -> caller.equals(json.path("creator").asText())
                        || caller.equals(json.path("from").asText()) || caller.equals(json.path("to").asText())
                        || caller.equals(json.path("affirmant").asText()));
            case QUERY_UNCONFIRMED_TRANSACTIONS:
                return page(TX, args.get(0), args.get(1), json -> caller.equals(json.path("affirmant").asText())
                        && Constants.Status.PENDING.name().equals(json.path("status").asText()));
            case QUERY_OBJECT:
                String value = get(prefix(args.get(1).equals(Transaction.class.getName()) ? Constants.DataType.TRANSACTION.name()
                        : args.get(1).equals(Asset.class.getName()) ? Constants.DataType.ASSET.name() : "") + args.get(0));
                if (value == null) {
                    throw new ChaincodeError(ARGUMENT_ERROR.OBJECT_NOT_EXIST_ERROR);
                }
                return value;
            default:
                // Only exact matches on top-level fields are supported. A CouchDB selector that
                // uses operators such as $gt is compared here as a literal value, so it will not
                // match the way it would in CouchDB.
                JsonNode selector = mapper.readTree(args.get(0)).path("selector");
                return page(prefix(args.get(1)), args.get(2), args.get(3), json -> {
                    for (Iterator<Map.Entry<String, JsonNode>> it = selector.fields(); it.hasNext(); ) {
                        Map.Entry<String, JsonNode> field = it.next();
                        if (!field.getValue().equals(json.get(field.getKey()))) {
                            return false;
                        }
                    }
                    return true;
                });
        }
    }

    private String issueToken(String currency, long amount) throws Exception {
        if (currency == null || currency.isEmpty()) {
            throw new ChaincodeError(ARGUMENT_ERROR.TX_CURRENCY_ERROR);
        }
        for (String json : state.subMap(ASSET, ASSET + Character.MAX_VALUE).values()) {
            Asset asset = mapper.readValue(json, Asset.class);
            // An issued asset is the one whose id is the id of the call that made it.
            if (currency.equals(asset.getCurrency()) && asset.getId().equals(asset.getCreatedTxId())
                    && !caller.equals(asset.getOwner())) {
                throw new ChaincodeError(ARGUMENT_ERROR.ISSUE_TOKEN_EXIST_ERROR);
            }
        }
        return newAsset(txId, caller, currency, amount);
    }

    private String submit(TransactionRequest request) throws Exception {
        if (request.getFrom() == null || request.getFrom().isEmpty()) {
            throw new ChaincodeError(ARGUMENT_ERROR.TX_FROM_ERROR);
        }
        if (request.getTo() == null || request.getTo().isEmpty()) {
            throw new ChaincodeError(ARGUMENT_ERROR.TX_TO_ERROR);
        }
        if (request.getFrom().equals(request.getTo())) {
            throw new ChaincodeError(ARGUMENT_ERROR.TX_FROM_AND_TO_EQUAL_ERROR);
        }
        if (request.getCurrency() == null || request.getCurrency().isEmpty()) {
            throw new ChaincodeError(ARGUMENT_ERROR.TX_CURRENCY_ERROR);
        }
        if (request.getRequestAmount() == null || request.getRequestAmount() <= 0) {
            throw new ChaincodeError(ARGUMENT_ERROR.TX_AMOUNT_ERROR);
        }
        return put(TX, txId, new Transaction().setId(txId).setCreator(caller).setAffirmant(request.getAffirmant())
                .setFrom(request.getFrom()).setTo(request.getTo()).setCurrency(request.getCurrency())
                .setRequestAmount(request.getRequestAmount()).setDescription(request.getDescription())
                .setCryptoDataEncryptedByCreator(request.getCryptoDataEncryptedByCreator())
                .setCryptoDataEncryptedByAffirmant(request.getCryptoDataEncryptedByAffirmant())
                .setStatus(Constants.Status.PENDING).setCreatedTime(now).setVersion(Constants.Version.V1.getVersion()));
    }

    private String confirm(String id, String affirmAmount) throws Exception {
        Transaction transaction = pending(id, ARGUMENT_ERROR.TX_AFFIRM_AUTH_ERROR);
        long amount = transaction.getRequestAmount();
        if (affirmAmount != null) {
            amount = amount(affirmAmount, ARGUMENT_ERROR.SET_AFFIRM_AMOUNT_ERROR);
            if (amount > transaction.getRequestAmount()) {
                throw new ChaincodeError(ARGUMENT_ERROR.SET_AFFIRM_AMOUNT_ERROR);
            }
        }
        long spent = 0;
        for (Asset asset : ownAssets(transaction.getFrom(), transaction.getCurrency())) {
            if (spent >= amount) {
                break;
            }
            spent += asset.getAmount();
            put(ASSET, asset.getId(), asset.setStatus(Constants.AssetStatus.DESTROY).setSpendTxId(txId).setSpendTime(now));
        }
        if (spent < amount) {
            throw new ChaincodeError(ARGUMENT_ERROR.ASSET_NOT_ENOUGH_ERROR);
        }
        newAsset(txId + "_0", transaction.getTo(), transaction.getCurrency(), amount);
        if (spent > amount) {
            newAsset(txId + "_1", transaction.getFrom(), transaction.getCurrency(), spent - amount);
        }
        return put(TX, id, transaction.setAffirmAmount(amount).setStatus(Constants.Status.SUCCESS).setCompletedTime(now));
    }

    /** The transaction, when the caller is its affirmant and it still waits for an answer. */
    private Transaction pending(String id, ARGUMENT_ERROR authError) throws Exception {
        String json = get(TX + id);
        if (json == null) {
            throw new ChaincodeError(ARGUMENT_ERROR.TX_NOT_EXIST_ERROR);
        }
        Transaction transaction = mapper.readValue(json, Transaction.class);
        if (!caller.equals(transaction.getAffirmant())) {
            throw new ChaincodeError(authError);
        }
        if (transaction.getStatus() != Constants.Status.PENDING) {
            throw new ChaincodeError(ARGUMENT_ERROR.TX_STATUS_ERROR);
        }
        return transaction;
    }

    private List<Asset> ownAssets(String owner, String currency) throws Exception {
        List<Asset> assets = new ArrayList<>();
        for (String json : state.subMap(ASSET, ASSET + Character.MAX_VALUE).values()) {
            Asset asset = mapper.readValue(json, Asset.class);
            if (owner.equals(asset.getOwner()) && asset.getStatus() == Constants.AssetStatus.ON
                    && (currency == null || currency.equals(asset.getCurrency()))) {
                assets.add(asset);
            }
        }
        return assets;
    }

    private String newAsset(String id, String owner, String currency, long amount) throws Exception {
        return put(ASSET, id, new Asset().setId(id).setOwner(owner).setCurrency(currency).setAmount(amount)
                .setStatus(Constants.AssetStatus.ON).setCreatedTxId(txId).setCreatedTime(now)
                .setVersion(Constants.Version.V1.getVersion()));
    }

    /** The records under the prefix that pass the filter, from the bookmark's key on. */
    private String page(String prefix, String pageSize, String bookmark, Predicate<JsonNode> filter) throws Exception {
        int size = Integer.parseInt(pageSize);
        List<JsonNode> docs = new ArrayList<>();
        String next = "nil";
        String from = bookmark == null || bookmark.isEmpty() ? prefix : bookmark;
        if (!"nil".equals(bookmark)) {
            for (Map.Entry<String, String> entry : state.subMap(from, true, prefix + Character.MAX_VALUE, false).entrySet()) {
                JsonNode json = mapper.readTree(entry.getValue());
                if (filter.test(json)) {
                    if (docs.size() == size) {
                        next = entry.getKey();
                        break;
                    }
                    docs.add(json);
                }
            }
        }
        return mapper.writeValueAsString(new PageData<JsonNode>().setDocs(docs).setBookmark(next));
    }

    private String prefix(String dataType) throws ChaincodeError {
        try {
            return Constants.StateDataPrefix.valueOf(Constants.DataType.valueOf(dataType).name()).getStateDataPrefix();
        } catch (IllegalArgumentException e) {
            throw new ChaincodeError(ARGUMENT_ERROR.TYPE_NOT_SUPPORT_ERROR);
        }
    }

    private static long amount(String text, ARGUMENT_ERROR error) throws ChaincodeError {
        try {
            long amount = Long.parseLong(text);
            if (amount > 0) {
                return amount;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new ChaincodeError(error);
    }

    private String get(String key) {
        // Reads here see this transaction's own earlier writes, unlike Fabric's chaincode shim,
        // where GetState returns only committed state.
        return writes.containsKey(key) ? writes.get(key) : state.get(key);
    }

    private String put(String prefix, String id, Object value) throws Exception {
        writes.put(prefix + id, mapper.writeValueAsString(value));
        return id;
    }
}
