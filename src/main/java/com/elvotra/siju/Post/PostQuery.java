/*
 * Gson-mapped query payload whose fields serialize under the short keys cat, sub, filter and last.
 */
package com.elvotra.siju.Post;

import java.util.ArrayList;

public class PostQuery{
        @com.google.gson.annotations.SerializedName("cat")
        public int category;
        @com.google.gson.annotations.SerializedName("sub")
        public int subCategory;
        @com.google.gson.annotations.SerializedName("filter")
        public String filter;
        @com.google.gson.annotations.SerializedName("last")
        public ArrayList last;
    }
