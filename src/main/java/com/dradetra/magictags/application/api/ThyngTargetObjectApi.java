/*
 * Requests the data for one target object from a SOAP web service and returns it to a callback
 * together with the caller's context. getTargetObject builds a GetSurfaceTargetObject request from
 * the object ID, wraps the caller's TargetObjectListResponseCallback in a JSoapCallback adapter
 * and passes both to ThyngSOAPManager.get. Each call's adapter captures the targetImageIndex and
 * anchor passed to that call and returns them unchanged on success or error. A caller that issues
 * several requests can therefore tell which reply belongs to which image.
 */
package com.dradetra.magictags.application.api;

import com.google.ar.core.Anchor;
import com.dradetra.magictags.application.api.models.ThyngTargetObjectData;
import com.dradetra.magictags.application.api.soap.GetSurfaceTargetObject;
import com.dradetra.magictags.application.api.soap.GetTargetObjectDataResult;

import java.util.List;

import pt.joaocruz04.lib.misc.JSoapCallback;

import timber.log.Timber;

public class ThyngTargetObjectApi extends ThyngBaseApi {
    public static final String TAG = "Thyng_Target_Object_API";

    private static final String API_FULL_URL = "https://app.arservice.example/mtwebservice8h.asmx";
    private static final String TARGETS_METHOD_NAME = "GetObjectSurface2GuidUrl";
    private static final String SOAP_API_ACTION_URL = "http://tempuri.org/GetObjectSurface2GuidUrl";

    private Anchor centerTargetAnchor;

    /**
     * Does not extend ThyngApiCallback; its methods add the request's image index, and on success
     * its anchor, to the usual arguments.
     */
    public interface TargetObjectListResponseCallback {
        void onSuccess(TargetObjectListResponse targetObjectListResponse, int targetImageIndex, Anchor centerTargetAnchor);

        void onError(int errorCode, String errorMessage, int targetImageIndex);
    }

    public static class TargetObjectListResponse {
        private List<ThyngTargetObjectData> surfaceTargetObject;

        public List<ThyngTargetObjectData> getSurfaceTargetObject() {
            return surfaceTargetObject;
        }

        /**
         * A null list and an empty list both give false.
         */
        public boolean hasTargetObjectData() {
            return surfaceTargetObject != null && !surfaceTargetObject.isEmpty();
        }
    }

    @Override
    protected String getApiUrl() {
        return API_FULL_URL;
    }

    public void getTargetObject(String targetObjectId, final int targetImageIndex, final Anchor centerTargetAnchor, final TargetObjectListResponseCallback targetObjectApiCallback) {
        // Only the object ID goes into the request; the index and anchor stay on the client and
        // are returned through the callback.
        final GetSurfaceTargetObject surfaceTargetObjectRequest = new GetSurfaceTargetObject(targetObjectId);
        // The callbacks report the anchor of their own call; the instance keeps the latest one.
        this.centerTargetAnchor = centerTargetAnchor;

        JSoapCallback soapTargetObjectCallback = new JSoapCallback() {

            @Override
            public void onSuccess(Object result) {
                // A null result counts as a success with a null response, so onSuccess must accept
                // a null first argument.
                if (result == null) {
                    if (targetObjectApiCallback != null)
                        targetObjectApiCallback.onSuccess(null, targetImageIndex, centerTargetAnchor);
                } else {
                    // A result of the wrong class is reported with
                    // ThyngApiError.RESPONSE_TYPE_MATCH_ERROR and the request's index.
                    if (result instanceof GetTargetObjectDataResult) {
                        if (targetObjectApiCallback != null) {
                            TargetObjectListResponse targetObjectListResponse = new TargetObjectListResponse();
                            targetObjectListResponse.surfaceTargetObject = ((GetTargetObjectDataResult) result).exportAsTargetObjectDataList();
                            targetObjectApiCallback.onSuccess(targetObjectListResponse, targetImageIndex, centerTargetAnchor);
                        }
                    } else {
                        if (targetObjectApiCallback != null)
                            targetObjectApiCallback.onError(ThyngApiError.RESPONSE_TYPE_MATCH_ERROR, "Invalid target object format!", targetImageIndex);
                    }
                }
            }

            @Override
            public void onError(int code) {
                // Error callbacks carry the image index but not the anchor.
                if (targetObjectApiCallback != null)
                    targetObjectApiCallback.onError(code, "Invalid response for target objectlist!", targetImageIndex);
            }
        };

        try {
            // The SOAP action passed here is the base namespace followed directly by the method
            // name.
            ThyngSOAPManager.get(getApiNameSpace(), getApiUrl(), TARGETS_METHOD_NAME,
                    getApiNameSpace() + TARGETS_METHOD_NAME, surfaceTargetObjectRequest, GetTargetObjectDataResult.class,
                    soapTargetObjectCallback);
        } catch (Exception e) {
            // An exception thrown while starting the call is logged and then reported through
            // onError with code 0 and the same image index.
            Timber.e(e, "Error fetching list of Thyng targets!");
            if (targetObjectApiCallback != null)
                targetObjectApiCallback.onError(0, "Error fetching object for target!", targetImageIndex);
        }

    }
}
