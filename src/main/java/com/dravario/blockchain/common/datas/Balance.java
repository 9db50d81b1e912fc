/*
 * Holds a currency and an amount as a chainable bean that Jackson maps in snake_case. Unlike
 * Asset, it does not ignore unknown properties, so a default ObjectMapper rejects extra JSON
 * fields.
 */
package com.dravario.blockchain.common.datas;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy.class)
public class Balance {

    private String currency;
    private Long amount;

    public String getCurrency() {
        return currency;
    }

    public Balance setCurrency(String currency) {
        this.currency = currency;
        return this;
    }

    public Long getAmount() {
        return amount;
    }

    public Balance setAmount(Long amount) {
        this.amount = amount;
        return this;
    }
}
