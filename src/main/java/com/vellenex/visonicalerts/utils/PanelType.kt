/*
 * Panel families returned by PanelModelHelper; UNKNOWN covers unmatched serials.
 */
package com.vellenex.visonicalerts.utils

enum class PanelType {
    PMAX, NEO, DUALPATH, UNKNOWN
}
