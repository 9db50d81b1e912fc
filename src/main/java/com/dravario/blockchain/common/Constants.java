/*
 * Groups the fixed values that the blockchain code shares into nested enums: transaction and asset
 * states, transaction kinds, the names of callable functions, numbered error codes with messages,
 * key prefixes and data types for stored records, and single-entry enums for a membership ID, a
 * chaincode name and a version. Most enums carry a string that a getter returns. ARGUMENT_ERROR
 * carries a code and a message. TransactionType carries nothing, so only its constant names are
 * used. No enum has a setter, so every value stays as it is declared.
 */
package com.dravario.blockchain.common;

public class Constants {

    /**
     * Lifecycle states. Each constant's string equals its own name, so getStatus() and name() give
     * the same text, e.g. "PENDING".
     */
    public enum Status{
        INIT("INIT"),
        PENDING("PENDING"),
        SUCCESS("SUCCESS"),
        FAILED("FAILED");
        private final String status;
        Status(String s) {
            this.status = s;
        }
        public String getStatus(){
            return this.status;
        }
    }

    public enum TransactionType{
        BUY,
        SELL
    }

    /**
     * Operation names. As with Status, getFuncName() returns the constant's own name, e.g.
     * SUBMIT_TRANSACTION gives "SUBMIT_TRANSACTION".
     */
    public enum Function{
        QUERY_BALANCE("QUERY_BALANCE"),
        QUERY_TRANSACTIONS("QUERY_TRANSACTIONS"),
        QUERY_UNCONFIRMED_TRANSACTIONS("QUERY_UNCONFIRMED_TRANSACTIONS"),
        QUERY_OBJECT("QUERY_OBJECT"),
        QUERY_LIST("QUERY_LIST"),
        SUBMIT_TRANSACTION("SUBMIT_TRANSACTION"),
        CONFIRM_TRANSACTION("CONFIRM_TRANSACTION"),
        REJECT_TRANSACTION("REJECT_TRANSACTION"),
        ISSUE_TOKEN("ISSUE_TOKEN");

        private String funcName;

        Function(String s) {
            this.funcName = s;
        }

        public String getFuncName(){
            return this.funcName;
        }
    }

    /**
     * Error catalogue. Codes 100001 to 100021 cover argument, state and certificate-attribute
     * checks and run in declaration order. The 2000xx codes, kept in a separate range, cover
     * putting a transaction on the chain.
     */
    public enum ARGUMENT_ERROR{
        TX_NULL_ERROR(100001,"Transaction null error"),
        TX_NOT_EXIST_ERROR(100002,"Transaction not exist error"),
        TX_REJECT_AUTH_ERROR(100003,"Transaction reject auth error"),
        TX_AFFIRM_AUTH_ERROR(100004,"Transaction affirm auth error"),
        TX_STATUS_ERROR(100005,"Transaction status error"),
        TX_CREATOR_ERROR(100006,"Transaction creator error"),
        TX_CURRENCY_ERROR(100007,"Transaction currency error"),
        TX_AMOUNT_ERROR(100008,"Transaction amount error"),
        TX_FROM_ERROR(100009,"Transaction from error"),
        TX_TO_ERROR(100010,"Transaction to error"),
        TX_FROM_AND_TO_EQUAL_ERROR(100011,"Transaction from and to equal error"),
        CA_CERT_ATTRS_NULL_ERROR(100012,"ca cert attrs null error"),
        CA_CERT_MSPID_NULL_ERROR(100013,"ca cert attr MspID null error"),
        CA_CERT_ACCOUNT_NULL_ERROR(100014,"ca cert attr hf.EnrollmentID error"),
        ISSUE_TOKEN_EXIST_ERROR(100015,"token issued by another account"),
        ASSET_NOT_ENOUGH_ERROR(100016,"asset not enough error"),
        ASSET_NULL_ERROR(100017,"asset null error"),
        FUNC_NOT_SUPPORT_ERROR(100018,"function is not supported error"),
        TYPE_NOT_SUPPORT_ERROR(100019,"type is not supported error"),
        OBJECT_NOT_EXIST_ERROR(100020,"object not exist error"),
        SET_AFFIRM_AMOUNT_ERROR(100021,"set affirm amount error"),

        TX_PUT_TO_BLOCKCHAIN_EVENT_INVALID_EXCEPTION(200001,"Transaction put to block chain event invalid exception"),
        TX_PUT_TO_BLOCKCHAIN_EVENT_NULL_EXCEPTION(200002,"Transaction put to block chain event null exception");

        private int code;
        private String message;

        ARGUMENT_ERROR(int code, String message){
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return this.code;
        }

        public String getMessage(){
            return this.message;
        }

        /**
         * Renders the pair as a JSON object. For example, TX_NULL_ERROR gives
         * {"code":100001,"message":"Transaction null error"}, with the code written unquoted as a
         * number and the message in quotes.
         */
        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("{").append("\"").append("code").append("\"").append(":").append(this.code).append(",")
                    .append("\"").append("message").append("\"").append(":").append("\"").append(this.message).append("\"").append("}");
            return stringBuilder.toString();
        }
    }
    /**
     * Asset states whose strings equal the constant names. Jackson writes Asset.status by constant
     * name by default, so renaming a constant changes the JSON that is produced and accepted.
     */
    public enum AssetStatus{
        ON("ON"),
        FORZEN("FORZEN"),
        DESTROY("DESTROY");
        private final String assetStatus;
        AssetStatus(String s) {
            this.assetStatus = s;
        }
        public String getAssetStatus(){
            return this.assetStatus;
        }
    }

    /**
     * Prefixes for the two kinds of stored record, matching DataType by name: TRANSACTION gives
     * "TX_" and ASSET gives "ASSET_".
     */
    public enum StateDataPrefix{
        TRANSACTION("TX_"),
        ASSET("ASSET_");

        private final String stateDataPrefix;
        StateDataPrefix(String s) {
            this.stateDataPrefix = s;
        }
        public String getStateDataPrefix(){
            return this.stateDataPrefix;
        }
    }

    public enum DataType{
        TRANSACTION("TRANSACTION"),
        ASSET("ASSET");
        private String dataType;
        DataType(String s) {
            this.dataType = s;
        }
        public String getDataType(){
            return this.dataType;
        }
    }

    /**
     * Single-value enums for a membership ID, a chaincode name and a version. Each getter returns
     * the string given to its one constant, e.g. V1.getVersion() returns "1.0".
     */
    public enum MspId{
        Org1("Org1EasypayxCom");
        private String mspId;
        MspId(String s){
            this.mspId = s;
        }
        public String getMspId(){
            return this.mspId;
        }
    }

    public enum ChainCodeName{
        easypay_payment("easypay_payment");
        private String chainCodeName;
        ChainCodeName(String s){
            this.chainCodeName = s;
        }
        public String getChainCodeName(){
            return this.chainCodeName;
        }
    }

    public enum Version {
        V1("1.0");
        private final String version;
        Version(String s) {
            this.version = s;
        }
        public String getVersion(){
            return this.version;
        }
    }

}
