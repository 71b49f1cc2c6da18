/*
 * Response body listing the surface objects of a channel. Each raw LFSurfaceObjectUrl entry is
 * turned into a ThyngSurfaceObjectData through a builder, and a texture url is worked out from the
 * download url and object type during that step. The list export skips null results and returns
 * null instead of an empty list.
 */
package com.dradetra.magictags.application.api.soap;

import android.text.TextUtils;

import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;
import com.dradetra.magictags.surfaces.mesh.ThyngObjectType;

import java.util.ArrayList;
import java.util.List;

import pt.joaocruz04.lib.annotations.JSoapClass;
import pt.joaocruz04.lib.annotations.JSoapResField;

@JSoapClass(namespace = "http://tempuri.org/")
public class GetObjectsSurface2ChannelUrlResult{

    @JSoapResField(name = "LFSurfaceObjectUrl")
    private LFSurfaceObjectUrl[] surfaceObjectDataList;

    public LFSurfaceObjectUrl[] getSurfaceObjectDataList() {
        return surfaceObjectDataList;
    }

    public boolean hasChannelListData()
    {
        return surfaceObjectDataList != null && surfaceObjectDataList.length > 0;
    }

    /**
     * Walks the array in order and collects each non-null export. It returns null when the array
     * is absent or empty, and also when every export is null, so callers need a null check rather
     * than an isEmpty check.
     */
    public List<ThyngSurfaceObjectData> exportAsChannelObjectDataList()
    {
        if(!hasChannelListData())
            return null;

        List<ThyngSurfaceObjectData> justCreatedList = new ArrayList<>();

        for(LFSurfaceObjectUrl rawObjectData: surfaceObjectDataList)
        {
            ThyngSurfaceObjectData surfaceObjectData = rawObjectData.exportAsSurfaceObjectData();
            if(surfaceObjectData != null)
                justCreatedList.add(surfaceObjectData);
        }

        if(!justCreatedList.isEmpty())
            return justCreatedList;
        else
            return null;
    }

    @JSoapClass(namespace = "http://tempuri.org/")
    public static class LFSurfaceObjectUrl {
        @JSoapResField(name = "photoid")
        private Integer photoId;

        @JSoapResField(name = "photourl")
        private String photoUrl;

        @JSoapResField(name = "targetdescription")
        private String targetDescription;

        @JSoapResField(name = "videourl")
        private String videoUrl;

        @JSoapResField(name = "surfaceobjecttype")
        private Integer surfaceObjectType;

        @JSoapResField(name = "surfaceobjecton")
        private Integer surfaceObjectOn;

        @JSoapResField(name = "surfaceobjecturl")
        private String surfaceObjectUrl;

        public LFSurfaceObjectUrl() { }

        public Integer getPhotoId() {
            return photoId;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public String getTargetDescription() {
            return targetDescription;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public Integer getSurfaceObjectType() {
            return surfaceObjectType;
        }

        public Integer getSurfaceObjectOn() {
            return surfaceObjectOn;
        }

        public String getSurfaceObjectUrl() {
            return surfaceObjectUrl;
        }

        /**
         * Works out the texture url from videoUrl by swapping the file extension according to
         * surfaceObjectType. It returns null when videoUrl is null or empty. String.replace
         * changes every occurrence of the pattern, not only the ending.
         */
        public String generateTextureUrl()
        {
            String output = null;

            if(!TextUtils.isEmpty(this.videoUrl))
            {
                // Trimming first means surrounding whitespace does not stop endsWith from
                // matching.
                String itemUrl = this.videoUrl.trim();


                // surfaceObjectType is an Integer and may be null, so it is compared with equals.
                if(Integer.valueOf(ThyngObjectType.MESH.getValue()).equals(surfaceObjectType))
                {
                    // A mesh url such as "model.png.obj" becomes "model.pngpng.png". Any other
                    // mesh url, such as "tree.obj", becomes "tree.jpg".
                    if(itemUrl.endsWith("png.obj"))
                        output = itemUrl.replace("png.obj", "pngpng.png");
                    else
                        output = itemUrl.replace(".obj", ".jpg");
                }
                else if(Integer.valueOf(ThyngObjectType.ANIMATION_CLIP.getValue()).equals(surfaceObjectType))
                {
                    // An animation clip url such as "clip.obj" becomes "clip.mp4".
                    output = itemUrl.replace(".obj", ".mp4");
                }
                else if(Integer.valueOf(ThyngObjectType.COLLADA.getValue()).equals(surfaceObjectType))
                {
                    // A collada url such as "scene.dae" becomes "scene.png". A collada url without
                    // ".dae" is returned trimmed but otherwise unchanged.
                    output = itemUrl.replace(".dae", ".png");
                }

                else{
                    // Any other type, or none, falls back to the photo url unchanged.
                    output = photoUrl;
                }
            }

            return output;
        }

        /**
         * Copies every raw field into the builder, using videoUrl as the download url, and adds
         * the derived texture url. The export therefore reflects the field values at the time of
         * the call.
         */
        public ThyngSurfaceObjectData exportAsSurfaceObjectData()
        {
            ThyngSurfaceObjectData.SurfaceObjectDataBuilder builder = new ThyngSurfaceObjectData.SurfaceObjectDataBuilder()
                    .setPhotoId(photoId).setPhotoUrl(photoUrl).setObjectDescription(targetDescription).setDownloadUrl(videoUrl)
                    .setObjectType(surfaceObjectType).setObjectOn(surfaceObjectOn).setObjectLink(surfaceObjectUrl)
                    .setTextureUrl(generateTextureUrl());

            return builder.create();
        }
    }
}
