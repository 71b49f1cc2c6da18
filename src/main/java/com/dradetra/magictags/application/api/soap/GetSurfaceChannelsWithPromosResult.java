/*
 * Response body listing surface channels, each carrying up to three promotions. The raw entries
 * are bound from the response, and then either copied into a list as they are or converted into
 * ThyngSurfaceChannelWithPromos models. Both list methods return null rather than an empty list.
 */
package com.dradetra.magictags.application.api.soap;

import com.dradetra.magictags.application.api.models.ThyngSurfaceChannelWithPromos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapResField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetSurfaceChannelsWithPromosResult {
    /**
     * The array is bound under this result element name, not under the name of the item class.
     */
    @JSoapResField(name = "GetSurfaceChannelsWithPromotionsResult")
    private LFSurfaceChannelWithPromotions[] surfaceChannels;

    public boolean hasChannelData()
    {
        return surfaceChannels != null && surfaceChannels.length > 0;
    }

    public LFSurfaceChannelWithPromotions[] getSurfaceChannels() {
        return surfaceChannels;
    }

    /**
     * Returns a new ArrayList copied from the array, or null when there is no channel data.
     */
    public List<LFSurfaceChannelWithPromotions> getSurfaceChannelsAsList()
    {
        if(!hasChannelData())
            return null;

        return new ArrayList<>(Arrays.asList(surfaceChannels));
    }

    /**
     * Converts each entry in array order and keeps the non-null results. Callers must treat a null
     * return as "no channels", because it is returned both for missing input and when no entry
     * converts.
     */
    public List<ThyngSurfaceChannelWithPromos> exportAsSurfaceChannelList()
    {
        if(!hasChannelData())
            return null;

        List<ThyngSurfaceChannelWithPromos> justCreatedList = new ArrayList<>();

        for(LFSurfaceChannelWithPromotions promotion: surfaceChannels)
        {
            ThyngSurfaceChannelWithPromos thyngPromotions = promotion.exportAsThyngInAppPromotions();
            if(thyngPromotions != null)
                justCreatedList.add(thyngPromotions);
        }

        if(!justCreatedList.isEmpty())
            return justCreatedList;
        else
            return null;
    }

    @JSoapClass(namespace = "http://tempuri.org/")
    public static class LFSurfaceChannelWithPromotions {
        @JSoapResField(name = "channelname")
        private String channelName;

        @JSoapResField(name = "channelpremium")
        private String channelPremium;

        @JSoapResField(name = "channelimageurl")
        private String channelImageUrl;

        /**
         * Each of the three promotions is a pair of fields, an id and a text, and both stay as raw
         * strings.
         */
        @JSoapResField(name = "p1id")
        private String promo1ID;

        @JSoapResField(name = "p1")
        private String promo1;

        @JSoapResField(name = "p2id")
        private String promo2ID;

        @JSoapResField(name = "p2")
        private String promo2;

        @JSoapResField(name = "p3id")
        private String promo3ID;

        @JSoapResField(name = "p3")
        private String promo3;

        public LFSurfaceChannelWithPromotions(){ }

        public String getChannelName() {
            return channelName;
        }

        public String getChannelImageUrl() {
            return channelImageUrl;
        }

        public String getChannelPremium() {
            return channelPremium;
        }

        public String getPromo1() {
            return promo1;
        }

        public String getPromo1ID() {
            return promo1ID;
        }

        public String getPromo2() {
            return promo2;
        }

        public String getPromo2ID() {
            return promo2ID;
        }

        public String getPromo3() {
            return promo3;
        }

        public String getPromo3ID() {
            return promo3ID;
        }

        /**
         * The model receives each promotion's text before its id (promo1, then promo1ID), the
         * reverse of the field order here. Keep that order if either constructor changes.
         */
        public ThyngSurfaceChannelWithPromos exportAsThyngInAppPromotions() {

            return new ThyngSurfaceChannelWithPromos(this.channelName, this.channelImageUrl,
                    this.channelPremium, this.promo1, this.promo1ID, this.promo2, this.promo2ID, this.promo3, this.promo3ID);
        }
    }
}
