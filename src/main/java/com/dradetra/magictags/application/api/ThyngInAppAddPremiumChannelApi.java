/*
 * Asks the SOAP service to add a premium channel for the current user by product ID and reduces
 * the String reply to a Boolean. A reply of "1" becomes true, and any other string or a null reply
 * becomes false; both go through onSuccess. A reply of another type is code 3, a library error
 * keeps its own code and a thrown exception is code 0.
 */
package com.dradetra.magictags.application.api;

import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.api.soap.GetInAppAddPremiumChannel;

import pt.joaocruz04.lib.misc.JSoapCallback;

import timber.log.Timber;

public class ThyngInAppAddPremiumChannelApi extends ThyngBaseApi{
    /**
     * Constants:
     */

    //LOGGING TAGS
    public static final String TAG = "Thyng_In_App_Add_Premium_Channel_API";

    //Thyng API URLS:
    private static final String ADD_PREMIUM_CHANNEL_API_URL
            = "https://api.service.example/mtwebservice8q2.asmx";

    //METHOD NAME:
    private static final String ADD_PREMIUM_CHANNEL_METHOD_NAME = "AddPremiumChannelWithProductID";

    //SOAP ACTION URL
    private static final String  SOAP_API_ACTION_URL = "http://tempuri.org/AddPremiumChannelWithProductID";




    @Override
    protected String getApiUrl() {
        // Sends to this class's own URL constant rather than the base one.
        return ADD_PREMIUM_CHANNEL_API_URL;
    }

	/*
        ADD A PREMIUM CHANNEL FOR THE CURRENT USER
     */

    public void addPremiumChannelForUser(String channelName, String productID, final AddPremiumChannelResponseCallback addPremiumChannelApiCallback) {

        // A logged-out user is sent as a null name; the request is still made.
        String userName; // NULL WHEN NOT LOGGED IN
        if(ThyngAccountManager.getInstance().isLoggedIn()){
            userName = ThyngAccountManager.getInstance().getCurrentUserName();
        } else {
            userName = null;
        }

        // Carries the user name, channel name, product ID and API key.
        GetInAppAddPremiumChannel AddPremiumChannelRequest = new GetInAppAddPremiumChannel(userName, channelName, productID, getApiKey());
        JSoapCallback soapAddPremiumChannelCallback= new JSoapCallback() {
            @Override
            public void onSuccess(Object result) {
                // A null reply counts as not added rather than as an error, so callers see it only
                // as false.
                if (result == null) {
                    //SUCCESS BUT WITH A NULL RESULT, REPORTED AS NOT ADDED
                    boolean resultBoolean = false;
                    if (addPremiumChannelApiCallback != null) {
                        addPremiumChannelApiCallback.onSuccess(resultBoolean);
                    }
                } else if(result instanceof String){
                    //PARSE THE SUCCESS RESULT:
                    boolean resultBoolean;
                    // equalsIgnoreCase only matters for letters, so only the exact string "1"
                    // yields true. For example, "0", "true" or " 1" all give false.
                    if(((String) result).equalsIgnoreCase("1")){
                        resultBoolean = true;
                    } else {
                        resultBoolean = false;
                    }
                    if(addPremiumChannelApiCallback != null){
                        addPremiumChannelApiCallback.onSuccess(resultBoolean);
                    }
                } else {
                    if (addPremiumChannelApiCallback != null) {
                        // Any non-String reply is code 3.
                        addPremiumChannelApiCallback.onError(ThyngApiError.RESPONSE_TYPE_MATCH_ERROR, "Invalid Add Premium Channel format!");
                    }
                }
            }


            @Override
            public void onError(int error) {

                if(addPremiumChannelApiCallback != null){
                    // Library error codes pass through unchanged.
                    addPremiumChannelApiCallback.onError(error, "Invalid response for Adding Premium Channel");
                }
            }
        };
        try {
            // The reply is parsed as a String; the SOAP action is namespace plus method name.
            ThyngSOAPManager.get(getApiNameSpace(), getApiUrl(), ADD_PREMIUM_CHANNEL_METHOD_NAME, getApiNameSpace()+ADD_PREMIUM_CHANNEL_METHOD_NAME, AddPremiumChannelRequest, String.class, soapAddPremiumChannelCallback);
        } catch (Exception e) {
            Timber.e(e, "Error fetching list of Product IDs!");
            if(addPremiumChannelApiCallback != null){
                // Thrown exceptions are logged, then reported with code 0.
                addPremiumChannelApiCallback.onError(0, "Error Adding Premium Channel!");
            }
        }
    }


    /** Interfaces */

    public interface AddPremiumChannelResponseCallback extends ThyngApiCallback<Boolean>{

        /**
         * true means the channel was added; false covers both a refusal and an empty reply.
         */
        @Override
        void onSuccess(Boolean result);

        @Override
        void onError(int errorCode, String message);
    }



    /** Response Objects */

    public static class AddPremiumChannelResponse {
        private String result;

        public String getResult() {
            return result;
        }

        /**
         * True for any non-null result, including an empty string.
         */
        public boolean hasAddPremiumResult(){
            return (result != null);
        }
    }

}
