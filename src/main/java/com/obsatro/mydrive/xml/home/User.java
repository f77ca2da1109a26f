/*
 * Builds the user XML element from account details: the username and password go into a
 * user-credentials child, and the same username also fills the profile's required email address.
 */
package com.obsatro.mydrive.xml.home;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

@Root(name = "user")
@Namespace(reference = "http://www.obsatro.com/ns/wfe/users/user/1.0")
public class User {
    @Element(name = "user-credentials", required = true)
    private final UserCredentials credentials;

    @Element(required = true)
    private final Profile profile;

    public User(final com.obsatro.mydrive.tomtomservices.datamodel.UserCredentials accountDetails) {
        credentials = new UserCredentials(accountDetails.username, accountDetails.password);
        profile = new Profile(accountDetails.username);
    }
}
