package com.vellenex.visonicalerts.push

import com.vellenex.visonicalerts.module.eventsprovider.EventProfile

/**
 * One decoded push. Built only through PushMessageBuilder; a message that sets no profile gets
 * DEFAULT_PROFILE.
 */
data class PushMessage private constructor(
    val panel: String?,
    val panelAlias: String?,
    val eventType: String?,
    val eventProfile: EventProfile,
    val zone: Int?,
    val location: String?,
    val description: String?,
    val partition: String?,
    val device: String?,
    val user: String?,
    val userEmail: String?,
    val pgmState: String?,
    val panelManufacturer: String?,
    val panelModel: String?
) {
    class PushMessageBuilder {
        private var panel: String? = null
        private var panelAlias: String? = null
        private var eventType: String? = null
        private var eventProfile: EventProfile = DEFAULT_PROFILE
        private var zone: Int? = null
        private var location: String? = null
        private var description: String? = null
        private var partition: String? = null
        private var device: String? = null
        private var user: String? = null
        private var userEmail: String? = null
        private var pgmState: String? = null
        private var panelManufacturer: String? = null
        private var panelModel: String? = null

        fun setPanel(panel: String?) = apply { this.panel = panel }
        fun setPanelAlias(panelAlias: String?) = apply { this.panelAlias = panelAlias }
        fun setEventType(eventType: String?) = apply { this.eventType = eventType }
        fun setEventProfile(eventProfile: EventProfile) = apply { this.eventProfile = eventProfile }
        fun setZone(zone: Int) = apply { this.zone = zone }
        fun setLocation(location: String?) = apply { this.location = location }
        fun setDescription(description: String?) = apply { this.description = description }
        fun setPartition(partition: String?) = apply { this.partition = partition }
        fun setDevice(device: String?) = apply { this.device = device }
        fun setUser(user: String?) = apply { this.user = user }
        fun setUserEmail(userEmail: String?) = apply { this.userEmail = userEmail }
        fun setPgmState(pgmState: String?) = apply { this.pgmState = pgmState }
        fun setPanelManufacturer(panelManufacturer: String?) = apply { this.panelManufacturer = panelManufacturer }
        fun setPanelModel(panelModel: String?) = apply { this.panelModel = panelModel }

        fun build() = PushMessage(
            panel, panelAlias, eventType, eventProfile, zone, location, description, partition,
            device, user, userEmail, pgmState, panelManufacturer, panelModel
        )
    }

    companion object {
        val DEFAULT_PROFILE = EventProfile.EP_NOTICE
    }
}
