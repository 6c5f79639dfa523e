/*
 * Declares the callbacks a mail screen implements: lifecycle notices that each receive the user
 * settings, logging calls at debug, verbose, warning, info and error levels (some with a start and
 * end range or a detail string), a loading indicator, delivery of loaded chat rooms, favorite
 * contacts and a latest message, and plain success and failure signals.
 */
package com.elvotra.siju;

import java.util.List;

public interface MailView {
    public void onOpened(UserSettings settings);
    public void onPaused(UserSettings settings);
    public void onResumed(UserSettings settings);
    public void onDestroyed(UserSettings settings);
    public void onClosed(UserSettings settings);
    public void logDebug(UserSettings settings, String message);
    public void logVerbose(UserSettings settings, String message);
    /**
     * The interface passes start and end through unchanged and sets no rule on their order or
     * range.
     */
    public void logVerboseRange(UserSettings settings, String message, int start, int end);
    public void logWarningRange(UserSettings settings, String message, int start, int end);
    public void logWarningDetail  (UserSettings settings, String message, String detail);
    public void logWarning(UserSettings settings, String message);
    public void logRange(UserSettings settings, String message, int start, int end);
    public void logInfo(UserSettings settings, String message, String detail);
    public void logError(UserSettings settings, String message, String detail, Throwable exception);
    public void logFlag(UserSettings settings, String tag, boolean message);
    public void showLoading();
    public void onRoomsLoaded(List<ChatRoom> chatRooms);
    public void onFavoritesLoaded(List<Contact> contacts);
    public void onLastMessageLoaded(String updateType, Message2 conversation);
    public void onSuccess();
    public void onFailure();
}
