/*
 * Response holding the user GUID, which is mapped from the element "userguid".
 */
package com.dradetra.magictags.application.api.soap;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapResField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetUserGuidResult {

    @JSoapResField(name = "userguid")
    private String userGuid;

    public String getUserGuid(){
        return userGuid;
    }

    /**
     * Lets code outside response mapping assign the GUID.
     */
    public void setUserGuid(String userGuid){
        this.userGuid = userGuid;
    }
}
