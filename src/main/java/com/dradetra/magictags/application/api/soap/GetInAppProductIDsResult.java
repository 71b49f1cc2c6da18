/*
 * Response body for the product id lookup. The annotated array is filled from the response
 * elements, and the class then offers three views of it: a presence check, a copied list of raw
 * entries, and a list converted to ThyngInAppProductIDs. Both list methods return null, not an
 * empty list, when nothing is there.
 */
package com.dradetra.magictags.application.api.soap;

import com.dradetra.magictags.application.api.models.ThyngInAppProductIDs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapResField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetInAppProductIDsResult {
    @JSoapResField(name = "LFProductIDWithThumbnail")
    private LFProductID[] productIDs;

    public boolean hasProductIDs()
    {
        return productIDs != null && productIDs.length > 0;
    }

    public LFProductID[] getProductIDs() {
        return productIDs;
    }

    /**
     * Returns a new ArrayList copied from the array, so callers can change the list without
     * touching the field. It returns null when the array is null or has length zero.
     */
    public List<LFProductID> getProductIDsAsList()
    {
        if(!hasProductIDs())
            return null;

        return new ArrayList<>(Arrays.asList(productIDs));
    }

    /**
     * Converts every raw entry and keeps each non-null result. Callers must check for null,
     * because it returns null both when there are no entries and when no conversion produced a
     * result.
     */
    public List<ThyngInAppProductIDs> exportAsProductIDsList()
    {
        if(!hasProductIDs())
            return null;

        List<ThyngInAppProductIDs> justCreatedList = new ArrayList<>();

        for(LFProductID rawProductID: productIDs)
        {
            ThyngInAppProductIDs thyngProductIDs = rawProductID.exportAsThyngInAppProductIDs();
            if(thyngProductIDs != null)
                justCreatedList.add(thyngProductIDs);
        }

        if(!justCreatedList.isEmpty())
            return justCreatedList;
        else
            return null;
    }

    @JSoapClass(namespace = "http://tempuri.org/")
    public static class LFProductID{

        @JSoapResField(name = "productid")
        private String productId;

        @JSoapResField(name = "alreadypurchased")
        private String alreadyPurchased;

        @JSoapResField(name = "thumbnail")
        private String imageUrl;

        public LFProductID(){}

        public String getProductId() {
            return productId;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        /**
         * The purchased flag arrives as text and is parsed here, so "1" becomes 1 and a missing
         * value becomes 0. Text that is not an integer makes parseInt throw NumberFormatException,
         * which also escapes from the list export.
         */
        public int getAlreadyPurchased() {
            return alreadyPurchased == null? 0 : Integer.parseInt(this.alreadyPurchased);
        }

        public ThyngInAppProductIDs exportAsThyngInAppProductIDs()
        {
            // The purchased value is passed through the parsing getter, so it reaches the model as
            // an int.
            ThyngInAppProductIDs output = new ThyngInAppProductIDs(this.productId, this.getAlreadyPurchased(), this.imageUrl);
            return output;
        }
    }
}
