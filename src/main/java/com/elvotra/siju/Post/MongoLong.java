/*
 * Gson target wrapping a numeric value read from the numberLong key.
 */
package com.elvotra.siju.Post;

public class MongoLong {
    @com.google.gson.annotations.SerializedName("numberLong")
    public Long value;
}
