/*
 * Request body for a user-GUID lookup that sends the username in the element "thisusername".
 */
package com.dradetra.magictags.application.api.soap;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapReqField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetUserGuid {

    /**
     * This is the only request field, so its order value is 0.
     */
    @JSoapReqField(fieldName = "thisusername", order = 0)
    public String userName;

    public GetUserGuid(String userName){
        this.userName = userName;
    }

    public String getUserName(){
        return userName;
    }
}
