package com.elvotra.siju;

import java.lang.reflect.Type;

/**
 * Maps the int read from e.e() to a Boolean: 0 gives false, 1 gives true, and anything else gives
 * null.
 */
public class BooleanDeserializer implements com.google.b.k {
    @Override
    public Object a(com.google.b.l e,  Type type,  com.google.b.j context) {

        return readBoolean(e, type, context);

    }

    public Boolean readBoolean(com.google.b.l e,  Type type,  com.google.b.j context) {

        Boolean b = null;

        int temp = e.e();

        if (temp == 0) {
            b = false;
        }
        else if (temp == 1) {
            b = true;
        }

        return b;
    }
}
