/*
 * Gives empty bodies for the MailView callbacks listed here: loading, lifecycle, logging at
 * several levels, and loaded messages, contacts and rooms. A subclass, often anonymous, overrides
 * only the callbacks it needs and inherits no-ops for the rest. Every body shown is empty, so no
 * call order is required and nothing is kept between calls.
 */
package com.elvotra.siju;

import java.util.List;

/**
 * Abstract even though each listed callback has a body, so it is used only through a subclass.
 */
public abstract class ComposeListenerAdapter implements MailView {
    @Override
    public void showLoading() {

    }

    @Override
    public void onOpened(UserSettings account) {

    }

    @Override
    public void logDebug(UserSettings account, String message) {

    }

    @Override
    public void logInfo(UserSettings account, String tag, String message) {

    }

    /**
     * The range variants take the total as a String and the progress and an id as ints, and the
     * adapter ignores all of them.
     */
    @Override
    public void logRange(UserSettings account, String total, int progress, int id) {

    }

    @Override
    public void logError(UserSettings account, String tag, String message, Throwable ex) {

    }

    @Override
    public void logFlag(UserSettings account, String tag, boolean enable) {

    }

    @Override
    public void onLastMessageLoaded(String id, Message2 message) {

    }

    @Override
    public void onFavoritesLoaded(List<Contact> contacts) {

    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onClosed(UserSettings account) {

    }

    @Override
    public void logWarning(UserSettings account, String message) {

    }

    @Override
    public void logWarningRange(UserSettings account, String total, int progress, int id) {

    }

    @Override
    public void logWarningDetail(UserSettings account, String tag, String message) {

    }

    @Override
    public void onRoomsLoaded(List<ChatRoom> rooms) {

    }

    @Override
    public void onFailure() {

    }

    @Override
    public void onPaused(UserSettings account) {

    }

    @Override
    public void logVerbose(UserSettings account, String message) {

    }

    @Override
    public void logVerboseRange(UserSettings account, String total, int progress, int id) {

    }

    @Override
    public void onResumed(UserSettings account) {

    }

    @Override
    public void onDestroyed(UserSettings account) {

    }
}
