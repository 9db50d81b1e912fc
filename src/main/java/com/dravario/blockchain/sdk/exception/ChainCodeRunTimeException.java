/*
 * Unchecked exception holding only a message; methods may throw it without declaring it.
 */
package com.dravario.blockchain.sdk.exception;

/**
 * ChainCodeRunTimeException
 */
public class ChainCodeRunTimeException extends RuntimeException {
    public ChainCodeRunTimeException(String s) {
        super(s);
    }
}
