/*
 * Deprecated holder for a channel's name, image URL and premium value, each kept as a string
 * exactly as passed to the constructor. There are no setters, so the values are fixed at
 * construction.
 */
package com.dradetra.magictags.application.api.models;

@Deprecated
public class ThyngSurfaceChannel {

    private String channelName;
    private String channelImageUrl;
    /**
     * Kept as a String rather than a boolean; this class never parses it.
     */
    private String channelPremium;

    public ThyngSurfaceChannel(String channelName, String channelImageUrl, String channelPremium) {
        this.channelName = channelName;
        this.channelImageUrl = channelImageUrl;
        this.channelPremium = channelPremium;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelImageUrl() {
        return channelImageUrl;
    }

    public String getChannelPremium() {
        return channelPremium;
    }

}
