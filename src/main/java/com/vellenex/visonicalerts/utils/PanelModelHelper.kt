/*
 * Picks a panel family, first from the model name and then from the serial's length. A recognised
 * model always wins over the serial. An unrecognised or missing model falls back to the serial
 * length.
 */
package com.vellenex.visonicalerts.utils

import java.util.Locale

/**
 * Utility for determining the panel type based on serial number and/or panel model.
 */
object PanelModelHelper {

    fun getPanelType(panelSerial: String?, panelModel: String? = null): PanelType {
        if (panelModel != null) {
            // The model is lower-cased with an English locale so that "PowerMaster 30" matches. A
            // model not listed in any branch falls through to the serial check below instead of
            // returning.
            when (panelModel.lowercase(Locale.ENGLISH)) {
                "express" -> return PanelType.PMAX
                "powermaster 10",
                "powermaster 10 triple",
                "powermaster 30",
                "powermaster 33",
                "pro",
                "powermaster 360",
                "powermaster 360r",
                "powermaster-33e",
                "complete" -> return PanelType.PMAX

                "hs2064",
                "hs2016",
                "hs2032",
                "hs2128",
                "hs3016",
                "hs3032",
                "hs3064",
                "hs3248",
                "hs2016-4",
                "hs3128" -> return PanelType.NEO

                "ble320",
                "bgs210",
                "bgs220kit",
                "bgs220box" -> return PanelType.DUALPATH
            }
        }
        // A null serial gives a null length, which lands in else. For example, "123456" gives
        // PMAX, "AB12CD34" gives DUALPATH, and a 7-character serial gives UNKNOWN.
        return when (panelSerial?.length) {
            6 -> PanelType.PMAX
            8 -> PanelType.DUALPATH
            12 -> PanelType.NEO
            else -> PanelType.UNKNOWN
        }
    }
}
