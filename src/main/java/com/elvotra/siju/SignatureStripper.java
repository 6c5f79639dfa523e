/*
 * Cuts a body at its first CRLF, "-- ", CRLF signature separator, dropping it and everything after
 * it but leaving one CRLF; bodies without it come back unchanged.
 */
package com.elvotra.siju;

import java.util.regex.Pattern;

public class SignatureStripper {

    private static final Pattern SIGNATURE_PATTERN = Pattern.compile("\r\n-- \r\n.*", Pattern.DOTALL);
    public static String stripSignature(final String body){
        String result=body;
        boolean found=SIGNATURE_PATTERN.matcher(body).find();
        if(found) result=SIGNATURE_PATTERN.matcher(body).replaceFirst("\r\n");
        return result;
    }
}
