/*
 * Stores a chat room as a Sugar ORM record in the Room table, keeping member addresses as
 * comma-joined strings in two columns: emails for all members and emails_confirmed for the
 * confirmed ones. The list setters sort a list and join it into such a string, and the list
 * getters split it back, dropping any entry that validateEmail rejects. getUsers turns the member
 * string into Contact objects through FriendStore and adds the local user taken from UserSettings.
 * Flags for abandoned and deleted state are kept alongside the name, picture path, unique code and
 * admin.
 */
package com.elvotra.siju;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@com.orm.dsl.Table(name="Room")
public class ChatRoom extends com.orm.SugarRecord{

    @com.orm.dsl.Column(name="name")
    private String name;

    /**
     * Entries are separated by commas with no spaces, because an entry with a leading space fails
     * Patterns.EMAIL_ADDRESS and the getters drop it.
     */
    @com.orm.dsl.Column(name = "emails")
    private String emails;

    /**
     * Uses the same comma-joined format as emails and is read back by getEmailsConfirmed.
     */
    @com.orm.dsl.Column(name = "emails_confirmed")
    private String emails_confirmed;

    @com.orm.dsl.Column(name = "pathImage")
    private String pathImage;

    @com.orm.dsl.Column(name = "codeUnique")
    String codeUnique;

    @com.orm.dsl.Column(name = "admin")
    String admin;

    @com.orm.dsl.Column(name = "abandonate")
    boolean abandonate;

    @com.orm.dsl.Column(name = "set_deleted")
    boolean set_deleted;

    public ChatRoom() {
    }

    /**
     * Leaves emails_confirmed null and both flags false, so getEmailsConfirmed returns an empty
     * list until one of the setEmailsConfirmed methods is called.
     */
    public ChatRoom(String name, String emails, String pathImage,String codeUnique,String admin){
        this.name = name;
        this.emails = emails;
        this.pathImage = pathImage;
        this.codeUnique = codeUnique;
        this.admin = admin;
    }

    public String getAdmin() {
        return admin;
    }

    public String getCodeUnique() {
        return codeUnique;
    }

    public ArrayList<String> getEmails() {
        ArrayList<String> arrayEmails = new ArrayList<String>();
        if (emails != null) {
            String[] separatedEmails = emails.split(",");
            for (String email : separatedEmails) {
                if (validateEmail(email)) {
                    arrayEmails.add(email);
                }
            }
        }
        return arrayEmails;
    }

    public ArrayList<String> getEmailsConfirmed() {
        ArrayList<String> arrayEmails = new ArrayList<String>();
        if (emails_confirmed != null) {
            String[] separatedEmails = emails_confirmed.split(",");
            for (String email : separatedEmails) {
                if (validateEmail(email)) {
                    arrayEmails.add(email);
                }
            }
        }
        return arrayEmails;
    }

    public String getEmailsConfirmedString() {
        return emails_confirmed;
    }

    public String getEmailsString() {
        return emails;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return pathImage;
    }

    /**
     * Resolves each valid address through FriendStore in stored order. When emails is null the
     * result is empty and the local user is not added either.
     */
    public ArrayList<Contact> getUsers(Context context, UserSettings mSettings){
        ArrayList<Contact> users = new ArrayList<>();
        Log.d("users",String.valueOf(emails));
        if (emails != null) {
            String[] separatedUsers = emails.split(",");

            for (String email : separatedUsers) {
                Log.d("user",email);
                if (validateEmail(email)) {
                    Contact aux = FriendStore.newInstance(context).getOrCreateUser(email);
                    Log.d("addUser",aux.name);
                    users.add(aux);
                }
            }
            // The local user comes from the settings with id 0, not from FriendStore. It is
            // appended last, even when no stored address was valid.
            Contact only_user = new Contact(Long.valueOf(0),mSettings.getDisplayName(), "",mSettings.getEmail(),true,false);
            users.add(only_user);
        }
        return users;
    }

    public boolean isAbandonate() {
        return abandonate;
    }

    public boolean isSet_deleted() {
        return set_deleted;
    }

    public void setAbandonate(boolean abandonate) {
        this.abandonate = abandonate;
    }

    public void setEmails(String emails) {
        this.emails = emails;
    }

    public void setEmails(List<String> arrayList) {
        Collections.sort(arrayList);
        String emails = TextUtils.join(",", arrayList);
        setEmails(emails);
    }

    public void setEmailsConfirmed(String emails_confirmed) {
        this.emails_confirmed = emails_confirmed;
    }

    /**
     * Sorts and joins the list the same way as setEmails(List), but writes to the confirmed
     * column.
     */
    public void setEmailsConfirmed(List<String> arrayList) {
        Collections.sort(arrayList);
        String emails = TextUtils.join(",", arrayList);
        setEmailsConfirmed(emails);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPicture(String pathImage) {
        this.pathImage = pathImage;
    }

    public void setSet_deleted(boolean set_deleted) {
        this.set_deleted = set_deleted;
    }

    @Override
    public String toString() {
        return "Room{" +
                "_id='" + getId() + '\'' +
                ", name='" + name + '\'' +
                ", avatar='" + pathImage + '\'' +
                ", emails='" + getEmailsString() + '\'' +
                ", Confirmed='" + getEmailsConfirmedString() + '\'' +
                ", codigo='" + codeUnique + '\'' +
                ", is_deleted='" + set_deleted + '\'' +
                ", creator='" + admin + '}';
    }

    /**
     * Accepts a non-empty address that fully matches Patterns.EMAIL_ADDRESS and is at most 50
     * characters long, so a 51-character address is rejected; a null argument would throw from
     * isEmpty, but String.split never produces null entries.
     */
    public boolean validateEmail(String email_str){
        if( !email_str.isEmpty()){
            if(Patterns.EMAIL_ADDRESS.matcher(email_str).matches()){
                if(email_str.length() <= 50){
                    return true;
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }else{
            return false;
        }
    }
}
