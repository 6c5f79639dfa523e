package com.elvotra.siju;

/**
 * Receives the clicks on the show and delete buttons of the compose screen's quote bar.
 */
public interface QuoteListener {
    void onShowQuote();

    void onDeleteQuote();
}
