/*
 * Asks the SOAP service to add a premium object for the current user by product ID and turns the
 * String reply into a Boolean. Exactly "1" gives true, and every other string or a null reply
 * gives false; both go through onSuccess. Other reply types are code 3, library errors keep their
 * own code and thrown exceptions are code 0.
 */
package com.dradetra.magictags.application.api;

import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.api.soap.GetInAppAddPremiumObject;

import pt.joaocruz04.lib.misc.JSoapCallback;

import timber.log.Timber;

public class ThyngInAppAddPremiumObjectApi extends ThyngBaseApi{
    /**
     * Constants:
     */

    //LOGGING TAGS
    public static final String TAG = "Thyng_In_App_Add_Premium_Object_API";

    //Thyng API URLS:
    private static final String ADD_PREMIUM_OBJECT_API_URL
            = "https://api.service.example/mtwebservice8q2.asmx";

    //METHOD NAME:
    private static final String ADD_PREMIUM_OBJECT_METHOD_NAME = "AddPremiumObjectWithProductID";

    //SOAP ACTION URL
    private static final String  SOAP_API_ACTION_URL = "http://tempuri.org/AddPremiumObjectWithProductID";



    @Override
    protected String getApiUrl() {
        // Points this endpoint at its own URL constant instead of the base one.
        return ADD_PREMIUM_OBJECT_API_URL;
    }

	/*
        ADD A PREMIUM OBJECT FOR THE CURRENT USER
     */

    public void addPremiumObjectForUser(String objectName, String productID, final AddPremiumObjectResponseCallback addPremiumObjectApiCallback) {

        // When logged out, the user name sent is null and the call still goes ahead.
        String userName; // NULL WHEN NOT LOGGED IN
        if(ThyngAccountManager.getInstance().isLoggedIn()){
            userName = ThyngAccountManager.getInstance().getCurrentUserName();
        } else {
            userName = null;
        }

        // Holds the user name, object name, product ID and API key.
        GetInAppAddPremiumObject addPremiumObjectRequest = new GetInAppAddPremiumObject(userName, objectName, productID, getApiKey());
        JSoapCallback soapAddPremiumObjectCallback= new JSoapCallback() {
            @Override
            public void onSuccess(Object result) {
                // An empty reply is treated as not added and reported as false, not as an error.
                if (result == null) {
                    //SUCCESS BUT WITH A NULL RESULT, REPORTED AS NOT ADDED
                    boolean resultBoolean = false;
                    if (addPremiumObjectApiCallback != null) {
                        addPremiumObjectApiCallback.onSuccess(resultBoolean);
                    }
                } else if(result instanceof String){
                    //PARSE THE SUCCESS RESULT:
                    boolean resultBoolean;
                    // Digits have no case, so this matches only the exact string "1"; "01", "yes"
                    // or "1 " all give false.
                    if(((String) result).equalsIgnoreCase("1")){
                        resultBoolean = true;
                    } else {
                        resultBoolean = false;
                    }
                    if(addPremiumObjectApiCallback != null){
                        addPremiumObjectApiCallback.onSuccess(resultBoolean);
                    }
                } else {
                    if (addPremiumObjectApiCallback != null) {
                        // A reply that is not a String is reported with code 3.
                        addPremiumObjectApiCallback.onError(ThyngApiError.RESPONSE_TYPE_MATCH_ERROR, "Invalid Add Premium Object format!");
                    }
                }
            }


            @Override
            public void onError(int error) {

                if(addPremiumObjectApiCallback != null){
                    // The library's error code is forwarded as is.
                    addPremiumObjectApiCallback.onError(error, "Invalid response for Adding Premium Object");
                }
            }
        };
        try {
            // The reply is parsed as a String, with the namespace plus method name as the SOAP
            // action.
            ThyngSOAPManager.get(getApiNameSpace(), getApiUrl(), ADD_PREMIUM_OBJECT_METHOD_NAME, getApiNameSpace()+ADD_PREMIUM_OBJECT_METHOD_NAME, addPremiumObjectRequest, String.class, soapAddPremiumObjectCallback);
        } catch (Exception e) {
            Timber.e(e, "Error adding premium objects!");
            // A thrown exception is logged and reported with code 0.
            if(addPremiumObjectApiCallback != null){
                addPremiumObjectApiCallback.onError(0, "Error Adding Premium Object!");
            }
        }
    }


    /** Interfaces */

    public interface AddPremiumObjectResponseCallback extends ThyngApiCallback<Boolean>{

        /**
         * false means either a refusal or an empty reply; true only follows a reply of "1".
         */
        @Override
        void onSuccess(Boolean result);

        @Override
        void onError(int errorCode, String message);
    }



    /** Response Objects */

    public static class AddPremiumObjectResponse {
        private String result;

        public String getResult() {
            return result;
        }

        /**
         * True whenever result is non-null, even for an empty string.
         */
        public boolean hasAddPremiumResult(){
            return (result != null);
        }
    }

}
