// Stand-in for Google Play services location's com.google.android.gms.location.LocationServices.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient();
    }
}
