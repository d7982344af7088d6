package com.vellenex.visonicalerts.data

import android.content.Context
import java.io.File
import java.util.UUID

/**
 * A random id made once per install and kept in the app's files, so it is the same on every later
 * call and is gone when the app is removed.
 */
object Installation {
    private const val INSTALLATION = "INSTALLATION"

    @Synchronized
    fun id(context: Context): String {
        val file = File(context.filesDir, INSTALLATION)
        if (!file.exists()) {
            file.writeText(UUID.randomUUID().toString())
        }
        return file.readText()
    }
}
