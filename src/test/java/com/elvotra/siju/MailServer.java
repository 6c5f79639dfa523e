package com.elvotra.siju;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.rules.ExternalResource;

/**
 * The test mail server: GreenMail on loopback, on the ports the app names (SMTP 25, IMAP 143).
 * The app reaches it under its own host names (smtp.nauta.cu, imap.nauta.cu) through the JVM hosts
 * file that the build passes to the tests (address: property test.host.ip, 127.0.0.1 by default).
 */
public class MailServer extends ExternalResource {

    public final GreenMail greenMail = new GreenMail(new ServerSetup[]{
            new ServerSetup(25, address("smtp.nauta.cu"), ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(143, address("imap.nauta.cu"), ServerSetup.PROTOCOL_IMAP)});

    /** The loopback address the hosts file gives a host name. */
    static String address(String host) {
        try {
            return java.net.InetAddress.getByName(host).getHostAddress();
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void before() {
        greenMail.start();
    }

    @Override
    protected void after() {
        greenMail.stop();
    }

    /** An account on the server: its login is the full address. */
    public void account(String email, String password) {
        greenMail.setUser(email, email, password);
    }
}
