/*
 * Fetches the list of in-app product IDs from a SOAP web service and hands it to a callback the
 * caller supplies. getProductIDs builds a GetInAppProductIDs request and wraps the caller's
 * ProductIDsListResponseCallback in a JSoapCallback adapter. It passes both to
 * ThyngSOAPManager.get, together with the endpoint from getApiUrl and the namespace from the base
 * class. The adapter turns a GetInAppProductIDsResult into a ProductIDsListResponse. A wrong
 * result type, a transport error code or an exception thrown while starting the call all end in
 * onError.
 */
package com.dradetra.magictags.application.api;

import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.api.models.ThyngInAppProductIDs;
import com.dradetra.magictags.application.api.soap.GetInAppProductIDs;
import com.dradetra.magictags.application.api.soap.GetInAppProductIDsResult;

import java.util.List;

import pt.joaocruz04.lib.misc.JSoapCallback;

import timber.log.Timber;

public class ThyngInAppProductIDsApi extends ThyngBaseApi {
    public static final String TAG = "Thyng_In_App_Product_IDs_API";

    private static final String PREMIUM_PRODUCT_LIST_API_URL = "https://app.arservice.example/mtwebservice8r2.asmx";
    private static final String PRODUCT_ID_WITH_THUMBNAIL_METHOD_NAME = "GetProductIDsWithThumbnailAndTest";


    /**
     * Callback for the In-App Product IDs request.
     */
    public interface ProductIDsListResponseCallback extends ThyngApiCallback<ProductIDsListResponse> {
        void onSuccess(ProductIDsListResponse productIDsListResponse);

        void onError(int errorCode, String errorMessage);


    }

    /**
     * The API Response POJO
     */
    public static class ProductIDsListResponse {
        /**
         * Set only by the SOAP adapter in getProductIDs through exportAsProductIDsList, and never
         * assigned anywhere else, so it can stay null.
         */
        private List<ThyngInAppProductIDs> productIDs;

        public List<ThyngInAppProductIDs> getProductIDs() {
            return productIDs;
        }


        /**
         * <p><b><font color="#0091FF">Utility method.</font></b></p>
         *
         * @return true if the response holds at least one product ID
         */
        public boolean hasProductIDs() {
            // A null list and an empty list both give false, so callers can test this instead of
            // checking getProductIDs for null.
            return productIDs != null && !productIDs.isEmpty();
        }

    }


    @Override
    protected String getApiUrl() {
        return PREMIUM_PRODUCT_LIST_API_URL;
    }

    /**
     * <p>Call the method to retrieve the list of In-App Product IDs. The user name is sent only when an account is logged in.
     *
     * @param productIDsApiCallback receives the response or the error
     */
    public void getProductIDs(final ProductIDsListResponseCallback productIDsApiCallback) {
        // Stays null when no account is logged in, so in that case the request carries no user
        // name.
        String currentUsername = null;
        if (ThyngAccountManager.getInstance().isLoggedIn()) {
            currentUsername = ThyngAccountManager.getInstance().getCurrentUserName();
        }

        final GetInAppProductIDs productIDsRequest = new GetInAppProductIDs(currentUsername, "YOUR_API_KEY", "0");

        JSoapCallback soapProductIDsCallback = new JSoapCallback() {

            @Override
            public void onSuccess(Object o) {
                // A null SOAP result is reported as a success with a null response rather than as
                // an error, so the caller's onSuccess must accept a null argument, not only an
                // empty list.
                if (o == null) {
                    if (productIDsApiCallback != null)
                        productIDsApiCallback.onSuccess(null);
                } else {
                    // Any result object that is not the expected class goes to onError with the
                    // literal code 3.
                    if (o instanceof GetInAppProductIDsResult) {
                        // With a null caller callback the result is not converted at all; each
                        // path in this adapter checks the callback for null before using it.
                        if (productIDsApiCallback != null) {
                            ProductIDsListResponse productIDsListResponse = new ProductIDsListResponse();
                            productIDsListResponse.productIDs = ((GetInAppProductIDsResult) o).exportAsProductIDsList();

                            productIDsApiCallback.onSuccess(productIDsListResponse);
                        }
                    } else {
                        if (productIDsApiCallback != null)
                            productIDsApiCallback.onError(3, "Invalid Product ID format!");
                    }
                }
            }

            @Override
            public void onError(int code) {
                if (productIDsApiCallback != null)
                    productIDsApiCallback.onError(code, "Invalid response for Product ID list!");
            }
        };

        try {
            // The SOAP action is the base class namespace joined directly to the method name, with
            // no separator added here.
            ThyngSOAPManager.get(getApiNameSpace(), getApiUrl(), PRODUCT_ID_WITH_THUMBNAIL_METHOD_NAME,
                    getApiNameSpace() + PRODUCT_ID_WITH_THUMBNAIL_METHOD_NAME, productIDsRequest, GetInAppProductIDsResult.class,
                    soapProductIDsCallback);
        } catch (Exception e) {
            // An exception thrown while starting the request is logged and then reported through
            // onError with code 0, so the caller gets it the same way as other failures.
            Timber.e(e, "Error fetching list of Product IDs!");
            if (productIDsApiCallback != null)
                productIDsApiCallback.onError(0, "Error fetching list of Product IDs!");
        }
    }
}
