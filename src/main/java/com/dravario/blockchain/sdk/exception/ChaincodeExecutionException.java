/*
 * Checked exception built from a message alone, with no constructor taking a cause.
 */
package com.dravario.blockchain.sdk.exception;

/**
 * transaction execution exception
 */
public class ChaincodeExecutionException extends Exception {
    public ChaincodeExecutionException(String s) {
        super(s);
    }
}
