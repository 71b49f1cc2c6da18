/*
 * Fetches the app's channel list and a channel's object data from the SOAP service. Both methods
 * take the logged-in user's name, or a fixed guest name when nobody is logged in, build a request
 * and send it through ThyngSOAPManager.get. A JSoapCallback turns the typed result into a response
 * object for the caller. A null result is reported as success with a null response, a result of
 * another type as code 3, a library error with its own code and a thrown exception as code 0.
 */
package com.dradetra.magictags.application.api;

import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.api.models.ThyngSurfaceChannelWithPromos;
import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.application.api.soap.GetObjectsSurface2ChannelUrl;
import com.dradetra.magictags.application.api.soap.GetObjectsSurface2ChannelUrlResult;
import com.dradetra.magictags.application.api.soap.GetSurfaceChannelsWithPromos;
import com.dradetra.magictags.application.api.soap.GetSurfaceChannelsWithPromosResult;

import java.util.List;

import pt.joaocruz04.lib.misc.JSoapCallback;

import timber.log.Timber;

/**
 * CLASS DEPRECATED
 */
@Deprecated
public class ThyngChannelsApi extends ThyngBaseApi {

    /**
     * Constants:
     */

    //LOGGING TAGS
    public static final String TAG = "Thyng_Channels_API";

    //METHOD NAMES:
    private static final String CHANNELS_METHOD_NAME = "GetSurfaceChannelsWithPromotions";
    private static final String CHANNEL_OBJECT_DATA_METHOD_NAME = "GetObjectsSurface2ChannelUrl";



    @Override
    protected String getApiUrl() {
          // Returns the same base URL the inherited getter would.
          return THYNG_SOAP_URL;
    }


    /*
        FETCH THE APP'S CHANNELS
     */

    public void getChannels(final ChannelListResponseCallback channelsApiCallback) {

        String userName; // DEFAULT USERNAME
        // When nobody is logged in, the request goes out under the name guestuser1.
        if(ThyngAccountManager.getInstance().isLoggedIn()){
            userName = ThyngAccountManager.getInstance().getCurrentUserName();
        } else {
            userName = "guestuser1";
        }
        // The request carries only the user name.
        GetSurfaceChannelsWithPromos surfaceChannelsRequest = new GetSurfaceChannelsWithPromos(userName);
        JSoapCallback soapChannelsCallback = new JSoapCallback() {
            @Override
            public void onSuccess(Object result) {
                // An empty answer is success with a null response, so callers must null-check
                // before calling hasChannelData.
                if(result == null){
                    //SUCCESS BUT WITH A NULL RESULT
                    if(channelsApiCallback != null){
                        channelsApiCallback.onSuccess(null);
                    }
                } else if(result instanceof GetSurfaceChannelsWithPromosResult){
                    //PARSE THE SUCCESS RESULT:
                    if(channelsApiCallback != null){
                        // The response is only built when someone listens, so nothing is exported
                        // for a null callback.
                        ChannelListResponse channelListResponse = new ChannelListResponse();
                        // The private field is set directly, which the enclosing class may do for
                        // its nested class.
                        channelListResponse.surfaceChannels = ((GetSurfaceChannelsWithPromosResult) result).exportAsSurfaceChannelList();
                        channelsApiCallback.onSuccess(channelListResponse);
                    }
                } else {
                    if(channelsApiCallback != null){
                        // Unlike the account calls, a wrong result type here is reported with code
                        // 3.
                        channelsApiCallback.onError(ThyngApiError.RESPONSE_TYPE_MATCH_ERROR, "Invalid channels format!");
                    }
                }
            }

            @Override
            public void onError(int error) {
                if(channelsApiCallback != null){
                    // Library error codes pass through unchanged.
                    channelsApiCallback.onError(error, "Invalid response for channel list!");
                }
            }
        };
        try {
            // The SOAP action is namespace plus method name, and the result is parsed as
            // GetSurfaceChannelsWithPromosResult.
            ThyngSOAPManager.get(getApiNameSpace(), getApiUrl(), CHANNELS_METHOD_NAME, getApiNameSpace()+CHANNELS_METHOD_NAME, surfaceChannelsRequest, GetSurfaceChannelsWithPromosResult.class, soapChannelsCallback);
        } catch (Exception e) {
            // A thrown exception is logged and reported with code 0.
            Timber.e(e, "Error fetching list of Thyng channels!");
            if(channelsApiCallback != null){
                channelsApiCallback.onError(0, "Error fetching list of Thyng channels!");
            }
        }
    }

