/*
 * Response body listing surface channels. It offers a presence check, a copied list of raw
 * LFSurfaceChannel entries, and a list of ThyngSurfaceChannel models built from each entry. Both
 * list methods return null when the array is null or has no elements.
 */
package com.dradetra.magictags.application.api.soap;

import com.dradetra.magictags.application.api.models.ThyngSurfaceChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapResField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetSurfaceChannelsResult{

    @JSoapResField(name = "LFSurfaceChannel")
    private LFSurfaceChannel[] surfaceChannels;

    public boolean hasChannelData()
    {
        return surfaceChannels != null && surfaceChannels.length > 0;
    }

    public LFSurfaceChannel[] getSurfaceChannels() {
        return surfaceChannels;
    }

    /**
     * Copies the array into a new ArrayList, so changes to the list do not reach the field. It
     * returns null when there is no channel data.
     */
    public List<LFSurfaceChannel> getSurfaceChannelsAsList()
    {
        if(!hasChannelData())
            return null;

        return new ArrayList<>(Arrays.asList(surfaceChannels));
    }

    /**
     * Converts each raw channel in array order and skips any null result. It returns null instead
     * of an empty list when nothing is collected.
     */
    public List<ThyngSurfaceChannel> exportAsSurfaceChannelList()
    {
        if(!hasChannelData())
            return null;

        List<ThyngSurfaceChannel> justCreatedList = new ArrayList<>();

        for(LFSurfaceChannel rawChannelData: surfaceChannels)
        {
            ThyngSurfaceChannel surfaceChannel = rawChannelData.exportAsThyngSurfaceChannel();
            if(surfaceChannel != null)
                justCreatedList.add(surfaceChannel);
        }

        if(!justCreatedList.isEmpty())
            return justCreatedList;
        else
            return null;
    }

    @JSoapClass(namespace = "http://tempuri.org/")
    public static class LFSurfaceChannel{

        @JSoapResField(name = "channelname")
        private String channelName;

        @JSoapResField(name = "channelpremium")
        private String channelPremium;

        @JSoapResField(name = "channelimageurl")
        private String channelImageUrl;

        public LFSurfaceChannel(){}

        public String getChannelName() {
            return channelName;
        }

        public String getChannelImageUrl() {
            return channelImageUrl;
        }

        public String getChannelPremium() {
            return channelPremium;
        }

        /**
         * Passes the premium flag through as raw text, unparsed. Note the argument order: the
         * image url comes before the premium flag.
         */
        public ThyngSurfaceChannel exportAsThyngSurfaceChannel()
        {
            return new ThyngSurfaceChannel(this.channelName, this.channelImageUrl,
                                                         this.channelPremium);
        }
    }
}
