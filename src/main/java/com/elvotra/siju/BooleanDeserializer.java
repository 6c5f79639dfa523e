package com.elvotra.siju;

import java.lang.reflect.Type;

/**
 * Maps the int read from e.getAsInt() to a Boolean: 0 gives false, 1 gives true, and anything else gives
 * null.
 */
public class BooleanDeserializer implements com.google.gson.JsonDeserializer {
    @Override
    public Object deserialize(com.google.gson.JsonElement e,  Type type,  com.google.gson.JsonDeserializationContext context) {

        return readBoolean(e, type, context);

    }

    public Boolean readBoolean(com.google.gson.JsonElement e,  Type type,  com.google.gson.JsonDeserializationContext context) {

        Boolean b = null;

        int temp = e.getAsInt();

        if (temp == 0) {
            b = false;
        }
        else if (temp == 1) {
            b = true;
        }

        return b;
    }
}
