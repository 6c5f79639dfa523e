package com.elvotra.siju.Post;

import java.util.ArrayList;

public class PostQuery{
        @com.google.b.a.c_2(a = "cat")
        public int category;
        @com.google.b.a.c_2(a = "sub")
        public int subCategory;
        @com.google.b.a.c_2(a = "filter")
        public String filter;
        /**
         * Raw ArrayList, so its element type is not fixed by this class.
         */
        @com.google.b.a.c_2(a = "last")
        public ArrayList last;
    }
