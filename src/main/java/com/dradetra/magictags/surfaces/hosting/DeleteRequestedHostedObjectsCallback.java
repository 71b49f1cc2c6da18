/*
 * Callback that receives the set of hosted surface object data entries requested for deletion.
 */
package com.dradetra.magictags.surfaces.hosting;

import com.dradetra.magictags.application.api.models.ThyngSurfaceObjectData;

import java.util.Set;

public interface DeleteRequestedHostedObjectsCallback {

    void onDeleteObject(Set<ThyngSurfaceObjectData> surfaceObjectDataSet);
}
