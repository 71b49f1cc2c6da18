/*
 * Login-validation request that sends an API key, a username and a password.
 */
package com.dradetra.magictags.application.api.soap;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapReqField;

@JSoapClass(namespace = "http://tempuri.org/")
public class ValidateLogin {

    /**
     * The order values 0 to 2 fix the sequence of the fields in the request, so any new field
     * needs its own order value.
     */
    @JSoapReqField(fieldName = "thiskey", order = 0)
    public String apiKey;

    @JSoapReqField(fieldName = "thisusername", order = 1)
    public String userName;

    @JSoapReqField(fieldName = "thispassword", order = 2)
    public String password;

    public ValidateLogin(String apiKey, String userName, String password) {
        this.apiKey = apiKey;
        this.userName = userName;
        this.password = password;
    }
}
