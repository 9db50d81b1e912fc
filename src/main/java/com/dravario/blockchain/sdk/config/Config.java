/*
 * Supplies connection and identity settings for a blockchain SDK as a Spring configuration bean.
 * Six values come from property keys at startup; the channel, chaincode, orderer, peer and
 * identity names are fixed strings. Callers read everything through getters, and nothing is
 * written after injection.
 */
package com.dravario.blockchain.sdk.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class Config {

    /**
     * None of these placeholders has a default, so each key must be defined in the property
     * sources.
     */
    @Value("${network}")
    private String network;
    @Value("${server.url}")
    private String serverUrl;
    @Value("${couchdb.server}")
    private String couchdbServer;
    /**
     * Spring converts the property text to Integer, so a non-numeric value fails at injection.
     */
    @Value("${couchdb.port}")
    private Integer couchdbPort;
    @Value("${couchdb.user}")
    private String couchdbUser;
    @Value("${couchdb.password}")
    private String couchdbPassword;

    public String getNetwork() {
        return network;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public String getMspid() {
        return "Org1EasypayxCom";
    }

    public String getAffiliation() {
        return "com.dravario.org1";
    }

    public String getChannel() {
        return "easypay";
    }

    public String getChaincodeName() {
        return "easypay_payment";
    }

    public String getChaincodeVersion() {
        return "1.0";
    }

    /**
     * No unit is given here; callers decide how to read 20.
     */
    public Long getEventTimeout() {
        return 20L;
    }

    /**
     * Three host names packed into one string; callers must split on commas.
     */
    public String getOrdererName() {
        return "orderer01.ledger.example,orderer02.ledger.example,orderer03.ledger.example";
    }

    public String getInvokePeerName() {
        return "peer01.org1.ledger.example";
    }

    /**
     * Same host as the invoke peer.
     */
    public String getServerName() {
        return "peer01.org1.ledger.example";
    }

    public String getCreatorId() {
        return "gateway_creator";
    }

    public String getCouchdbServer() {
        return couchdbServer;
    }

    public Integer getCouchdbPort() {
        return couchdbPort;
    }

    public String getCouchdbUser() {
        return couchdbUser;
    }

    public String getCouchdbPassword() {
        return couchdbPassword;
    }
}
