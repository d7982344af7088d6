/*
 * Answers JSON messages from a Flutter BasicMessageChannel by their type string. Login and logout
 * go to a registered OnLoginListener, host info is written to ApplicationPrefs, and native info is
 * read from ApplicationPrefs and Installation. Panel add, rename, remove and list requests go
 * through RealmPanelStatusDAO, and each of them replies with the full refreshed list built by
 * makePanelList. Logout and host info never reply, and login replies only if the listener uses the
 * reply it is given.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import android.content.Context
import android.util.Log
import com.vellenex.visonicalerts.data.Installation
import com.vellenex.visonicalerts.data.dao.RealmPanelStatusDAO
import com.vellenex.visonicalerts.data.prefs.ApplicationPrefs
import io.flutter.plugin.common.BasicMessageChannel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class LoginMessageHandler(private val context: Context) : BasicMessageChannel.MessageHandler<Any> {

    private val mApplicationPrefs = ApplicationPrefs.getInstance(context)
    /**
     * Null until setOnLoginListener is called; before that, login and logout messages are dropped
     * and the login reply is never sent.
     */
    private var onLoginListener: OnLoginListener? = null

    override fun onMessage(message: Any?, reply: BasicMessageChannel.Reply<Any>) {
        val jsonObject = message as? JSONObject
        // optString yields an empty string for a missing key, so this early return only fires when
        // the message is not a JSONObject; unknown or empty types fall through the when and get no
        // reply.
        val type = jsonObject?.optString("type") ?: return
        when (type) {
            "com.vellenex.user_app.NATIVE_LOGIN" -> handleLogin(jsonObject, reply)
            "com.vellenex.user_app.NATIVE_LOGOUT" -> handleLogout(jsonObject, reply)
            "com.vellenex.user_app.NATIVE_SET_HOST_INFO" -> handleHostInfo(jsonObject, reply)
            "com.vellenex.user_app.LOAD_NATIVE_INFO" -> handleLoadNativeInfo(jsonObject, reply)
            "com.vellenex.user_app.LOAD_PANEL_LIST" -> handleLoadPanelList(jsonObject, reply)
            "com.vellenex.user_app.RENAME_PANEL" -> handleRenamePanel(jsonObject, reply)
            "com.vellenex.user_app.REMOVE_PANEL" -> handleRemovePanel(jsonObject, reply)
            "com.vellenex.user_app.ADD_PANEL" -> handleAddPanel(jsonObject, reply)
        }
    }

    /**
     * Replies with the app identity, the default host and the stored session contract (email, user
     * token, host, server version) in one object; the request body is not read.
     */
    private fun handleLoadNativeInfo(message: JSONObject, reply: BasicMessageChannel.Reply<Any>) {
        val nativeInfo = JSONObject()
        nativeInfo.put("type", "com.vellenex.user_app.NATIVE_INFO_LOADED")
        nativeInfo.put("app_type", "com.vellenex.powermaxapp")
        nativeInfo.put("app_id", Installation.id(context))
        nativeInfo.put("default_host", mApplicationPrefs.defaultHost)
        nativeInfo.put(
            "contract", JSONObject(
            mapOf("email" to mApplicationPrefs.email,
                    "user_token" to mApplicationPrefs.userToken,
                    "host" to mApplicationPrefs.hostAddress,
                    "version" to mApplicationPrefs.serverVersion)
        ))
        reply.reply(nativeInfo)
    }

    private fun handleLoadPanelList(message: JSONObject, reply: BasicMessageChannel.Reply<Any>) {
        reply.reply(makePanelList())
    }

    /**
     * Shared by every panel handler so each replies with the current list of alias and
     * panel_serial pairs; on JSONException the error is logged and the partly filled object,
     * possibly without panels, is still returned.
     */
    private fun makePanelList(): JSONObject {
        val realmPanelStatusDAO = RealmPanelStatusDAO()
        val reply = JSONObject()
        try {
            reply.put("type", "com.vellenex.user_app.PANEL_LIST_LOADED")
            val panels = realmPanelStatusDAO.findAllKnownPanels()
            val serializedPanels = JSONArray()
            panels.forEach {
                serializedPanels.put(JSONObject().apply {
                    put("alias", it.panelAlias)
                    put("panel_serial", it.panelId)
                })
            }
            reply.put("panels", serializedPanels)
        } catch (t: JSONException) {
            Log.d(TAG, "Can't build panel list response for flutter", t)
        }
        return reply
    }

    private fun handleAddPanel(message: JSONObject, reply: BasicMessageChannel.Reply<Any>) {
        // Missing keys become empty strings, which are passed to initPanel unchanged.
        val panelSerial = message.optString("panel_serial")
        val alias = message.optString("alias")
        val realmPanelStatusDAO = RealmPanelStatusDAO()
        realmPanelStatusDAO.initPanel(panelSerial, alias)
        reply.reply(makePanelList())
    }

    private fun handleRenamePanel(message: JSONObject, reply: BasicMessageChannel.Reply<Any>) {
        val newPanelAlias = message.optString("new_panel_name")
        val newPanelSerial = message.optString("panel_serial")
        val oldPanelSerial = message.optString("old_panel_serial")
        val realmPanelStatusDAO = RealmPanelStatusDAO()
        // Matches on the panel serial but updates by the record's own id; when no panel has the
        // old serial nothing changes and the unchanged list is still sent.
        realmPanelStatusDAO.findAllKnownPanels().firstOrNull {
            it.panelId == oldPanelSerial
        }?.let {
            realmPanelStatusDAO.updatePanelStatus(it.id, newPanelSerial, newPanelAlias)
        }
        reply.reply(makePanelList())
    }

    private fun handleRemovePanel(message: JSONObject, reply: BasicMessageChannel.Reply<Any>) {
        val panelSerial = message.optString("panel_serial")
        val realmPanelStatusDAO = RealmPanelStatusDAO()
        // Only the first panel whose serial matches is removed.
        realmPanelStatusDAO.findAllKnownPanels().firstOrNull {
            it.panelId == panelSerial
        }?.let {
            realmPanelStatusDAO.removePanel(it.id)
        }
        reply.reply(makePanelList())
    }

    private fun handleLogout(message: JSONObject, reply: BasicMessageChannel.Reply<Any>) {
        // No reply is sent for logout.
        onLoginListener?.logout()
    }

    private fun handleLogin(message: JSONObject, reply: BasicMessageChannel.Reply<Any>) {
        val panelId = message.optString("panel_id")
        // The reply is handed on so the listener answers when the login finishes; with no listener
        // it is never answered.
        onLoginListener?.login(panelId, reply)
    }

    private fun handleHostInfo(message: JSONObject, reply: BasicMessageChannel.Reply<Any>) {
        val hostAddress = message.optString("host_address")
        // Stored without a reply; a missing host_address writes an empty string.
        mApplicationPrefs.hostAddress = hostAddress
    }

    fun setOnLoginListener(onLoginListener: OnLoginListener) {
        this.onLoginListener = onLoginListener
    }

    interface OnLoginListener {
        fun login(panelId: String, reply: BasicMessageChannel.Reply<Any>)
        fun logout()
    }

    companion object {
        private const val TAG = "LoginMessageHandler"
    }

}
