/*
 * Request body, marked deprecated, that sends only a username to ask for that user's surface
 * channels.
 */
package com.dradetra.magictags.application.api.soap;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapReqField;

@Deprecated
@JSoapClass(namespace = "http://tempuri.org/")
public class GetSurfaceChannels {


    @JSoapReqField(order = 1, fieldName = "thisusername")
    public String userName;

    public GetSurfaceChannels(String username)
    {
        this.userName = username;
    }
}
