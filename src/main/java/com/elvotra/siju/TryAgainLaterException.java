/*
 * Unchecked exception whose message always reads "please try again later".
 */
package com.elvotra.siju;

public class TryAgainLaterException extends RuntimeException {

    public TryAgainLaterException() {
        super("please try again later");
    }
}
