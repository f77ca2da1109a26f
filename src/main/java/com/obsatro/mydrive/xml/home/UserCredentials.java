/*
 * Wraps a username and password as the user-credentials XML element, each in its own child element
 * whose text is the given value.
 */
package com.obsatro.mydrive.xml.home;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "user-credentials")
@Namespace(reference = "http://www.obsatro.com/ns/csl/credentials/user/1.0")
public class UserCredentials {
    @Element(required = true)
    private final UserName username;

    @Element(name = "password", required = true)
    private final Password password;

    public UserCredentials(final String name, final String pin) {
        username = new UserName(name);
        password = new Password(pin);
    }

    @Root(name = "username")
    public static class UserName {
        @Text
        private final String username;

        public UserName(final String name) {
            username = name;
        }
    }

    @Root(name = "password")
    public static class Password {
        @Attribute
        private final String encoding;

        @Text
        private final String password;

        public Password(final String pin) {
            // The encoding attribute is always written as "ident" beside the password text.
            encoding = "ident";
            password = pin;
        }
    }
}
