package com.elvotra.siju;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * App-wide constants: the intent extra keys shared by the broadcasts and screens, the sender
 * filter of incoming service mails, and the text that describes a chat message state.
 */
public class AboutTheme {

    /**
     * The one filter instance; senders added to it are accepted by SenderFilter.isAcceptedSender.
     */
    public static final SenderFilter senderFilter = new SenderFilter();

    /**
     * Intent extra keys. MESSAGE and MESSAGE_UPDATE carry the Message2 of the update_message and
     * new_message broadcasts, so both have the same value.
     */
    public static class ExtraKeys {
        public static final String MESSAGE = "MESSAGE";
        public static final String MESSAGE_UPDATE = MESSAGE;
        public static final String CONNECTION_STATUS = "CONNECTION_STATUS";
        public static final String SAVE_MODE = "SAVE_MODE";
        public static final String EXTRA_CHAT_MODE = "EXTRA_CHAT_MODE";
        public static final String ALLOW_SEARCH = "ALLOW_SEARCH";
        public static final String ALLOW_NEW_CONTACT = "ALLOW_NEW_CONTACT";
        public static final String ALLOW_EDIT = "ALLOW_EDIT";
        public static final String EDIT_EXISTING_CONTACT = "EDIT_EXISTING_CONTACT";
        public static final String ALLOW_CREATE_GROUP = "ALLOW_CREATE_GROUP";
    }

    /**
     * Senders whose mails are taken as service mails (posts results, assistant messages): the
     * app's relay and bot domains and every sender added through addSender.
     */
    public static class SenderFilter {
        /** Longest chat text shown as a preview. */
        public static final int PREVIEW_LENGTH = 100;
        /** Longest preview for the assistant account. */
        public static final int ASSISTANT_PREVIEW_LENGTH = 500;
        /** Name shown on the About page. */
        public static final String ABOUT = "SIJU";

        private static final Set<String> senders = Collections.synchronizedSet(new HashSet<String>());

        public static boolean isAcceptedSender(String address) {
            if (address == null) return false;
            String sender = address.trim().toLowerCase(Locale.ROOT);
            return sender.endsWith("@relay.example") || sender.endsWith("@bot.example") || senders.contains(sender);
        }

        /**
         * Takes a sender as written in a From header ("Name" &lt;address&gt; or a bare address).
         */
        public void addSender(String sender) {
            if (sender == null) return;
            int start = sender.lastIndexOf('<');
            int end = sender.lastIndexOf('>');
            String address = (start >= 0 && end > start) ? sender.substring(start + 1, end) : sender;
            if (!address.trim().isEmpty()) senders.add(address.trim().toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Message states: 0 error, 1 sent, 2 pending, 3 received, 4 delivered, 5 seen.
     */
    public static String statusDescription(boolean isMe, int state) {
        if (!isMe) return "Recibido";
        switch (state) {
            case 0:
                return "No enviado";
            case 1:
                return "Enviado";
            case 2:
                return "Pendiente";
            case 4:
                return "Entregado";
            case 5:
                return "Visto";
            default:
                return "Recibido";
        }
    }
}
