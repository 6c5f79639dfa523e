/*
 * Persists one e-mail as a Sugar ORM row in the Email table and turns its stored columns into the
 * forms the app shows or sends. Sender and recipient lists are kept as comma-joined address
 * strings. The InternetAddress getters re-tokenize those strings, and the user-list methods map
 * the resulting addresses to Contact objects through the device contacts. The body column holds a
 * file path that getMessage parses as a MIME message. Attachments live as EmailPart rows whose
 * root column holds this record's id, so the record needs an id before setAttachments or
 * getAttachments run. Fields marked Ignore hold transient display state filled by populate and the
 * timestamp helpers.
 */
package com.elvotra.siju;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.elvotra.siju.nauta.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Each Column name is the database column name, so renaming a Java field keeps the stored column,
 * while changing a name string points the field at a different column.
 */
@com.orm.dsl.Table(name = "Email")
public class EmailMessage extends com.orm.SugarRecord {
	/**
	 * Shared zero-length template for toArray so the address getters return a typed
	 * InternetAddress[]; toArray allocates a new array whenever the list is non-empty.
	 */
	private static final InternetAddress[] EMPTY_ADDRESS_ARRAY = new InternetAddress[0];
	/**
	 * Sender addresses as one string: setFrom joins InternetAddress objects with commas and
	 * getFromInternetAddress re-tokenizes it, so the stored text must stay RFC 822 parsable.
	 */
	@com.orm.dsl.Column(name = "fromAddress")
	String from;
	/**
	 * Holds the subject; setSubject and getheader read and write it.
	 */
	@com.orm.dsl.Column(name = "subject")
	String header;
	/**
	 * Epoch milliseconds, read through Calendar.setTimeInMillis and Timestamp by the formatting
	 * helpers.
	 */
	@com.orm.dsl.Column(name = "dateTime")
	Long date;
	@com.orm.dsl.Column(name = "uID")
	Long uID;
    /**
     * Count supplied by the constructors or setAttachmentCant; it is not derived from the
     * EmailPart rows.
     */
    @com.orm.dsl.Column(name = "attachmentCant")
	int attachmentCant;
	/**
	 * Path of a file holding the raw message; getBody wraps it in a File and getMessage parses
	 * that file, treating an empty string as no message.
	 */
	@com.orm.dsl.Column(name = "body")
	String body;
    /**
     * The to, cc and bcc columns use the same comma-joined format as from.
     */
    @com.orm.dsl.Column(name = "recipient_to")
	private String to;
    @com.orm.dsl.Column(name = "recipient_cc")
	private String cc;
    @com.orm.dsl.Column(name = "recipient_bcc")
	private String bcc;
    @com.orm.dsl.Column(name = "attachmentList")
    String attachmentlistText;
    @com.orm.dsl.Column(name = "isMessageIncomplete")
    public boolean isMessageIncomplete;
	@com.orm.dsl.Column(name = "status")
    private int status;
	@com.orm.dsl.Column(name = "id_content")
	String id_content;
	@com.orm.dsl.Column(name = "Flagged")
    boolean Flagged = false;
	@com.orm.dsl.Column(name = "Answered")
    boolean Answered=false;
	@com.orm.dsl.Column(name = "Deleted")
    boolean Deleted=false;
	@com.orm.dsl.Column(name = "Seen")
    boolean Seen=false;
	@com.orm.dsl.Column(name = "Draft")
    boolean Draft=false;
	@com.orm.dsl.Column(name = "Recent")
    boolean Recent=false;
	@com.orm.dsl.Column(name = "Forwarded")
    boolean Forwarded=false;
	/**
	 * Stays -1 until setFolder assigns a folder.
	 */
	@com.orm.dsl.Column(name = "Folder")
    int folder = -1;
    @com.orm.dsl.Column(name = "sendIntent")
    public int sendIntent;
    /**
     * Raw text handed to TextPreviewer by getPreviewContent; null yields an empty preview.
     */
    @com.orm.dsl.Column(name = "mPreviewText")
    String mPreviewText;
    @com.orm.dsl.Column(name = "size")
    private int size;
    // Extras
    @com.orm.dsl.Ignore
    String name;
    /**
     * This and the following Ignore fields are not mapped to columns, so every loaded record
     * starts them at their defaults; displayName, fromForDisplay, user and colorUser are refilled
     * by populate.
     */
    @com.orm.dsl.Ignore
    public CharSequence displayName;
    @com.orm.dsl.Ignore
    public CharSequence fromForDisplay;
    @com.orm.dsl.Ignore
    public int colorUser;
    @com.orm.dsl.Ignore
    public Contact user;
    @com.orm.dsl.Ignore
    private String timestampFormatted;
    @com.orm.dsl.Ignore
    private String timestampInfoFormatted;
    /**
     * Cache filled by the first getTimeDateSeparator call that produces a non-empty label.
     */
    @com.orm.dsl.Ignore
    private String timestampDateSeparatorFormatted;
    @com.orm.dsl.Ignore
    public int yearOfCreated = -1;
    @com.orm.dsl.Ignore
    public int dayOfYearCreated = -1;
    @com.orm.dsl.Ignore
    public List<AttachmentViewInfo> extraAttachments;
    /**
     * These lists are set only by the list constructor; the string constructor and loaded records
     * leave them null, and the address getters work from the string columns instead.
     */
    @com.orm.dsl.Ignore
    List<InternetAddress> from_address;
    @com.orm.dsl.Ignore
    List<InternetAddress> to_address;
    @com.orm.dsl.Ignore
    List<InternetAddress> cc_address;
    @com.orm.dsl.Ignore
    List<InternetAddress> bcc_address;
    /**
     * Set only by the list constructor; setAttachments works from its own argument, not from this
     * field.
     */
    @com.orm.dsl.Ignore
    public List<AttachmentData> attachmentsList;

