/*
 * Declares only configuration and types for the surface-channel promotions call: its own URL, a
 * callback interface and a response wrapper. No request is sent from here.
 */
package com.dradetra.magictags.application.api;

import com.dradetra.magictags.application.api.models.ThyngSurfaceChannelWithPromos;

import java.util.List;

public class ThyngChannelPromosApi extends ThyngBaseApi {

    /**
     * Constants:
     */

    //LOGGING TAGS
    public static final String TAG = "Thyng_In_Channel_Promotions_API";

    //Thyng API URLS:
    private static final String PREMIUM_CHANNEL_PROMO_API_URL
            = "https://api.service.example/mtwebservice8q2.asmx";

    //METHOD NAME:
    private static final String CHANNEL_PROMOS_METHOD_NAME = "GetSurfaceChannelsWithPromos";



    @Override
    protected String getApiUrl() {
        // Overrides the inherited URL with this class's own constant.
        return PREMIUM_CHANNEL_PROMO_API_URL;
    }


    /** Interfaces */

    public interface ChannelPromoResponseCallback extends ThyngApiCallback<PromotionsListResponse>{

        @Override
        void onSuccess(PromotionsListResponse response);

        @Override
        void onError(int errorCode, String message);
    }

    /** Response Objects */

    public static class PromotionsListResponse {
        private List<ThyngSurfaceChannelWithPromos> promotions;

        public List<ThyngSurfaceChannelWithPromos> getPromotions() {
            return promotions;
        }

        /**
         * False when the list is null or empty, so callers need only this check before reading
         * promotions.
         */
        public boolean hasPromotions(){
            return (promotions != null && ! promotions.isEmpty());
        }
    }
}
