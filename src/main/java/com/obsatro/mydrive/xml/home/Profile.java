/*
 * Maps a user profile onto a namespaced profile XML element for the Simple XML framework, which
 * reads the annotated private fields. The only public constructor fills the required email address
 * and leaves the optional mailings field null, while the nested types describe mailing types and a
 * list of country-and-state addresses.
 */
package com.obsatro.mydrive.xml.home;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "profile")
@Namespace(reference = "http://www.obsatro.com/ns/csl/users/user/profile/1.0")
public class Profile {
    @Element(required = false)
    private Mailings mailings;

    @Element(required = true)
    private final String emailaddress;

    public Profile(final String email) {
        emailaddress = email;
    }

    @Root
    private static class Addresses {
        /**
         * Inline lists write each address element straight inside this element, with no wrapper
         * element around the list.
         */
        @ElementList(entry = "address", required = true, inline = true)
        private final ArrayList<Address> addresses;

        @Attribute
        private final String billingaddress;

        private Addresses(final ArrayList<Address> addresses) {
            this.addresses = addresses;
            // The billing address attribute is fixed at "0", the same value each Address gets as
            // its id.
            billingaddress = "0";
        }
    }

    @Root
    private static class Mailings {
        @Attribute
        private final String types;

        public Mailings(final String types) {
            this.types = "standard work";
        }
    }

    @Root
    private static class Address {
        @Element(required = true)
        private final String country;

        @Element(required = false)
        private final String state;

        @Attribute
        private final String id;

        public Address(final String code, final String state) {
            id = "0";
            this.country = code;
            this.state = state;
        }
    }
}
