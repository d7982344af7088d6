/*
 * Serves two Flutter method calls against the user settings store. getUsersForPanel returns the
 * panel's users as a JSON array string of name and id objects, and setUserName checks its three
 * arguments before writing a user alias. Every other method name answers notImplemented. Each
 * invalid argument is answered with a WRONG_ARGUMENT error, and the store is not touched.
 */
package com.vellenex.visonicalerts.data.flutterbridge

import com.vellenex.visonicalerts.data.dao.RealmUserSettingsDAO
import com.vellenex.visonicalerts.data.dao.UserSettingsDao
import com.vellenex.visonicalerts.data.databasemodel.UserSettings
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject

class UsersManagementMethodCallHandler : MethodChannel.MethodCallHandler {

    private val usersDAO: UserSettingsDao = RealmUserSettingsDAO()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when {
            call.method == "getUsersForPanel" -> {
                getUsersForPanel(call.argument<String?>("panelId"), result)
            }

            call.method == "setUserName" -> {
                setUserName(
                    call.argument<Int?>("userId"),
                    call.argument<String?>("name"),
                    call.argument<String?>("panelId"),
                    result)
            }

            else -> result.notImplemented()
        }
    }

    private fun getUsersForPanel(panelId: String?, result: MethodChannel.Result) {
        // An empty panelId is rejected the same way as null.
        if (panelId.isNullOrEmpty()) {
            result.error("WRONG_ARGUMENT", "panelId parameter can't be null", null)
            return
        }

        val users = usersDAO.getUsersForPanelWithNames(panelId)
        result.success(usersToJson(users))
    }

    /**
     * A null list encodes as "[]"; the result goes back as text rather than a structured list.
     */
    private fun usersToJson(users: List<UserSettings>?): String =
        JSONArray().apply {
            users?.forEach { user ->
                put(JSONObject().apply {
                    put("name", user.alias)
                    put("id", user.id)
                })
            }
        }.toString()

    private fun setUserName(userId: Int?, name: String?, panelId: String?, result: MethodChannel.Result) {
        // Arguments are checked in the order panelId, userId, name, and only the first failure is
        // reported; an empty name passes.
        if (panelId.isNullOrEmpty()) {
            result.error("WRONG_ARGUMENT", "panelId parameter can't be null", null)
            return
        }

        if (userId == null) {
            result.error("WRONG_ARGUMENT", "userId parameter can't be null", null)
            return
        }

        if (name == null) {
            result.error("WRONG_ARGUMENT", "name parameter can't be null", null)
            return
        }

        usersDAO.insertOrUpdateUserAlias(panelId, userId, name)
        result.success(null)
    }
}