    /**
     * No-argument constructor that Sugar ORM uses when it builds instances from rows and then
     * fills the mapped fields.
     */
    public EmailMessage() {}

    /**
     * Takes the recipients already in the stored comma-joined format and leaves the Ignore address
     * lists and attachmentsList null.
     */
    public EmailMessage(String from, String header, Long date, Long uID,
                        int attachmentCant, String body, String to, String cc, String bcc,int size) {
		this.header = header;
		this.from = from;
		this.date = date;
		this.uID = uID;
		this.attachmentCant = attachmentCant;
		this.body = body;
		this.to = to;
		this.cc = cc;
		this.bcc = bcc;
		this.size = size;
	}

    /**
     * Keeps each address list and also derives the matching string column through setFrom, setTo,
     * setCC and setBCC, so both forms agree when saved; every list must be non-null for the join.
     */
    public EmailMessage(List<InternetAddress> from_address, String header, Long date, Long uID, int attachmentCant,
                        String body, List<InternetAddress> to_address, List<InternetAddress> cc_address,
                        List<InternetAddress> bcc_address, List<AttachmentData> attachmentsList,int size) {
        this.header = header;
        this.from_address = from_address;
        setFrom(this.from_address);
        this.date = date;
        this.uID = uID;
        this.attachmentCant = attachmentCant;
        this.body = body;
        this.to_address = to_address;
        setTo(this.to_address);
        this.cc_address = cc_address;
        setCC(this.cc_address);
        this.bcc_address = bcc_address;
        setBCC(this.bcc_address);
        this.attachmentsList = attachmentsList;
        this.size = size;
    }
    /* Formats the time of day as HH:mm */
    private String justTime(Long date) {
        String jTime = "";
        try {
            Timestamp ts = new Timestamp(date);
            Date rTime = new Date(ts.getTime());
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            jTime = sdf.format(rTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jTime;
    }

    /**
     * Compares year and day of year with the current clock. The same hour today gives minutes;
     * otherwise the today or yesterday resource label is used; otherwise a d/MM/yy date. fullDate
     * appends ", HH:mm" to the last three. Exceptions are logged and the value built so far,
     * normally "", is returned.
     */
    private String timeSeparatorStyle(long timestamp, Context context, boolean fullDate) {
        String timeDate = "";
        try {
            Calendar msgCalendar = Calendar.getInstance();
            Calendar nowCalendar = Calendar.getInstance();
            msgCalendar.setTimeInMillis(timestamp);
            nowCalendar.setTimeInMillis(System.currentTimeMillis());
            boolean isToday = msgCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)
                    && msgCalendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR);
            // With a null context the today branch is skipped, so a message from today falls
            // through to the plain date format.
            if (isToday && context != null) {
                // Only the hour is compared, so a message from 13:59 read at 14:01 gets the today
                // label rather than minutes.
                boolean isNow = msgCalendar.get(Calendar.HOUR_OF_DAY) == nowCalendar.get(Calendar.HOUR_OF_DAY);
                if (isNow) {
                    // At 14:35, a message from 14:20 gives 15 and "15 min", one from 14:34 gives 1
                    // and "un min", and one from 14:35 gives 0 and "ahora"; a negative difference
                    // also takes "ahora".
                    int minsAgo = nowCalendar.get(Calendar.MINUTE) - msgCalendar.get(Calendar.MINUTE);
                    String minutesAgo = minsAgo + " min";
                    if (minsAgo <= 1) {
                        minutesAgo = minsAgo < 1 ? "ahora" : "un min";
                    }
                    return minutesAgo;
                }
                String today = context.getString(R.string.today);
                if (fullDate) today = today + ", " + justTime(timestamp);
                return today;
            }
            // Yesterday means the same calendar year with a day of year one less than today's.
            boolean isYesterday = msgCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)
                    && (msgCalendar.get(Calendar.DAY_OF_YEAR) + 1) == nowCalendar.get(Calendar.DAY_OF_YEAR);
            if (isYesterday) {
                String yesterday = context.getString(R.string.yesterday);
                if (fullDate) yesterday = yesterday + ", " + justTime(timestamp);
                return yesterday;
            }
            Timestamp ts = new Timestamp(timestamp);
            Date rTime = new Date(ts.getTime());
            // Day without padding, then two-digit month and two-digit year: day 5 of month 3 gives
            // "5/03/" followed by the year's last two digits.
            SimpleDateFormat sdf = new SimpleDateFormat("d/MM/yy", Locale.getDefault());
            timeDate = sdf.format(rTime);
            if (fullDate) timeDate = timeDate + ", " + justTime(timestamp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeDate;
    }


    public int getAttachmentCant() {
        return attachmentCant;
    }
    /**
     * Builds one view entry per EmailPart row whose root equals this record's id, in query order;
     * the record must already be saved so getId is non-null.
     */
    public List<AttachmentViewInfo> getAttachments() {
        List<AttachmentViewInfo> parts = new ArrayList<>();
        List<EmailPart> message = EmailPart.find(EmailPart.class,"root=?", this.getId().toString());
        if (message != null && message.size()>0){
            for (int i = 0; i < message.size(); i++){
                EmailPart part = message.get(i);
                String contentType = AttachmentIcons.normalizeMimeType(part.getMimeType());
                // The name comes from the filename parameter of the stored MIME type, then the
                // name parameter, then "noname" plus "." and an extension looked up from the
                // normalized type when one exists, or plain "noname".
                String name = AttachmentIcons.getMimeParameter(part.getMimeType(), "filename");
                if (name == null) {
                    name = AttachmentIcons.getMimeParameter(part.getMimeType(), "name");
                }
                if (name == null) {
                    String type = contentType != null ? AttachmentIcons.getExtension(contentType) : null;
                    name = "noname" + (type != null ? "." + type : "");
                }
                // The data column is parsed back into the attachment Uri, and the available flag
                // is copied from the stored row.
                AttachmentViewInfo attachment = new AttachmentViewInfo(contentType, name, part.getSize(), Uri.parse(part.getData()), false, null, part.isAvailable());
                parts.add(attachment);
            }
        }
        return parts;
    }

    public String getBCC() {
        return bcc;
    }

    /**
     * Returns null when no bcc is stored and an empty array for an empty string. Tokens without an
     * address are dropped, and a token whose name cannot be encoded is logged and skipped rather
     * than failing the whole list.
     */
    public InternetAddress[] getBCCInternetAddress() {
        if (this.bcc == null){
            return null;
        }
        List<InternetAddress> listAddress = new ArrayList<>();
        if (!TextUtils.isEmpty(this.bcc)){
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(this.bcc);
            for (Rfc822Token token : tokens){
                if (!TextUtils.isEmpty(token.getAddress())) {
                    try {
                        listAddress.add(new InternetAddress(token.getAddress(),token.getName()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return listAddress.toArray(EMPTY_ADDRESS_ARRAY);
    }

    public ArrayList<String> getBCCList() {
        if (this.bcc == null){
            return null;
        }
        String[] bccTo = this.bcc.split(",");
        ArrayList<String> bccList = new ArrayList<>();
        Collections.addAll(bccList, bccTo);
        return bccList;
    }

    /**
     * Returns null when no bcc is stored; otherwise one entry per parsed address, null wherever
     * searchcontactByAddress returns null. Unlike getBCCInternetAddress, an encoding failure
     * propagates to the caller.
     */
    public List<Contact> getBccUserListForAddress(Context context) throws UnsupportedEncodingException {
        List<Contact> bccUserList = new ArrayList<>();
        if (this.getBCC() == null) return null;
        InternetAddress[] addresses = this.getInternetAddress(getBCC());
        for (int i = 0; i < addresses.length; i++) {
            Contact contact = searchcontactByAddress(context, addresses[i]);
            bccUserList.add(contact);
        }
        return bccUserList;
    }

    /**
     * A null body makes the File constructor throw.
     */
    public File getBody() {
        return new File(this.body);
    }

    public String getCC() {
        return cc;
    }

    /**
     * Same parsing and null-versus-empty rule as getBCCInternetAddress, applied to the cc column.
     */
    public InternetAddress[] getCCInternetAddress() {
        if (this.cc == null){
            return null;
        }
        List<InternetAddress> listAddress = new ArrayList<>();
        if (!TextUtils.isEmpty(this.cc)){
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(this.cc);
            for (Rfc822Token token : tokens){
                if (!TextUtils.isEmpty(token.getAddress())) {
                    try {
                        listAddress.add(new InternetAddress(token.getAddress(),token.getName()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return listAddress.toArray(EMPTY_ADDRESS_ARRAY);
    }

    public ArrayList<String> getCCList() {
        if (this.cc== null){
          return null;
        }
        String[] ccTo = this.cc.split(",");
        ArrayList<String> ccList = new ArrayList<String>();
        Collections.addAll(ccList, ccTo);
        return ccList;
    }

    /**
     * Same shape as getBccUserListForAddress, over the cc column.
     */
    public List<Contact> getCcUserListForAddress(Context context) throws UnsupportedEncodingException {
        List<Contact> ccUserList = new ArrayList<>();
        if (this.getCC() == null) return null;
        InternetAddress[] addresses = this.getInternetAddress(this.getCC());
        for (int i = 0; i < addresses.length; i++) {
            Contact contact = searchcontactByAddress(context, addresses[i]);
            ccUserList.add(contact);
        }
        return ccUserList;
    }
	
	public Long getDateTime() {
		return date;
	}

    public CharSequence getDisplayName() {
        return displayName;
    }

    /**
     * Parses the body file again on each call and asks MessagingController for the attachment
     * name; returns "" when there is no message or the lookup throws.
     */
    public String getFirstAttachmentName(Context context) {
        if (this.getMessage() != null) {
            try {
                return MessagingController.getInstance(context).getAttachmentFileName(this.getMessage());
            } catch (MessagingException | IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Applies the same naming rule as getAttachments, but only to the first EmailPart row of this
     * record; returns null when the record has none.
     */
    public AttachmentViewInfo getFirstLocalAttachment() {
        List<EmailPart> message = EmailPart.find(EmailPart.class,"root=?", this.getId().toString());
        if (message.size() > 0){
                EmailPart part = message.get(0);
                String contentType = AttachmentIcons.normalizeMimeType(part.getMimeType());
                String name = AttachmentIcons.getMimeParameter(part.getMimeType(), "filename");
                if (name == null) {
                    name = AttachmentIcons.getMimeParameter(part.getMimeType(), "name");
                }
                if (name == null) {
                    String type = contentType != null ? AttachmentIcons.getExtension(contentType) : null;
                    name = "noname" + (type != null ? "." + type : "");
                }
                AttachmentViewInfo attachment = new AttachmentViewInfo(contentType, name, part.getSize(), Uri.parse(part.getData()), false, null, part.isAvailable());
                return attachment;
        }
        return null;
    }

    public int getFolder() {
        return folder;
    }
	
	public String getFrom() {
		return from;
	}

    public CharSequence getFromForDisplay() {
        return fromForDisplay;
    }

    /**
     * Same parsing and null-versus-empty rule as getBCCInternetAddress, applied to the from
     * column.
     */
    public InternetAddress[] getFromInternetAddress() {
        if (this.from == null){
            return null;
        }
        List<InternetAddress> listAddress = new ArrayList<>();
        if (!TextUtils.isEmpty(this.from)){
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(this.from);
            for (Rfc822Token token : tokens){
                if (!TextUtils.isEmpty(token.getAddress())) {
                    try {
                        listAddress.add(new InternetAddress(token.getAddress(),token.getName()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return listAddress.toArray(EMPTY_ADDRESS_ARRAY);
    }

    public ArrayList<String> getFromList() {
        if (this.from== null){
           return null;
        }
        String[] fromTo = this.from.split(",");
        ArrayList<String> fromList = new ArrayList<String>();
        Collections.addAll(fromList, fromTo);
        return fromList;
    }

    /**
     * The null check goes through getFromList, which is null exactly when from is null; the
     * addresses then come from getInternetAddress on the raw string.
     */
    public List<Contact> getFromUserListForAddress(Context context) throws UnsupportedEncodingException {
        List<Contact> fromUserList = new ArrayList<>();
        if (this.getFromList() == null) return null;
        InternetAddress[] addresses = this.getInternetAddress(this.getFrom());
        for (int i = 0; i < addresses.length; i++) {
            Contact contact = searchcontactByAddress(context, addresses[i]);
            fromUserList.add(contact);
        }
        return fromUserList;
    }

    public String getId_content() {
		return id_content;
	}

    /**
     * Parses any comma-separated RFC 822 string into addresses, one per token that has an address
     * part; null or empty input gives an empty array, and encoding errors are thrown rather than
     * skipped.
     */
    public InternetAddress[] getInternetAddress(String address) throws UnsupportedEncodingException {
        List<InternetAddress> listAddress = new ArrayList<>();
        if (!TextUtils.isEmpty(address)) {
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(address);
            for (Rfc822Token token : tokens) {
                if (!TextUtils.isEmpty(token.getAddress())) {
                    listAddress.add(new InternetAddress(token.getAddress(),token.getName()));
                }
            }
        }
        return listAddress.toArray(EMPTY_ADDRESS_ARRAY);
    }

    /**
     * Returns null for an empty body path. Otherwise it reads the file as a MIME message using the
     * process-wide default Session with empty properties and closes the stream whenever it was
     * opened. A parse failure is logged and yields null.
     */
    public javax.mail.Message getMessage() {
        Message message = null;
        if (!this.body.isEmpty()) {
            FileInputStream source = null;
            try {
                source = new FileInputStream(getBody());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            Properties props = new Properties();
            Session session = Session.getDefaultInstance(props, null);
            try {
                message = new MimeMessage(session, source);
            } catch (MessagingException e) {
                e.printStackTrace();
            } finally {
                if (source != null) {
                    try {
                        source.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return message;
    }

    public String getPreviewContent() {
        if (mPreviewText == null) {
            return "";
        }
        return new TextPreviewer().getPreview(mPreviewText);
    }

    public int getSendIntents() {
        return sendIntent;
    }

    public int getSize() {
        return size;
    }

    public int getStatus() {
		return status;
	}

    /**
     * Caches the first non-empty label on this instance, and later calls return it whatever
     * context or modeDetail they pass, without refreshing as time moves on; an empty result is not
     * cached and is recomputed on the next call.
     */
    public String getTimeDateSeparator(Context context,boolean modeDetail) {
        if (!TextUtils.isEmpty(this.timestampDateSeparatorFormatted)) {
            return this.timestampDateSeparatorFormatted;
        }
        this.timestampDateSeparatorFormatted = this.timeSeparatorStyle(this.date, context, modeDetail);
        return this.timestampDateSeparatorFormatted;
    }

    public String getTo() {
        return this.to;
    }

    /**
     * Same parsing and null-versus-empty rule as getBCCInternetAddress, applied to the to column.
     */
    public InternetAddress[] getToInternetAddress() {
        if (this.to == null){
            return null;
        }
        List<InternetAddress> listAddress = new ArrayList<>();
        if (!TextUtils.isEmpty(this.to)){
            Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(this.to);
            for (Rfc822Token token : tokens){
                if (!TextUtils.isEmpty(token.getAddress())) {
                    try {
                        listAddress.add(new InternetAddress(token.getAddress(),token.getName()));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return listAddress.toArray(EMPTY_ADDRESS_ARRAY);
    }

    public ArrayList<String> getToList() {
        if (this.to== null){
            return null;
        }
        String[] text = this.to.split(",");
        ArrayList<String> to = new ArrayList<>();
        Collections.addAll(to, text);
        return to;
    }

    /**
     * Same shape as getBccUserListForAddress, over the to column.
     */
    public List<Contact> getToUserListForAddress(Context context) throws UnsupportedEncodingException {
        List<Contact> toUserList = new ArrayList<>();
        if (this.getTo() == null) return null;
        InternetAddress[] addresses = this.getInternetAddress(this.getTo());
        for (int i = 0; i < addresses.length; i++) {
            Contact contact = searchcontactByAddress(context, addresses[i]);
            toUserList.add(contact);
        }
        return toUserList;
    }

    public Long getUIDEmail() {
		return uID;
	}
	
	public String getheader() {
		return header;
	}

    public String getmPreviewText() {
        return mPreviewText;
    }

    public boolean isAnswered() {
        return Answered;
    }

    public boolean isDeleted() {
        return Deleted;
    }

    public boolean isDraft() {
        return Draft;
    }

    public boolean isFlagged() {
        return Flagged;
    }

    public boolean isForwarded() {
        return Forwarded;
    }

    public boolean isRecent() {
        return Recent;
    }

    public boolean isSeen() {
        return Seen;
    }

    /**
     * Fills the Ignore display fields from the parsed from and to addresses. user and colorUser
     * are both keyed by the fromForDisplay string, so that must be computed first and be non-null.
     * Run it again on every freshly loaded record, since none of these fields are stored.
     */
    public void populate(FriendStore contactHelper, AddressFormatter addressFormatter, UserSettings userSettings) {
        InternetAddress[] fromAddresses = this.getFromInternetAddress();
        InternetAddress[] toAddresses = this.getToInternetAddress();
        this.fromForDisplay = addressFormatter.formatSender(userSettings, fromAddresses, toAddresses);
        this.displayName = addressFormatter.formatDisplayName(userSettings, fromAddresses, toAddresses);
        this.user = contactHelper.getOrCreateUser(this.fromForDisplay.toString());
        this.colorUser = contactHelper.getColorForAddress(this.fromForDisplay.toString());
    }

    /**
     * Returns null without READ_CONTACTS permission or for an empty address. Otherwise the first
     * device contact with that e-mail supplies the id, name and photo. When none matches, a
     * Contact with id 0 and an empty photo is built from the personal name, or from the address
     * when there is none.
     */
    public Contact searchcontactByAddress(Context context,InternetAddress addres) {
        Contact user = null;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            if (!addres.getAddress().isEmpty()){
                String userName;
                List<com.github.tamir7.contacts.Contact> contacts;
                // Query the device contacts by e-mail address
                com.github.tamir7.contacts.Query contactsFilter = com.github.tamir7.contacts.Contacts.getQuery();
                contactsFilter.whereEqualTo(com.github.tamir7.contacts.Contact.Field.Email, addres.getAddress());
                contacts = contactsFilter.find();
                if (contacts.size()>0) {
                    com.github.tamir7.contacts.Contact contact = contacts.get(0);
                    // The fifth argument is true when the address contains either domain returned
                    // by MainActivity.
                    user = new Contact(contact.getId(),contact.getDisplayName(),contact.getPhotoUri(),addres.getAddress(), addres.getAddress().contains(MainActivity.getNautaDomain()) || addres.getAddress().contains(MainActivity.getSijuDomain()),false);
                } else if (contacts.size() <= 0){
                    userName = addres.getAddress();
                    if (addres.getPersonal() != null) {
                        userName = addres.getPersonal();
                    }
                    // Strips every double-quote character, so a personal name written inside
                    // quotes comes out without them.
                    userName = userName.replaceAll("\"", "");

                    user = new Contact(0L,userName,"",addres.getAddress(), addres.getAddress().contains(MainActivity.getNautaDomain()) || addres.getAddress().contains(MainActivity.getSijuDomain()),false);
                }
            }

        }
        return user;
    }

    public void setAnswered(boolean answered) {
        Answered = answered;
    }

    public void setAttachmentCant(int attachmentCant) {
        this.attachmentCant = attachmentCant;
    }

    /**
     * Skips any attachment whose Uri string already appears in the data column of any EmailPart
     * row, not only rows of this message. It saves the rest with type 0, an empty content id and
     * root set to this record's id, so call it after this record is saved.
     */
    public void setAttachments(List<AttachmentData> attachmentsList) {
        // saves every attachment that is not stored yet as a part of this message
        for (int i = 0; i < attachmentsList.size(); i++) {
            AttachmentData attachmentData = attachmentsList.get(i);
            List<EmailPart> part = EmailPart.find(EmailPart.class, "data=?", attachmentData.uri.toString());
            if (part == null || part.size() <= 0) {
                    AttachmentViewInfo attachmentinfo = new AttachmentViewInfo(attachmentData.mimeType, attachmentData.displayName, attachmentData.size, attachmentData.uri, false, null, true);
                    EmailPart emailPart = new EmailPart(0, attachmentData.mimeType, attachmentData.displayName, attachmentData.dataLocation, attachmentData.uri.toString(), "",attachmentData.size, this.getId());
                    emailPart.save();
            }
        }
    }

    /**
     * Joins each InternetAddress's toString form with commas, the format the getters re-tokenize;
     * an empty list stores "", which the getters turn into an empty array rather than null.
     */
    public void setBCC(List<InternetAddress> list) {
        this.bcc = TextUtils.join(",", list);
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * Same comma-joined format as setBCC.
     */
    public void setCC(List<InternetAddress> list) {
        this.cc = TextUtils.join(",",list);
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setDeleted(boolean isDeleted) {
        this.Deleted = isDeleted;
    }

    public void setDraft(boolean isDraft) {
        this.Draft = isDraft;

    }

    public void setFlagged(boolean isFlagged) {
        this.Flagged = isFlagged;

    }

    public void setFolder(int folder) {
        this.folder = folder;

    }

    public void setForwarded(boolean isForwarded) {
        this.Forwarded = isForwarded;
    }

    /**
     * Same comma-joined format as setBCC; the list constructor calls it to derive the from column.
     */
    public void setFrom(List<InternetAddress> list) {
        this.from = TextUtils.join(",",list);
    }

    public void setId_content(String id_content) {
        this.id_content = id_content;
    }

    public void setRecent(boolean isRecent) {
        this.Recent = isRecent;
    }

    public void setSeen(boolean isSeen) {
        this.Seen = isSeen;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * Writes header, the field mapped to the subject column.
     */
    public void setSubject(String header) {
        this.header = header;
    }

    /**
     * Same comma-joined format as setBCC.
     */
    public void setTo(List<InternetAddress> list) {
        this.to = TextUtils.join(",",list);
    }

    public void setmPreviewText(String mPreviewText) {
        this.mPreviewText = mPreviewText;
    }

	/**
	 * Debug summary of the stored columns, with the body shown as its file path.
	 */
	@Override
	public String toString() {
		return "Email{" +
				"_id='" + getId() + '\'' +
				", from='" + from + '\'' +
				", to='" + to + '\'' +
				", cc='" + cc + '\'' +
				", bcc='" + bcc + '\'' +
				", subject='" + header + '\'' +
                ", isIncomplete='" + isMessageIncomplete + '\'' +
				", attachmentCant='" + attachmentCant + '\'' +
				", uID='" + uID + '\'' +
				", body='" + body + '\'' +
                ", folder='" + folder + '\'' +
                ", status='" + status + '\'' +
				", IdContent='" + id_content + '\'' +
				", isAnswered='" + isAnswered() + '\'' +
				", isSeen='" + isSeen() + '\'' +
				", isForwarded='" + isForwarded() + '\'' +
				", isDeleted='" + isDeleted() + '\'' +
				", mPreview='" + mPreviewText + '\'' +
				", isDraft=" + isDraft() +
                ", size='" + size + '\'' +
				'}';
	}

}
