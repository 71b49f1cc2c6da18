/*
 * Response body listing surface targets. Raw LFTargetData entries are bound from the response and
 * can be read as an array, as a copied list, or as ThyngTargetData models. During conversion the
 * width and height text is parsed into floats, and an entry whose size fails to parse is dropped.
 * The list methods return null whenever they would otherwise be empty.
 */
package com.dradetra.magictags.application.api.soap;

import com.dradetra.magictags.application.api.models.ThyngTargetData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapResField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetTargetDataResult {

    @JSoapResField(name = "SurfaceTarget")
    private LFTargetData[] targetData;

    public boolean hasTargetData()
    {
        return targetData != null && targetData.length > 0;
    }

    public LFTargetData[] getTargetData() {
        return targetData;
    }

    /**
     * Copies the array into a new ArrayList so callers can change the list freely. It returns null
     * when the array is null or has length zero.
     */
    public List<LFTargetData> getTargetDataAsList()
    {
        if(!hasTargetData())
            return null;

        return new ArrayList<>(Arrays.asList(targetData));
    }

    /**
     * Converts each entry in array order. An entry is left out when its export returns null, which
     * happens when the width or height text does not parse.
     */
    public List<ThyngTargetData> exportAsTargetDataList()
    {
        if(!hasTargetData())
            return null;

        List<ThyngTargetData> justCreatedList = new ArrayList<>();

        for(LFTargetData rawTargetData: targetData)
        {
            ThyngTargetData thyngTargetData = rawTargetData.exportAsThyngTargetData();

            if(thyngTargetData != null)
                justCreatedList.add(thyngTargetData);
        }

        // Returning null when every entry was dropped means a response of only malformed sizes
        // looks the same as one with no targets.
        if(!justCreatedList.isEmpty())
            return justCreatedList;
        else
            return null;
    }


    @JSoapClass(namespace = "http://tempuri.org/")
    public static class LFTargetData
    {
        @JSoapResField(name = "SurfaceTarget")
        private String surfaceTargetName;

        @JSoapResField(name = "targetimageurl")
        private String targetImageUrl;

        @JSoapResField(name = "targetprivate")
        private String targetPrivate;

        @JSoapResField(name = "targetloadonce")
        private String targetLoadOnce;

        @JSoapResField(name = "objectnametodisplay")
        private String objectNameToDisplay;

        @JSoapResField(name = "targetwidth")
        private String targetWidth;

        @JSoapResField(name = "targetheight")
        private String targetHeight;

        public LFTargetData() { }

        public String getSurfaceTargetName() {
            return surfaceTargetName;
        }

        public String getTargetImageUrl() {
            return targetImageUrl;
        }

        public String getTargetPrivate() {
            return targetPrivate;
        }

        public String getTargetLoadOnce() {
            return targetLoadOnce;
        }

        public String getObjectNameToDisplay() {
            return objectNameToDisplay;
        }

        /**
         * The width is stored as text and parsed on each call, so "120.5" gives 120.5f and a
         * missing value gives 0. Text that is not a number throws NumberFormatException.
         */
        public float getTargetWidth() {
            return targetWidth == null? 0.00f : Float.parseFloat(this.targetWidth);
        }

        /**
         * Parsed the same way as the width: a null value gives 0, and text that is not a number
         * throws NumberFormatException.
         */
        public float getTargetHeight() {
            return targetHeight == null? 0.00f : Float.parseFloat(this.targetHeight);
        }

        public ThyngTargetData exportAsThyngTargetData()
        {
            // Width and height go through the parsing getters, so a malformed size gives null and
            // the list export skips this target.
            ThyngTargetData output;
            try {
                output = new ThyngTargetData(this.targetImageUrl, this.targetPrivate, this.targetLoadOnce,
                                    this.objectNameToDisplay, this.getTargetWidth(), this.getTargetHeight());
            } catch (NumberFormatException e) {
                // A null return is how a malformed size reaches exportAsTargetDataList, which then
                // skips the entry.
                output = null;
            }

            return output;
        }
    }
}
