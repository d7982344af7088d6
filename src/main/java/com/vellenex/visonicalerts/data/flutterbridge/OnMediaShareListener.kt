/*
 * Callback receiving the share call's values, optional name and media kind.
 */
package com.vellenex.visonicalerts.data.flutterbridge

interface OnMediaShareListener {
    fun onMediaShare(values: List<String>, name: String?, mediaType: MediaType)
}
