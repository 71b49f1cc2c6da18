/*
 * Request body holding the username, a test value and the key for the product id lookup, all set
 * once by the constructor.
 */
package com.dradetra.magictags.application.api.soap;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapReqField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetInAppProductIDs {


    @JSoapReqField(order = 1, fieldName = "thisusername")
    public String userName;

    @JSoapReqField(order = 3, fieldName = "thiskey")
    public String key;

    /**
     * This field is declared after key but has order 2, so its order value places it between the
     * username and the key.
     */
    @JSoapReqField(order = 2, fieldName = "thistest")
    public String test;

    public GetInAppProductIDs(String username, String key, String test)
    {
        this.userName = username;
        this.key = key;
        this.test = test;
    }
}
