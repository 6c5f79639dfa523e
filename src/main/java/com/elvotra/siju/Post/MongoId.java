/*
 * Gson target for a server object id, read from the oid key.
 */
package com.elvotra.siju.Post;

public class MongoId {
    @com.google.gson.annotations.SerializedName("oid")
    public String oid;
}
