/*
 * Builds a create-account request as an XML Atom entry with Simple XML. The constructor stamps the
 * current UTC time and wraps a User built from the credentials in a content element. toXml then
 * writes the whole object with a new Persister.
 */
package com.obsatro.mydrive.xml.home.createaccount;

import com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials;
import com.obsatro.mydrive.xml.home.User;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Create-user request of the TomTom services: an Atom entry whose content is the {@link User}.
 */
@Root(name = "entry")
@Namespace(reference = "http://www.w3.org/2005/Atom")
public class CreateAccount {
    /**
     * A constant, written as the entry's title element on every request.
     */
    @Element(name = "title")
    private final String title = "user";

    @Element(name = "updated")
    private final String updated;

    @Element(name = "content")
    private final Content content;

    public CreateAccount(final UserCredentials accountDetails) {
        // Second precision with a literal Z. Setting UTC is needed because the pattern prints no
        // offset; a 12:00 UTC instant prints as T12:00:00Z whatever the device zone.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        updated = format.format(new Date());
        content = new Content(new User(accountDetails));
    }

    /**
     * @return the request as xml
     * @throws ParseException when the request cannot be written as xml
     */
    public String toXml() throws ParseException {
        final StringWriter writer = new StringWriter();
        try {
            new Persister().write(this, writer);
        } catch (final Exception e) {
            // Any write failure becomes a ParseException at offset 0 with the cause attached;
            // String.valueOf turns a null message into the text null.
            final ParseException parseException = new ParseException(String.valueOf(e.getMessage()), 0);
            parseException.initCause(e);
            throw parseException;
        }
        return writer.toString();
    }

    @Root
    private static class Content {
        /**
         * Written as the type attribute of the content element to mark the payload as XML.
         */
        @Attribute
        private final String type = "application/xml";

        @Element(name = "user")
        private final User user;

        Content(final User user) {
            this.user = user;
        }
    }
}
