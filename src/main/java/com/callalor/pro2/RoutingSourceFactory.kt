/*
 * Sends items whose URI and MIME type infer to CONTENT_TYPE_OTHER, meaning not DASH, HLS,
 * SmoothStreaming or RTSP, to the progressive factory. All other items go to the wrapped
 * DefaultMediaSourceFactory.
 */
package com.callalor.pro2

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ForwardingMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource

/** Routage des médias de type « autre » (fichiers progressifs) vers la fabrique progressive. */
class RoutingSourceFactory(
    private val progressive: ProgressiveMediaSource.Factory,
    default: DefaultMediaSourceFactory,
) : ForwardingMediaSourceFactory(default) {
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // Items without a local configuration cannot be inferred and go straight to the default
        // factory.
        val lc = mediaItem.localConfiguration ?: return super.createMediaSource(mediaItem)
        if (Util.inferContentTypeForUriAndMimeType(lc.uri, lc.mimeType) ==
            C.CONTENT_TYPE_OTHER
        ) return progressive.createMediaSource(mediaItem)
        return super.createMediaSource(mediaItem)
    }
}
