/*
 * Works out who a reply goes to from a message's headers. A plain reply uses Reply-To when
 * present, otherwise the sender, otherwise From. Reply-all starts from that result, adds the other
 * From and To addresses to To and the Cc addresses to Cc, and skips repeats and the account's own
 * addresses. A header that fails to read is printed and treated as having no addresses.
 */
package com.elvotra.siju;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

public class ReplyRecipientResolver {


  public RecipientLists getReplyRecipients(Message message, UserSettings account) {
      InternetAddress[] replyTo = new InternetAddress[0];
      try{
          replyTo = (InternetAddress[])message.getReplyTo();
      }catch (MessagingException x){
          x.printStackTrace();
      }

      InternetAddress[] sender = MessageAddresses.getSender(message);

      InternetAddress[] from = new InternetAddress[0];
      try{
          from = (InternetAddress[])message.getFrom();
      }catch (MessagingException x){
          x.printStackTrace();
      }
      // From is the fallback; Reply-To wins over the sender, and the sender wins over From.
      InternetAddress[] to=from;
      if (replyTo.length > 0) {
          to = replyTo;
      } else if (sender.length > 0) {
          to = sender;
      }

      return new RecipientLists(to);
  }

  /**
   * The set holds every address already placed, so each address appears once across To and Cc;
   * InternetAddress equality compares the address part ignoring case. The reply targets themselves
   * are kept even if they are the account's own. Example: Reply-To r, From f, To me and a, and Cc
   * r and c, with me the account's own, give To r, f, a and Cc c.
   */
  public RecipientLists getReplyAllRecipients(Message message, UserSettings account) {
    RecipientLists replyTo = getReplyRecipients(message, account);

    List<InternetAddress> toRecipients = Arrays.asList(replyTo.to);

    Set<InternetAddress> addresses = new HashSet<>(toRecipients);

    List<InternetAddress> to = new ArrayList<>(toRecipients);
    List<InternetAddress> cc = new ArrayList<>();

      InternetAddress[] recipients;

      try{
          recipients = (InternetAddress[])message.getFrom();
          if(recipients!=null){
              for (InternetAddress recipient : recipients) {
                  if (!addresses.contains(recipient) && !account.isOwnAddress(recipient)) {
                      to.add(recipient);
                      addresses.add(recipient);
                  }
              }

          }
      }catch (MessagingException x){
          x.printStackTrace();
      }


      try{
          recipients=(InternetAddress[])message.getRecipients(Message.RecipientType.TO);
          if(recipients!=null){
              for (InternetAddress recipient : recipients) {
                  if (!addresses.contains(recipient) && !account.isOwnAddress(recipient)) {
                      to.add(recipient);
                      addresses.add(recipient);
                  }
              }

          }
      }catch (MessagingException x){
          x.printStackTrace();
      }

      try{
          recipients=(InternetAddress[])message.getRecipients(Message.RecipientType.CC);
          if(recipients!=null){
              for (InternetAddress recipient : recipients) {
                  if (!addresses.contains(recipient) && !account.isOwnAddress(recipient)) {
                      cc.add(recipient);
                      addresses.add(recipient);
                  }
              }

          }
      }catch (MessagingException x){
          x.printStackTrace();
      }



    return new RecipientLists(to, cc);
  }


  public static class RecipientLists {
    public final InternetAddress[] to;
    public final InternetAddress[] cc;


    public RecipientLists(List<InternetAddress> to, List<InternetAddress> cc) {
      this.to = to.toArray(new InternetAddress[to.size()]);
      this.cc = cc.toArray(new InternetAddress[cc.size()]);
    }


    /**
     * Keeps the given array as it is and sets Cc to an empty array rather than null.
     */
    public RecipientLists(InternetAddress[] to) {
      this.to = to;
      this.cc = new InternetAddress[0];
    }
  }
}
