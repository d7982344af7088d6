package com.vellenex.visonicalerts.data.databasemodel.migration

import android.content.Context
import java.util.Vector

object Utils {
    /**
     * The string-array resource of that name, empty when there is none.
     */
    @JvmStatic
    fun getArray(context: Context, name: String): Vector<String> {
        val id = context.resources.getIdentifier(name, "array", context.packageName)
        return if (id == 0) Vector() else Vector(context.resources.getStringArray(id).asList())
    }
}
