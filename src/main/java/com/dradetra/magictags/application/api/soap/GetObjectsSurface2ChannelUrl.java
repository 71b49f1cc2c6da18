/*
 * Request body asking for the objects of one channel for a user. Only the username and channel
 * come from the caller; the page type and edge id are fixed by the constructor.
 */
package com.dradetra.magictags.application.api.soap;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapReqField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetObjectsSurface2ChannelUrl{


    @JSoapReqField(order = 1, fieldName = "thisusername")
    public String userName;

    @JSoapReqField(order = 2, fieldName = "thischannel")
    public String channel;

    @JSoapReqField(order = 3, fieldName = "thispagetype")
    public String pageType;

    @JSoapReqField(order = 4, fieldName = "thisedgeid")
    public String edgeId;

    public GetObjectsSurface2ChannelUrl(String username, String channel)
    {
        // Every request built here asks for the page type "first" with edgeId left null.
        this.userName = username; this.channel = channel; pageType = "first"; edgeId = null;
    }
}
