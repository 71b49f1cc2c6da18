/*
 * Holds one channel together with up to three promo entries, each a promo string paired with an
 * ID, all set once in the constructor. The constructor also builds promoList, an ordered list of
 * the non-empty promo strings, so callers can loop over the promos without checking each slot. The
 * list keeps slot order 1, 2, 3 and drops empty slots, so a list position need not match a slot
 * number.
 */
package com.dradetra.magictags.application.api.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ThyngSurfaceChannelWithPromos {

    private String channelName;
    private String channelImageUrl;
    private String channelPremium;
    private String promo1;
    private String promo1ID;
    private String promo2;
    private String promo2ID;
    private String promo3;
    private String promo3ID;
    /**
     * Initialised at its declaration so it already exists when the constructor calls
     * buildPromoList; the promo IDs are never added to it.
     */
    private List<String> promoList = new ArrayList<>();


    public ThyngSurfaceChannelWithPromos(String channelName, String channelImageUrl, String channelPremium, String promo1, String promo1ID, String promo2, String promo2ID, String promo3, String promo3ID) {
        this.channelName = channelName;
        this.channelImageUrl = channelImageUrl;
        this.channelPremium = channelPremium;
        this.promo1 = promo1;
        this.promo1ID = promo1ID;
        this.promo2 = promo2;
        this.promo2ID = promo2ID;
        this.promo3 = promo3;
        this.promo3ID = promo3ID;

        // Must run after the promo fields are assigned because it reads them; run earlier, it
        // would see only nulls and leave the list empty.
        buildPromoList();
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

    public List<String> getPromoList() {
        // Returns the internal list itself, so changes a caller makes to it show up in this
        // object.
        return promoList;
    }

    private void buildPromoList(){
        // TextUtils.isEmpty treats both null and "" as empty. For example, promos "A", "" and "C"
        // give ["A", "C"], so index 1 holds promo3 and its ID is promo3ID.
        if(!TextUtils.isEmpty(promo1))
            promoList.add(promo1);
        if(!TextUtils.isEmpty(promo2))
            promoList.add(promo2);
        if(!TextUtils.isEmpty(promo3))
            promoList.add(promo3);
    }
}
