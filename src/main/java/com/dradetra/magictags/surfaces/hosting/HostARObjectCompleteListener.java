package com.dradetra.magictags.surfaces.hosting;

import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;

/**
 * Interface for getting notified when host object is complete.
 */
public interface HostARObjectCompleteListener {

    /**
     * Called when host object succeed
     */
    void onSuccess(final ThyngSurfaceObjectData objectData);

    /**
     * Called when host object fail
     */
    void onFailure(final String errorMsg);
}
