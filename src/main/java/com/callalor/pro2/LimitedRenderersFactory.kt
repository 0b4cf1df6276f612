/*
 * Routes audio output through a DefaultAudioSink whose processing chain holds only the player's
 * mixer, wrapped in NativePlayer.PcmOnlySink together with the player's level object. It also
 * wraps any FfmpegVideoRenderer from the base NextRenderersFactory in
 * NativePlayer.FfmpegVideoLimit. Both overrides read from the same player, so every sink this
 * factory builds shares that player's mixer and level.
 */
package com.callalor.pro2

import android.content.Context
import android.os.Handler

import androidx.media3.common.audio.AudioProcessor
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.video.VideoRendererEventListener

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.FfmpegVideoRenderer
import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory

/** Fabrique des rendus — sink audio PCM avec le mixeur du lecteur + limiteur FFmpeg. */
class LimitedRenderersFactory(
    private val player: NativePlayer,
    app: MainActivity,
) : NextRenderersFactory(app) {

    /**
     * Float output and playback-parameter flags are passed through from the caller unchanged. The
     * processor array holds exactly one entry, player.mixer, so no other processor is added to the
     * sink's chain here.
     */
    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink = NativePlayer.PcmOnlySink(
        DefaultAudioSink.Builder(context)
            .setEnableFloatOutput(enableFloatOutput)
            .setEnableAudioOutputPlaybackParameters(enableAudioTrackPlaybackParams)
            .setAudioProcessors(arrayOf<AudioProcessor>(player.mixer))
            .build(),
        player.level,
    )

    override fun createRenderers(
        eventHandler: Handler,
        videoRendererEventListener: VideoRendererEventListener,
        audioRendererEventListener: AudioRendererEventListener,
        textRendererOutput: TextOutput,
        metadataRendererOutput: MetadataOutput,
    ): Array<Renderer> {
        // The base factory builds the full renderer list first. The map keeps that list's order
        // and length, replaces only FfmpegVideoRenderer instances, and passes every other renderer
        // through as the same object.
        val base = super.createRenderers(
            eventHandler, videoRendererEventListener, audioRendererEventListener,
            textRendererOutput, metadataRendererOutput,
        )
        // le rendu vidéo FFmpeg est enveloppé dans le limiteur
        return base.map { r ->
            if (r is FfmpegVideoRenderer) NativePlayer.FfmpegVideoLimit(r) else r
        }.toTypedArray()
    }
}
