/*
 * Plain Firebase database record for a slider entry; stored keys with no matching public field are
 * skipped when read.
 */
package com.dradetra.magictags.application.data;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class ThyngSliderItem {
    public String name;
    public String description;
    public String imageUrl;
    public String productId;
    public int order;
    public boolean enabled;
}
