/*
 * Request body that carries a username, channel name, product id and key in one call. The
 * constructor sets all four fields, and the order values put the username first at 1 and the key
 * last at 4.
 */
package com.dradetra.magictags.application.api.soap;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapReqField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetInAppAddPremiumChannel{


    @JSoapReqField(order = 1, fieldName = "thisusername")
    public String userName;

    @JSoapReqField(order = 2, fieldName = "thischannelname")
    public String name;

    @JSoapReqField(order = 3, fieldName = "thisproductid")
    public String productID;

    @JSoapReqField(order = 4, fieldName = "thiskey")
    public String key;

    /**
     * The first parameter is stored in userName, and the other arguments are kept as passed.
     */
    public GetInAppAddPremiumChannel(String username, String name, String productID, String key)
    {
        this.userName = username; this.name = name; this.productID = productID; this.key = key;
    }
}
