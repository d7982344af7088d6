/*
 * Holds one labelled detail line of a push message and makes it Parcelable. The two enums are
 * written by constant name and the strings as they are, and CREATOR rebuilds them in the same
 * order.
 */
package com.vellenex.visonicalerts.push

import android.os.Parcel
import android.os.Parcelable
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile

class PushMessageItem (
    val eventProfile: EventProfile,
    val type: PushMessageItemType,
    val name: String,
    val value: String
) : Parcelable {

    /**
     * Parcel fields are read back by position, so this write order must match the read order in
     * createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(eventProfile.name)
        parcel.writeString(type.name)
        parcel.writeString(name)
        parcel.writeString(value)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PushMessageItem> = object : Parcelable.Creator<PushMessageItem> {
            override fun createFromParcel(parcel: Parcel): PushMessageItem {
                // Missing strings fall back to EP_NOTICE, Unknown or empty text. valueOf throws
                // for a name with no matching constant, so renaming an enum constant breaks items
                // parceled under the old name.
                return PushMessageItem(
                    eventProfile = EventProfile.valueOf(parcel.readString() ?: "EP_NOTICE"),
                    type = PushMessageItemType.valueOf(parcel.readString() ?: "Unknown"),
                    name = parcel.readString() ?: "",
                    value = parcel.readString() ?: ""
                )
            }

            override fun newArray(size: Int): Array<PushMessageItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
