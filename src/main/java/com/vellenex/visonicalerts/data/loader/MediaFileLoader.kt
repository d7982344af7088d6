package com.vellenex.visonicalerts.data.loader

import android.content.AsyncTaskLoader
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * Downloads the media URLs to files under the cache folder that the FileProvider shares, and
 * delivers their paths in the URLs' order, or null when a download fails. A file is named from the
 * given name when there is one (numbered when there are several), else from its URL.
 */
class MediaFileLoader(context: Context, args: Bundle) : AsyncTaskLoader<@JvmSuppressWildcards List<String>>(context) {

    private val urls: List<String> = args.getStringArrayList(MEDIA_URL).orEmpty()
    private val name: String? = args.getString(MEDIA_NAME)
    private var paths: List<String>? = null

    override fun onStartLoading() {
        val loaded = paths
        if (loaded != null) deliverResult(loaded) else forceLoad()
    }

    override fun loadInBackground(): List<String>? = try {
        val folder = File(context.cacheDir, SHARED_MEDIA_FOLDER).apply { mkdirs() }
        urls.mapIndexed { index, url ->
            val file = File(folder, fileName(url, index))
            URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            file.absolutePath
        }
    } catch (e: IOException) {
        Log.w(TAG, "Can't download media", e)
        null
    }

    override fun deliverResult(data: List<String>?) {
        paths = data
        super.deliverResult(data)
    }

    private fun fileName(url: String, index: Int): String {
        val fromUrl = Uri.parse(url).lastPathSegment ?: "media$index"
        if (name.isNullOrEmpty()) return fromUrl
        val base = if (urls.size > 1) "${name}_${index + 1}" else name
        val extension = fromUrl.substringAfterLast('.', "")
        return if (extension.isEmpty()) base else "$base.$extension"
    }

    companion object {
        private const val TAG = "MediaFileLoader"
        private const val SHARED_MEDIA_FOLDER = "shared_media"
        const val MEDIA_URL = "com.vellenex.visonicalerts.data.loader.MediaFileLoader.MEDIA_URL"
        const val MEDIA_NAME = "com.vellenex.visonicalerts.data.loader.MediaFileLoader.MEDIA_NAME"
    }
}
