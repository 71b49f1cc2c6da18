/*
 * Request body that sends only a username to ask for that user's surface channels together with
 * their promotions.
 */
package com.dradetra.magictags.application.api.soap;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapReqField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetSurfaceChannelsWithPromos {


    @JSoapReqField(order = 1, fieldName = "thisusername")
    public String userName;

    public GetSurfaceChannelsWithPromos(String username)
    {
        this.userName = username;
    }
}
