/*
 * Request body for creating a user account, holding an API key, username, password and email
 * address. The constructor fills all four public fields, and the request annotations give each one
 * its element name and position, from the key at order 0 to the email at order 3.
 */
package com.dradetra.magictags.application.api.soap;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapReqField;

@JSoapClass(namespace = "http://tempuri.org/")
public class CreateUser{


    @JSoapReqField(order = 0, fieldName = "thiskey")
    public String apiKey;

    @JSoapReqField(order = 1, fieldName = "thisusername")
    public String userName;

    @JSoapReqField(order = 2, fieldName = "thispassword")
    public String password;

    @JSoapReqField(order = 3, fieldName = "thisemail")
    public String emailAddress;

    /**
     * Each argument is stored as given, with no null or format checks.
     */
    public CreateUser(String apiKey, String userName, String password, String emailAddress)
    {
        this.apiKey = apiKey; this.userName = userName;
        this.password = password; this.emailAddress = emailAddress;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
}
