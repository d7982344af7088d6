package com.vellenex.visonicalerts.module.model

import com.vellenex.visonicalerts.module.eventsprovider.EventProfile

/**
 * An event's profile and the string resource that describes it.
 */
data class Event(val profile: EventProfile, val stringId: Int)
