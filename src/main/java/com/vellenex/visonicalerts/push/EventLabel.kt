/*
 * Event categories for push messages; Gson maps the JSON name BURGLER to BURGLARY.
 */
package com.vellenex.visonicalerts.push

import com.google.gson.annotations.SerializedName

enum class EventLabel {

    NONE,

    ARM,

    DISARM,

    @SerializedName("BURGLER")
    BURGLARY,

    PANEL_ALARM,

    ONLINE,

    OFFLINE,

    BATTERY,

    AC_FAIL
}
