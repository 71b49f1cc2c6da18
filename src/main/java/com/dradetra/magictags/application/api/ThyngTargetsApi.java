/*
 * Fetches the list of surface targets from a SOAP web service, for the logged-in user or with no
 * user name when nobody is logged in. getTargets builds a GetSurfaceTargets request, wraps the
 * caller's TargetListResponseCallback in a JSoapCallback adapter, and passes both with the
 * endpoint from getApiUrl to ThyngSOAPManager.get. The adapter converts a GetTargetDataResult into
 * a TargetListResponse. It sends wrong result types, transport error codes and exceptions raised
 * while starting the call to onError.
 */
package com.dradetra.magictags.application.api;

import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.api.models.ThyngTargetData;
import com.dradetra.magictags.application.api.soap.GetSurfaceTargets;
import com.dradetra.magictags.application.api.soap.GetTargetDataResult;

import java.util.List;

import pt.joaocruz04.lib.misc.JSoapCallback;

import timber.log.Timber;

public class ThyngTargetsApi extends ThyngBaseApi {
    public static final String TAG = "Thyng_Targets_API";

    private static final String API_FULL_URL = "https://app.arservice.example/mtwebservice8j.asmx";
    private static final String TARGETS_METHOD_NAME = "GetSurfaceTargets";
    private static final String SOAP_API_ACTION_URL = "http://tempuri.org/GetSurfaceTargets";

    public interface TargetListResponseCallback extends ThyngApiCallback<TargetListResponse> {
        void onSuccess(TargetListResponse targetListResponse);

        void onError(int errorCode, String errorMessage);
    }

    public static class TargetListResponse {
        /**
         * Filled only by the adapter in getTargets through exportAsTargetDataList; otherwise it
         * stays null.
         */
        private List<ThyngTargetData> surfaceTargets;

        public List<ThyngTargetData> getSurfaceTargets() {
            return surfaceTargets;
        }

        /**
         * A null list and an empty list both give false.
         */
        public boolean hasTargetData() {
            return surfaceTargets != null && !surfaceTargets.isEmpty();
        }
    }

    @Override
    protected String getApiUrl() {
        return API_FULL_URL;
    }

    public void getTargets(final TargetListResponseCallback targetsApiCallback) {
        // Stays null when logged out, so the request is sent without a user name.
        String currentUsername = null;
        if (ThyngAccountManager.getInstance().isLoggedIn()) {
            currentUsername = ThyngAccountManager.getInstance().getCurrentUserName();
        }

        final GetSurfaceTargets surfaceTargetsRequest = new GetSurfaceTargets(currentUsername);

        JSoapCallback soapTargetsCallback = new JSoapCallback() {

            @Override
            public void onSuccess(Object result) {
                // A null result is reported as a success with a null response, not as an error.
                if (result == null) {
                    if (targetsApiCallback != null)
                        targetsApiCallback.onSuccess(null);
                } else {
                    // A result of any other class goes to onError with
                    // ThyngApiError.RESPONSE_TYPE_MATCH_ERROR.
                    if (result instanceof GetTargetDataResult) {
                        if (targetsApiCallback != null) {
                            TargetListResponse targetListResponse = new TargetListResponse();
                            targetListResponse.surfaceTargets = ((GetTargetDataResult) result).exportAsTargetDataList();
                            targetsApiCallback.onSuccess(targetListResponse);
                        }
                    } else {
                        if (targetsApiCallback != null)
                            targetsApiCallback.onError(ThyngApiError.RESPONSE_TYPE_MATCH_ERROR, "Invalid target format!");
                    }
                }
            }

            @Override
            public void onError(int code) {
                // Passes the transport's error code through unchanged.
                if (targetsApiCallback != null)
                    targetsApiCallback.onError(code, "Invalid response for target list!");
            }
        };

        try {
            // The SOAP action is the base namespace joined directly to the method name.
            ThyngSOAPManager.get(getApiNameSpace(), getApiUrl(), TARGETS_METHOD_NAME,
                    getApiNameSpace() + TARGETS_METHOD_NAME, surfaceTargetsRequest, GetTargetDataResult.class,
                    soapTargetsCallback);
        } catch (Exception e) {
            // An exception raised while starting the call is logged and then reported through
            // onError with code 0.
            Timber.e(e, "Error fetching list of Thyng targets!");
            if (targetsApiCallback != null)
                targetsApiCallback.onError(0, "Error fetching list of Thyng targets!");
        }
    }

}
