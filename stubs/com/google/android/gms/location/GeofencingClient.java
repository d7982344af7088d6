// Stand-in for Google Play services location's com.google.android.gms.location.GeofencingClient.
// Like Play services it keeps the geofences that were added, process-wide, by request id with
// the PendingIntent they were added with; reportTransition is the host's part: it tells that intent that
// the device entered or left the geofence, as Play services does.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingClient {
    private static final Map<String, PendingIntent> INTENTS = new LinkedHashMap<>();

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            INTENTS.put(geofence.getRequestId(), pendingIntent);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        for (String requestId : requestIds) {
            INTENTS.remove(requestId);
        }
        return Tasks.forResult(null);
    }

    /** Sends the transition to the geofence's PendingIntent; false when no such geofence was added. */
    public static boolean reportTransition(Context context, String requestId, int transition)
            throws PendingIntent.CanceledException {
        PendingIntent pendingIntent = INTENTS.get(requestId);
        if (pendingIntent == null) {
            return false;
        }
        Intent data = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[]{requestId});
        pendingIntent.send(context, 0, data);
        return true;
    }
}