    /*
        FETCH THE CHANNEL'S OBJECT'S DATA
     */

    public void getChannelObjectData(String channelName, final ChannelObjectDataResponseCallback objectDataApiCallback) {

        // Same guest fallback as getChannels.
        String userName; // DEFAULT USERNAME
        if(ThyngAccountManager.getInstance().isLoggedIn()){
            userName = ThyngAccountManager.getInstance().getCurrentUserName();
        } else {
            userName = "guestuser1";
        }
        // Sends the user name and the channel name as given; the channel name is not checked here.
        GetObjectsSurface2ChannelUrl surfaceChannelObjectDataRequest = new GetObjectsSurface2ChannelUrl(userName, channelName);
        JSoapCallback soapChannelsCallback = new JSoapCallback() {
            @Override
            public void onSuccess(Object result) {
                // Null is again success with a null response.
                if(result == null){
                    //SUCCESS BUT WITH A NULL RESULT
                    if(objectDataApiCallback != null){
                        objectDataApiCallback.onSuccess(null);
                    }
                } else if(result instanceof GetObjectsSurface2ChannelUrlResult){
                    //PARSE THE SUCCESS RESULT:
                    if(objectDataApiCallback != null){
                        ChannelObjectDataResponse objectDataResponse = new ChannelObjectDataResponse();
                        // Filled from the result's export, as in getChannels.
                        objectDataResponse.channelObjectData = ((GetObjectsSurface2ChannelUrlResult) result).exportAsChannelObjectDataList();
                        objectDataApiCallback.onSuccess(objectDataResponse);
                    }
                } else {
                    if(objectDataApiCallback != null){
                        // Wrong result types are code 3.
                        objectDataApiCallback.onError(ThyngApiError.RESPONSE_TYPE_MATCH_ERROR, "Invalid object data format!");
                    }
                }
            }

            @Override
            public void onError(int error) {
                if(objectDataApiCallback != null){
                    objectDataApiCallback.onError(error, "Invalid response for object data list!");
                }
            }
        };
        try {
            // Parsed as GetObjectsSurface2ChannelUrlResult.
            ThyngSOAPManager.get(getApiNameSpace(), getApiUrl(), CHANNEL_OBJECT_DATA_METHOD_NAME, getApiNameSpace()+CHANNEL_OBJECT_DATA_METHOD_NAME, surfaceChannelObjectDataRequest, GetObjectsSurface2ChannelUrlResult.class, soapChannelsCallback);
        } catch (Exception e) {
            Timber.e(e, "Error fetching list of Thyng surface object data!");
            if(objectDataApiCallback != null){
                objectDataApiCallback.onError(0, "Error fetching list of Thyng surface object data!");
            }
        }
    }


    /** Interfaces */

    public interface ChannelListResponseCallback extends ThyngApiCallback<ChannelListResponse>{

        /**
         * Receives null when the service answered with nothing.
         */
        @Override
        void onSuccess(ChannelListResponse response);

        @Override
        void onError(int errorCode, String message);
    }

    public interface ChannelObjectDataResponseCallback extends ThyngApiCallback<ChannelObjectDataResponse>{

        /**
         * Receives null when the service answered with nothing.
         */
        @Override
        void onSuccess(ChannelObjectDataResponse response);

        @Override
        void onError(int errorCode, String message);
    }

    /** Response Objects */

    public static class ChannelListResponse {
        private List<ThyngSurfaceChannelWithPromos> surfaceChannels;

        public List<ThyngSurfaceChannelWithPromos> getSurfaceChannels() {
            return surfaceChannels;
        }

        /**
         * False for both a null list and an empty one, so one check covers the no-data case.
         */
        public boolean hasChannelData(){
            return (surfaceChannels != null && ! surfaceChannels.isEmpty());
        }
    }

    public static class ChannelObjectDataResponse {
        private List<ThyngSurfaceObjectData> channelObjectData;

        public List<ThyngSurfaceObjectData> getChannelObjectData() {
            return channelObjectData;
        }

        /**
         * Same null-or-empty check for the object data list.
         */
        public boolean hasChannelObjectData(){
            return (channelObjectData != null && ! channelObjectData.isEmpty());
        }
    }
}
