/*
 * Holds one in-app product as returned by the product ID service: its ID, an int already-purchased
 * value and an image URL, all set once in the constructor and read through getters only.
 */
package com.dradetra.magictags.application.api.models;

public class ThyngInAppProductIDs {

    private String productID;
    /**
     * Stored as an int exactly as passed; this class gives no meaning to its values.
     */
    private int alreadyPurchased;
    private String imageUrl;

    public ThyngInAppProductIDs(String productID, int alreadyPurchased, String imageUrl) {
        this.productID = productID;
        this.alreadyPurchased = alreadyPurchased;
        this.imageUrl = imageUrl;
    }

    public String getProductID() {
        return productID;
    }

    public int getAlreadyPurchased() {
        return alreadyPurchased;
    }

    public String getImageUrl() {
        return imageUrl;
    }

}
