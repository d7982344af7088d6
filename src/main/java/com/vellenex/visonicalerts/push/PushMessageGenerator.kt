/*
 * Builds the detailed text and the item list for a push notification. Each call makes a new
 * generator, which picks a field strategy from the panel type and runs its fillData into a fresh
 * Field collector. The collected items are then either joined into one string or returned as an
 * array.
 */
package com.vellenex.visonicalerts.push

import android.content.Context
import com.vellenex.visonicalerts.module.eventsprovider.EventProfile
import com.vellenex.visonicalerts.utils.PanelModelHelper
import com.vellenex.visonicalerts.utils.PanelType

class PushMessageGenerator private constructor(private val pushMessage: PushMessage, private val context: Context) {

    /**
     * The when is used as an expression, so a new PanelType constant needs a branch here; UNKNOWN
     * panels reuse the PowerMaster field table.
     */
    private val pushDataStrategy: PushDataStrategy = when (PanelModelHelper.getPanelType(pushMessage.panel, pushMessage.panelModel)) {
        PanelType.PMAX -> PowerMasterPushDataStrategy()
        PanelType.NEO -> NeoPspPushDataStrategy()
        PanelType.DUALPATH -> DualPathPushDataStrategy()
        PanelType.UNKNOWN -> PowerMasterPushDataStrategy()
    }

    private fun makeString(): String {
        val field = Field(context)
        pushDataStrategy.fillData(field, pushMessage)

        // Each item becomes "name: value", joined by ";\n" and ended with ".". Items named Zone
        // with value 3 and User with value A give "Zone: 3;\nUser: A.", and an empty result gives
        // just ".".
        return field.result.joinToString(
            separator = ";\n",
            postfix = "."
        ) { "${it.name}: ${it.value}" }
    }

    private fun makeArray(): Array<PushMessageItem> {
        val field = Field(context)
        pushDataStrategy.fillData(field, pushMessage)

        return field.result.toTypedArray()
    }

    /**
     * Collects items in call order and resolves each label through the given Context.
     */
    class Field(private val context: Context) {

        val result = mutableListOf<PushMessageItem>()

        /**
         * The label is looked up from nameId and the value is stored as value.toString(), so a
         * null value with no show predicate becomes the text "null"; the default predicate accepts
         * every value.
         */
        fun <T> field(eventProfile: EventProfile, type: PushMessageItemType, nameId: Int, value: T, show: (T) -> Boolean = { true }) {
            if (show(value)) result += PushMessageItem(eventProfile, type, context.getString(nameId), value.toString())
        }
    }

    companion object {

        @JvmStatic
        fun makeDetailedMessage(androidContext: Context, pushMessage: PushMessage): String = PushMessageGenerator(pushMessage, androidContext).makeString()

        @JvmStatic
        fun makeDetailedMessageItems(androidContext: Context, pushMessage: PushMessage): Array<PushMessageItem> = PushMessageGenerator(pushMessage, androidContext).makeArray()

    }

}
