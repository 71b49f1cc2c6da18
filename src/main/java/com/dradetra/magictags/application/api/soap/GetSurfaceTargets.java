/*
 * Request body that asks for a user's surface targets. The username comes from the caller, and
 * latitude and longitude are filled by the constructor.
 */
package com.dradetra.magictags.application.api.soap;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapReqField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetSurfaceTargets{


    @JSoapReqField(order = 1, fieldName = "thisusername")
    public String userName;

    @JSoapReqField(order = 2, fieldName = "thislatitude")
    public String latitude;

    @JSoapReqField(order = 3, fieldName = "thislongitude")
    public String longitude;

    public GetSurfaceTargets(String username){
        // Latitude and longitude are never taken from the caller; every request sends them as
        // empty strings.
        this.userName = username; this.latitude = ""; this.longitude = "";
    }
}
