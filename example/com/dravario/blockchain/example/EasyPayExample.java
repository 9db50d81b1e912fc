/*
 * Loads Config through a Spring context built from this class and closes the context at once,
 * keeping only the Config object. It then connects an EasyPayClient to the configured network and
 * peer URL, creates two new accounts and issues 100 of a fresh currency to the payer. The payee
 * submits a 30 request that names the payer as affirmant, and the payer confirms it. Finally it
 * prints both balances and the payee's first page of transactions, and shuts the client down
 * whatever happens.
 */
package com.dravario.blockchain.example;

import com.dravario.blockchain.common.Constants;
import com.dravario.blockchain.common.datas.Balance;
import com.dravario.blockchain.common.datas.Transaction;
import com.dravario.blockchain.common.datas.TransactionRequest;
import com.dravario.blockchain.sdk.Account;
import com.dravario.blockchain.sdk.chaincode.EasyPayClient;
import com.dravario.blockchain.sdk.config.Config;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/**
 * A Spring program that loads Config from easypay.properties (or the file that the system
 * property easypay.properties names), then pays 30 USD from one new account to another.
 */
@Configuration
@Import(Config.class)
@PropertySource("${easypay.properties:classpath:easypay.properties}")
public class EasyPayExample {

    /** Resolves Config's placeholders strictly, so a missing property stops the context. */
    @Bean
    static PropertySourcesPlaceholderConfigurer placeholders() {
        return new PropertySourcesPlaceholderConfigurer();
    }

    public static void main(String[] args) throws Exception {
        Config config;
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(EasyPayExample.class)) {
            // Only this object outlives the context; its getters are read after the try block has
            // closed the context.
            config = context.getBean(Config.class);
        }
        EasyPayClient client = EasyPayClient.createNewInstance(config.getNetwork(), config.getServerUrl(),
                Constants.MspId.Org1, Constants.ChainCodeName.easypay_payment);
        try {
            Account payer = client.createAccount("payer-password");
            Account payee = client.createAccount("payee-password");
            // The millisecond suffix makes a currency no earlier run has used, so this run prints
            // 70 for the payer (100 issued − 30 moved) and 30 for the payee.
            String currency = "USD" + System.currentTimeMillis();
            client.issueToken(payer, currency, 100L);
            // The payee creates the request, while from and affirmant are both the payer, so the
            // payer's confirmation is what moves the money.
            String id = client.submitTransaction(payee, new TransactionRequest().setFrom(payer.getAccount())
                    .setTo(payee.getAccount()).setAffirmant(payer.getAccount()).setCurrency(currency)
                    .setRequestAmount(30L).setCryptoData("invoice 2026-001: 3 books").setDescription("books"));
            // Confirming with no amount moves the requested 30.
            client.confirmTransaction(payer, id);
            for (Account account : new Account[] {payer, payee}) {
                for (Balance balance : client.queryBalance(account)) {
                    System.out.println(account.getName() + " balance: " + balance.getAmount() + " " + balance.getCurrency());
                }
            }
            // The first page holds up to 10 records; the empty bookmark asks for the start. The
            // payee is a party, so its crypto data can be decrypted.
            for (Transaction transaction : client.queryTransactionList(payee, 10, "").getDocs()) {
                System.out.println("transaction " + transaction.getId() + " " + transaction.getStatus() + " "
                        + transaction.getAffirmAmount() + " " + transaction.getCurrency() + ", crypto data: " + transaction.getCryptoData());
            }
        } finally {
            // The finally block closes the channel even when an account, issue or transfer call
            // throws.
            client.shutdown();
        }
    }
}
