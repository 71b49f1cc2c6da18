/*
 * Request body that sends a single description value, taken from the constructor argument, to look
 * up one surface target object.
 */
package com.dradetra.magictags.application.api.soap;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapReqField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetSurfaceTargetObject{


    @JSoapReqField(order = 1, fieldName = "thisdescription")
    public String actionObjectName;

    public GetSurfaceTargetObject(String target)
    {
        this.actionObjectName = target;
    }
}
