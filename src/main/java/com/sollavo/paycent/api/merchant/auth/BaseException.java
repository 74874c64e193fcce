package com.sollavo.paycent.api.merchant.auth;

/**
 * The library's own checked exception.
 */
public class BaseException extends Exception {

    /**
     * @param message what went wrong
     */
    public BaseException(String message) {
        super(message);
    }

    /**
     * @param message what went wrong
     * @param cause   the exception behind it
     */
    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
