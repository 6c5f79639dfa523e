/*
 * Turns an original mail message and its body into quoted text, in one of two layouts chosen by
 * the prefix style. PREFIX writes a localized lead-in naming the sender, and the date when one can
 * be formatted, then the body wrapped and prefixed line by line. HEADER writes a separator and
 * From, date, To, Cc and Subject lines before the unchanged body. Any other style returns the body
 * as given. Address and subject reads from javax.mail can throw MessagingException, which
 * propagates.
 */
package com.elvotra.siju;

import android.content.res.Resources;

import com.elvotra.siju.nauta.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public class QuoteBuilder {

    /**
     * Formats the sent date in UTC with long date and time styles and Locale.ROOT, so the text
     * does not depend on device locale or time zone. Any exception, a missing date included,
     * yields an empty string, which later drops the date from the header.
     */
    static String formatSentDate(Resources resources, Message message){
        try {
            Date date = message.getSentDate();
            DateFormat df=DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.ROOT);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            final String dateString=df.format(date);
            return dateString;
        }catch (Exception ex){
            return "";
        }
    }

    public static String buildQuotedText(final Resources resources, final Message message, String messageBody, final UserSettings.PrefixStyle quotePrefixStyle, String quotePrefix) throws MessagingException {
        final int wrapLength =72;
        // A null body is treated as empty so the length and wrap calls below work.
        if(messageBody==null) messageBody="";
        StringBuilder quotedText = null;
        String date=QuoteBuilder.formatSentDate(resources,message);


        if(quotePrefixStyle== UserSettings.PrefixStyle.PREFIX){

            String leadIn;
            String sender = message.getFrom() != null ? ((InternetAddress) message.getFrom()[0]).toUnicodeString() : "";
            // An empty date selects the header format without a date placeholder.
            if(date.isEmpty()) {
                leadIn = String.format(resources.getString(R.string.message_compose_reply_header_fmt)

                        + "\r\n",
                sender);
            }else{
                leadIn = String.format(resources.getString(R.string.message_compose_reply_header_fmt_with_date)
                        + "\r\n",
                        date,sender);
            }

            // The wrap width leaves room for the prefix: with "> " each line is wrapped to 70
            // columns, so it is 72 once prefixed.
            String wrappedText=TextWrapper.wrap(messageBody, wrapLength - quotePrefix.length());
            // In multiline mode ^ matches at the start of every line, so replaceAll inserts the
            // prefix before each wrapped line.
            Pattern re = Pattern.compile("(?m)^");
            // Backslashes and dollar signs are escaped because replaceAll reads them as escapes
            // and group references in the replacement text; a prefix "$>" becomes "\$>".
            String quoteIndent = quotePrefix.replaceAll("(\\\\|\\$)", "\\\\$1");

            quotedText = new StringBuilder(messageBody.length() + 512)
                    .append(leadIn)
                    .append(re.matcher(wrappedText).replaceAll(quoteIndent));
            // Every carriage return is removed, so the lead-in's CRLF and any CRLF in the body end
            // up as bare LF.
            return quotedText.toString().replaceAll("\\\r", "");
        }else if(quotePrefixStyle== UserSettings.PrefixStyle.HEADER){
            quotedText = new StringBuilder(messageBody.length() + 512);
            quotedText.append("\r\n").append(resources.getString(R.string.message_compose_quote_header_separator)).append("\r\n");

            if (message.getFrom() != null && InternetAddress.toString(message.getFrom()).length() != 0) {
                // Each From address is rebuilt from its Unicode display text; one that cannot be
                // parsed throws AddressException, a MessagingException.
                InternetAddress[] from = new InternetAddress[message.getFrom().length];
                for (int i = 0; i < message.getFrom().length; i++) {
                    String displayName=((InternetAddress) message.getFrom()[i]).toUnicodeString();
                    displayName = displayName.replaceAll("\"", "\\\"");
                    from[i] = new InternetAddress(displayName);
                }
                quotedText.append(resources.getString(R.string.message_compose_quote_header_from)).append(" ")
                        .append(InternetAddress.toString(from)).append("\r\n");
            }

            // The date line appears only when formatting succeeded.
            if (!date.isEmpty()) {
                quotedText.append(resources.getString(R.string.message_compose_quote_header_send_date)).append(" ")
                        .append(date).append("\r\n");
            }

            if (message.getRecipients(Message.RecipientType.TO) != null && message.getRecipients(Message.RecipientType.TO).length!=0) {
                InternetAddress[] to = new InternetAddress[message.getRecipients(Message.RecipientType.TO).length];
                for (int i = 0; i < message.getRecipients(Message.RecipientType.TO).length; i++) {
                    String displayName=((InternetAddress) message.getRecipients(Message.RecipientType.TO)[i]).toUnicodeString();
                    displayName = displayName.replaceAll("\"", "\\\"");
                    to[i] = new InternetAddress(displayName);
                }
                quotedText.append(resources.getString(R.string.message_compose_quote_header_to)).append(" ")
                        .append(InternetAddress.toString(to)).append("\r\n");
            }

            if (message.getRecipients(Message.RecipientType.CC) != null&& message.getRecipients(Message.RecipientType.CC).length!=0) {
                InternetAddress[] cc = new InternetAddress[message.getRecipients(Message.RecipientType.CC).length];
                for (int i = 0; i < message.getRecipients(Message.RecipientType.CC).length; i++) {
                    String displayName=((InternetAddress) message.getRecipients(Message.RecipientType.CC)[i]).toUnicodeString();
                    displayName = displayName.replaceAll("\"", "\\\"");
                    cc[i] = new InternetAddress(displayName);
                }
                quotedText.append(resources.getString(R.string.message_compose_quote_header_cc)).append(" ")
                        .append(InternetAddress.toString(cc)).append("\r\n");
            }
            if (message.getSubject() != null) {
                quotedText.append(resources.getString(R.string.message_compose_quote_header_subject))
                        .append(" ").append(message.getSubject()).append("\r\n");
            }
            // A blank line separates the header block from the body, which is appended as is, with
            // no wrapping or prefixes.
            quotedText.append("\r\n").append(messageBody);
            return quotedText.toString();
        }
        return messageBody;
    }
}
