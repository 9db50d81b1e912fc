/*
 * Checked exception holding only a message, so callers must catch or declare it.
 */
package com.dravario.blockchain.sdk.exception;

/**
 * ChainCodeArgumentException
 */
public class ChainCodeArgumentException extends Exception {
    public ChainCodeArgumentException(String s) {
        super(s);
    }
}
