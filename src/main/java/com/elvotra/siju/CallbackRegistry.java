/*
 * Fans each MailView callback out to every registered listener, with the same arguments and
 * nothing returned to combine. Delivery follows insertion order. Because the set is copy-on-write,
 * a listener may add or remove views during a callback without disturbing the loop. That loop
 * keeps walking the snapshot taken when it began, so a view removed mid-call still receives the
 * current callback. A listener that throws stops delivery to the listeners after it, since no loop
 * catches exceptions.
 */
package com.elvotra.siju;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A MailView that passes every callback on to the views added to it. MessagingController keeps
 * one and adds each registered view to it.
 */
public class CallbackRegistry implements MailView {
    /**
     * CopyOnWriteArraySet ignores duplicates, so a view added twice still gets each callback once;
     * iteration follows the order views were added.
     */
    private final Set<MailView> listeners = new CopyOnWriteArraySet<>();

    /**
     * The registry itself is never added, so a callback cannot come back to it.
     */
    public void addListener(MailView listener) {
        // Null is dropped here rather than stored, because every loop below calls each entry
        // without checking for null.
        if (listener != null && listener != this) listeners.add(listener);
    }

    public void removeListener(MailView listener) {
        // Removing null or a view that was never added does nothing.
        if (listener != null) listeners.remove(listener);
    }

    @Override
    public void onOpened(UserSettings settings) {
        // Each lifecycle callback hands the same UserSettings instance to every listener in turn.
        for (MailView listener : listeners) listener.onOpened(settings);
    }

    @Override
    public void onPaused(UserSettings settings) {
        for (MailView listener : listeners) listener.onPaused(settings);
    }

    @Override
    public void onResumed(UserSettings settings) {
        for (MailView listener : listeners) listener.onResumed(settings);
    }

    @Override
    public void onDestroyed(UserSettings settings) {
        for (MailView listener : listeners) listener.onDestroyed(settings);
    }

    @Override
    public void onClosed(UserSettings settings) {
        for (MailView listener : listeners) listener.onClosed(settings);
    }

    @Override
    public void logDebug(UserSettings settings, String message) {
        // The log variants only forward their arguments; any use of start and end ranges, details
        // or the exception is left to each listener.
        for (MailView listener : listeners) listener.logDebug(settings, message);
    }

    @Override
    public void logVerbose(UserSettings settings, String message) {
        for (MailView listener : listeners) listener.logVerbose(settings, message);
    }

    @Override
    public void logVerboseRange(UserSettings settings, String message, int start, int end) {
        for (MailView listener : listeners) listener.logVerboseRange(settings, message, start, end);
    }

    @Override
    public void logWarningRange(UserSettings settings, String message, int start, int end) {
        for (MailView listener : listeners) listener.logWarningRange(settings, message, start, end);
    }

    @Override
    public void logWarningDetail(UserSettings settings, String message, String detail) {
        for (MailView listener : listeners) listener.logWarningDetail(settings, message, detail);
    }

    @Override
    public void logWarning(UserSettings settings, String message) {
        for (MailView listener : listeners) listener.logWarning(settings, message);
    }

    @Override
    public void logRange(UserSettings settings, String message, int start, int end) {
        for (MailView listener : listeners) listener.logRange(settings, message, start, end);
    }

    @Override
    public void logInfo(UserSettings settings, String message, String detail) {
        for (MailView listener : listeners) listener.logInfo(settings, message, detail);
    }

    @Override
    public void logError(UserSettings settings, String message, String detail, Throwable exception) {
        for (MailView listener : listeners) listener.logError(settings, message, detail, exception);
    }

    @Override
    public void logFlag(UserSettings settings, String tag, boolean message) {
        for (MailView listener : listeners) listener.logFlag(settings, tag, message);
    }

    @Override
    public void showLoading() {
        for (MailView listener : listeners) listener.showLoading();
    }

    /**
     * The same list instance reaches every listener, so a listener that changes it changes what
     * the listeners after it receive.
     */
    @Override
    public void onRoomsLoaded(List<ChatRoom> chatRooms) {
        for (MailView listener : listeners) listener.onRoomsLoaded(chatRooms);
    }

    @Override
    public void onFavoritesLoaded(List<Contact> contacts) {
        for (MailView listener : listeners) listener.onFavoritesLoaded(contacts);
    }

    @Override
    public void onLastMessageLoaded(String updateType, Message2 conversation) {
        for (MailView listener : listeners) listener.onLastMessageLoaded(updateType, conversation);
    }

    @Override
    public void onSuccess() {
        // onSuccess and onFailure carry no arguments, so nothing here tells listeners which
        // operation finished.
        for (MailView listener : listeners) listener.onSuccess();
    }

    @Override
    public void onFailure() {
        for (MailView listener : listeners) listener.onFailure();
    }
}
