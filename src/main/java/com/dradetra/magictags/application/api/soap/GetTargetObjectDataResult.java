/*
 * Holds a SOAP response's array of target-object records and converts them into the app's
 * ThyngTargetObjectData model. The annotations map the array and each nested LFTargetObjectData
 * field to named response elements. Callers can test for data, copy the raw records into a list,
 * or export converted models; every accessor except getTargetData returns null rather than an
 * empty list when there is nothing to return.
 */
package com.dradetra.magictags.application.api.soap;

import com.dradetra.magictags.application.api.models.ThyngTargetObjectData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapResField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetTargetObjectDataResult {

    @JSoapResField(name = "LFSurfaceObjectUrl")
    private LFTargetObjectData[] targetObjectData;

    /**
     * True only for a non-null array with at least one record; the list methods below depend on it
     * to return null instead of an empty list.
     */
    public boolean hasTargetObjectData() {
        return targetObjectData != null && targetObjectData.length > 0;
    }

    public LFTargetObjectData[] getTargetData() {
        return targetObjectData;
    }

    public List<LFTargetObjectData> getTargetObjectDataAsList() {
        // The result is a new ArrayList copy, so adding or removing items does not change the
        // backing array.
        return !hasTargetObjectData() ? null : new ArrayList<>(Arrays.asList(targetObjectData));
    }

    public List<ThyngTargetObjectData> exportAsTargetObjectDataList() {
        if (hasTargetObjectData()) {
            List<ThyngTargetObjectData> list = new ArrayList<>();
            for (LFTargetObjectData rawTargetObjectData : targetObjectData) {
                ThyngTargetObjectData thyngTargetObjectData = rawTargetObjectData.exportAsThyngTargetObjectData();
                // Records whose conversion yields null are left out.
                if (thyngTargetObjectData != null) {
                    list.add(thyngTargetObjectData);
                }
            }
            // If every record was dropped, for example three records that all converted to null,
            // the method returns null, so callers must check for null.
            if (!list.isEmpty()) {
                return list;
            }
        }
        return null;
    }

    @JSoapClass(namespace = "http://tempuri.org/")
    public static class LFTargetObjectData {

        @JSoapResField(name = "LFSurfaceObjectUrl")
        private String surfaceTargetObject;

        @JSoapResField(name = "photoid")
        private String photoID;

        @JSoapResField(name = "photourl")
        private String photoURL;

        @JSoapResField(name = "videourl")
        private String videoURL;

        @JSoapResField(name = "surfaceobjecturl")
        private String surfaceObjectURL;

        @JSoapResField(name = "targetdescription")
        private String targetDescription;

        @JSoapResField(name = "surfaceobjecttype")
        private String surfaceObjectType;

        @JSoapResField(name = "surfaceobjecton")
        private String surfaceObjectOn;

        public String getSurfaceTargetObject() {
            return surfaceTargetObject;
        }

        public String getPhotoID() {
            return photoID;
        }

        public String getPhotoURL() {
            return photoURL;
        }

        public String getVideoURL() {
            return videoURL;
        }

        public String getSurfaceObjectURL() {
            return surfaceObjectURL;
        }

        public String getTargetDescription() {
            return targetDescription;
        }

        public String getSurfaceObjectType() {
            return surfaceObjectType;
        }

        public String getSurfaceObjectOn() {
            return surfaceObjectOn;
        }

        /**
         * Passes seven of the eight fields in the constructor's parameter order and leaves out
         * surfaceTargetObject; the order must match ThyngTargetObjectData's constructor.
         */
        public ThyngTargetObjectData exportAsThyngTargetObjectData() {
            return new ThyngTargetObjectData(photoID,
                    photoURL,
                    videoURL,
                    surfaceObjectURL,
                    targetDescription,
                    surfaceObjectType,
                    surfaceObjectOn);
        }
    }



}
