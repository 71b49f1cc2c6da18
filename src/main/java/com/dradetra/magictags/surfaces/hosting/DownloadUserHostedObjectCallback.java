package com.dradetra.magictags.surfaces.hosting;

import com.dradetra.magictags.surfaces.mesh.ThyngARObject;

/**
 * Interface for getting notified when a user hosted AR object has been downloaded
 */
public interface DownloadUserHostedObjectCallback {

    void onObjectLoaded(ThyngARObject arObject);

    /**
     * Called instead of onObjectLoaded when the download or load fails.
     */
    void onError(final String errorMsg);
}
