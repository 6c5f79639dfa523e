/*
 * Stores one attachment or MIME part as a Sugar ORM row in the EmailPart table, linked to its
 * message through the root column, which holds the owning EmailMessage id.
 * EmailMessage.setAttachments creates rows and checks for duplicates through the data column.
 * EmailMessage.getAttachments reads rows back by root and builds view objects from mimeType, size,
 * data and the available flag.
 */
package com.elvotra.siju;

@com.orm.dsl.Table(name = "EmailPart")
public class EmailPart extends com.orm.SugarRecord {

    /**
     * Id of the owning EmailMessage; the attachment queries select parts by this column.
     */
    @com.orm.dsl.Column(name = "root")
    private Long root;
    @com.orm.dsl.Column(name = "type")
    private int type;
    /**
     * Full MIME type string, from which EmailMessage reads the filename and name parameters.
     */
    @com.orm.dsl.Column(name = "mimeType")
    private String mimeType;
    @com.orm.dsl.Column(name = "displayName")
    private String displayName;
    @com.orm.dsl.Column(name = "dataLocation")
    private String dataLocation;
    /**
     * Uri string of the attachment; duplicate checks match on it and readers parse it back into a
     * Uri.
     */
    @com.orm.dsl.Column(name = "data")
    private String data;
    @com.orm.dsl.Column(name = "content_id")
    private String content_id;
    @com.orm.dsl.Column(name = "size")
    private Long size;
    /**
     * The constructor does not set this, so new parts start false until setAvailable is called.
     */
    @com.orm.dsl.Column(name = "available")
    protected boolean available;

    public EmailPart() {
    }

    /**
     * Argument order differs from field order: root comes last, after size.
     */
    public EmailPart(int type, String mimeType, String displayName, String dataLocation,
                     String data, String content_id, Long size, Long root) {
        this.type = type;
        this.mimeType = mimeType;
        this.displayName = displayName;
        this.dataLocation = dataLocation;
        this.data = data;
        this.content_id = content_id;
        this.root = root;
        this.size = size;
    }

    public String getContent_id() {
        return this.content_id;
    }

    public String getData(){
        return this.data;
    }

    public String getDataLocation() {
        return this.dataLocation;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public Long getRoot() {
        return this.root;
    }

    public Long getSize() {
        return this.size;
    }

    public int getType() {
        return this.type;
    }

    public boolean isAvailable() {
        return this.available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setContent_id(String content_id) {
        this.content_id = content_id;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setDataLocation(String dataLocation) {
        this.dataLocation = dataLocation;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setRoot(Long root) {
        this.root = root;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "EmailPart{" +
                "_id='" + getId() + '\'' +
                "type='" + type + '\'' +
                "mimeType='" + mimeType + '\'' +
                "displayName='" + displayName + '\'' +
                "dataLocation='" + dataLocation + '\'' +
                "data='" + data + '\'' +
                "content_id='" + content_id + '\'' +
                "size='" + size + '\'' +
                "available='" + isAvailable() + '\'' +
                "root='" + root + '}';
    }
}
