/*
 * Describes one asset record as a JSON-mapped bean: amount and currency, an owner, a status, the
 * IDs and times of the transactions that created and spent it, and a version. Jackson maps each
 * field to a snake_case name, e.g. createdTxId to created_tx_id. When reading JSON, it skips any
 * property that has no matching field instead of failing. Every setter returns the same object so
 * that calls can be chained.
 */
package com.dravario.blockchain.common.datas;

import com.dravario.blockchain.common.Constants;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Asset {
    private String id;
    /**
     * amount, createdTime and spendTime are boxed Longs, so an absent value stays null rather than
     * 0. Code that unboxes them must check for null first.
     */
    private Long amount;
    private String currency;
    /**
     * Serialized by Jackson as the constant's name, e.g. ON or DESTROY.
     */
    private Constants.AssetStatus status;
    private String createdTxId;
    private String spendTxId;
    private String owner;
    private Long createdTime;
    private Long spendTime;
    private String version;

    public String getId() {
        return id;
    }

    public Asset setId(String id) {
        this.id = id;
        return this;
    }

    public Long getAmount() {
        return amount;
    }

    public Asset setAmount(Long amount) {
        this.amount = amount;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public Asset setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public Constants.AssetStatus getStatus() {
        return status;
    }

    public Asset setStatus(Constants.AssetStatus status) {
        this.status = status;
        return this;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public Asset setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
        return this;
    }

    public Long getSpendTime() {
        return spendTime;
    }

    public Asset setSpendTime(Long spendTime) {
        this.spendTime = spendTime;
        return this;
    }

    public String getOwner() {
        return owner;
    }

    public Asset setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public String getCreatedTxId() {
        return createdTxId;
    }

    public Asset setCreatedTxId(String createdTxId) {
        this.createdTxId = createdTxId;
        return this;
    }

    public String getSpendTxId() {
        return spendTxId;
    }

    public Asset setSpendTxId(String spendTxId) {
        this.spendTxId = spendTxId;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public Asset setVersion(String version) {
        this.version = version;
        return this;
    }
}
