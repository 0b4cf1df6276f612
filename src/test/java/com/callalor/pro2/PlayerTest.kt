/*
 * Drives the app end to end under Robolectric through `call`, a named-command interface on the
 * activity, while local HTTP servers feed it generated WAV tones or bundled media files. Each test
 * starts the activity, opens a URL as "live" or "vod", and then waits on bridge events, page
 * scripts or simulated time before checking state, layout, preferences or audio output. Everything
 * the app posts to the page is collected in `RecordingWebView.scripts`, so several tests clear
 * that list first to see only new messages. The checks cover player states, error handling and
 * retries, track selection, video framing, app volume, downmixing, decoder fallbacks and FFmpeg
 * renderers.
 */
package com.callalor.pro2

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.media.MediaCodec
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.RendererCapabilities
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodecList
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PlayerTest {
    /**
     * Runs before every test. `videoDecoderRetry` resets the codec list and calls it again after
     * adding its own failing decoder, so that decoder is listed first.
     */
    @Before fun decoders() = deviceDecoders()

    /**
     * Opens the URL, prepares it, waits for "prepared", then starts playback and returns once the
     * first "time" event arrives. Any check made after it runs against media that is really
     * playing. The kind defaults to "live".
     */
    private fun MainActivity.playing(url: String, kind: String = "live") {
        call("open", url, kind); call("prepare"); waitEvent("prepared"); call("play"); waitEvent("time")
    }

    @Test fun play() {
        val act = startApp().get()
        files("/tone.wav" to wav(3.0)).use { s ->
            act.call("open", s.url("/tone.wav"), "live"); act.call("prepare")
            waitEvent("prepared"); assertEquals("READY", act.call("getState"))
            // A 3.0 s tone is reported as 3000, so durations come back in milliseconds.
            assertEquals(3000L, act.call("duration"))
            act.call("play"); waitEvent("time"); assertEquals("PLAYING", act.call("getState"))
            act.call("pause"); runFor(50); assertEquals("PAUSED", act.call("getState"))
            act.call("seekTo", 2000L); waitEvent("seeked")
            act.call("play"); waitEvent("ended")
            // Once playback has ended the state falls back to IDLE rather than staying PAUSED.
            assertEquals("IDLE", act.call("getState"))
            act.call("stop", false); runFor(50)
            // `stop(false)` brings the shutter back over the video surface.
            assertEquals(View.VISIBLE, act.shutter.visibility)
            act.call("close", true); runFor(50)
            // `close(true)` leaves no media at all, which reads as NONE rather than IDLE.
            assertEquals("NONE", act.call("getState"))
        }
    }

    @Test fun errors() {
        val act = startApp().get()
        // The 404 is served on both a vod path and a live path, so the two kinds can be compared.
        val no = Served.Reply(404)
        Served(mapOf("/movie/1.wav" to no, "/live/1.wav" to no, "/live/2.wav" to Served.Reply(407))).use { s ->
            act.call("open", "http://127.0.0.1:1/x.wav", "live"); act.call("prepare")
            assertTrue("PLAYER_ERROR_CONNECTION_FAILED" in waitEvent("prepareError"))
            // A 404 on a vod path and a 407 on a live path must each fail after exactly one
            // request.
            for ((path, kind) in listOf("/movie/1.wav" to "vod", "/live/2.wav" to "live")) {
                RecordingWebView.scripts.clear(); s.hits.clear()
                act.call("open", s.url(path), kind); act.call("prepare")
                assertTrue("PLAYER_ERROR_CONNECTION_FAILED" in waitEvent("prepareError", 3_000))
                runFor(1_500); assertEquals(path, 1, s.hits.size)           // no retry
            }
            s.hits.clear()
            act.call("open", s.url("/live/1.wav"), "live"); act.call("prepare"); runFor(1_500)
            // A 404 on a live path is the one case that is retried, so the server sees more than
            // one hit within 1.5 s.
            assertTrue(s.hits.size > 1)                                    // a 404 elsewhere is retried
        }
        files("/film.wav" to wav(2.0)).use { s ->
            RecordingWebView.scripts.clear()
            act.call("open", s.url("/film.wav"), "vod"); act.call("prepare")
            // The WAV holds audio only, and a "vod" open rejects it for lacking a playable video
            // track.
            assertTrue("aucune piste vidéo lisible" in waitEvent("prepareError"))
        }
    }

    @Test fun tracks() {
        val act = startApp().get()
        files("/tracks.mkv" to media("tracks.mkv")).use { s ->
            act.call("open", s.url("/tracks.mkv"), "live"); act.call("prepare"); waitEvent("tracks")
            waitEvent("prepared")
            // Each track's `extra_info` is itself a JSON string, so it needs a second parse to
            // reach `lang_code`.
            val all = JSONArray(act.call("tracks") as String)
            val kinds = (0 until all.length()).map { all.getJSONObject(it) }
            assertEquals(listOf("AUDIO", "AUDIO", "TEXT"), kinds.map { it.getString("type") })
            assertEquals(listOf(0, 1, 2), kinds.map { it.getInt("index") })
            assertEquals(listOf("fr", "en", "fr"), kinds.map { JSONObject(it.getString("extra_info")).getString("lang_code") })
            fun currentAudio() = JSONArray(act.call("current") as String).let { c ->
                (0 until c.length()).map { c.getJSONObject(it) }.single { it.getString("type") == "AUDIO" }.getInt("index") }
            assertEquals(0, currentAudio())
            act.call("select", "AUDIO", 1)
            // The audio switch is applied asynchronously, so the test polls `current` until it
            // reports index 1.
            waitUntil(5_000) { currentAudio() == 1 }
            assertEquals(1, currentAudio())
            // Subtitle cues reach the page as a "sub" event whose third argument is the cue text.
            act.call("select", "TEXT", 2); act.call("play"); waitScript("\"sub\",\"0\",\"Bonjour\"")
            RecordingWebView.scripts.clear()
            act.call("subs", false); runFor(50)
            // Turning subtitles off posts an empty cue, so the page clears whatever line it is
            // showing.
            assertTrue("window.__sabEvt&&__sabEvt(\"sub\",\"0\",\"\")" in RecordingWebView.scripts)
        }
    }

    @Test @Config(qualifiers = "w1920dp-h1080dp-land-mdpi") fun videoBoxAndFormat() {
        val c = startApp(); val act = c.get()
        files("/clip.mp4" to media("clip.mp4")).use { s ->
            act.call("stop", false); runFor(20)
            assertEquals(View.VISIBLE, act.shutter.visibility)
            act.playing(s.url("/clip.mp4"), "vod"); runFor(300)
            assertEquals(View.GONE, act.shutter.visibility)                 // first frame shown
            fun box() = (act.surface.layoutParams as FrameLayout.LayoutParams).let { listOf(it.leftMargin, it.topMargin, it.width, it.height) }
            // The stage is 1920×1080 and the clip is 4:3. Format 0 fits it as 1440×1080 at
            // (1920−1440)/2 = 240. Format 1 fills the width at 1920×1440 with a top of
            // (1080−1440)/2 = −180. Format 2 stretches it to the full stage. Format 3 centres a
            // 160×120 box at 880, 480.
            val boxes = listOf(listOf(240, 0, 1440, 1080), listOf(0, -180, 1920, 1440), listOf(0, 0, 1920, 1080), listOf(880, 480, 160, 120))
            for (f in 0..3) { act.call("setFormat", f); runFor(20); assertEquals("format $f", boxes[f], box()) }
            act.call("setFormat", 9); runFor(20)
            // The out-of-range format 9 is stored and reported as 3, and the value is persisted
            // under "format".
            assertEquals(3, act.call("format")); assertEquals(3, act.getSharedPreferences("sab", Context.MODE_PRIVATE).getInt("format", -1))
            // Fill and stretch reproduce the boxes of formats 1 and 2 while format 3 is still
            // selected.
            act.call("setFill", true); runFor(20); assertEquals(boxes[1], box())
            act.call("setStretch", true); runFor(20); assertEquals(boxes[2], box())
            act.call("setStretch", false); act.call("setFormat", 0)
            act.call("setRect", 960, 0, 960, 540); runFor(100)
            // Within the 960×540 rect at x 960, a 4:3 fit gives 720×540, so left = 960 +
            // (960−720)/2 = 1080.
            assertEquals(listOf(1080, 0, 720, 540), box())                 // a box is always fitted
            act.call("setRect", 0, 0, 1920, 1080); runFor(100); assertEquals(boxes[0], box())
            RuntimeEnvironment.setQualifiers("w960dp-h540dp"); c.configurationChange(); runFor(100)
            // Even after the rect was reset to 1920×1080, a 960×540 stage recentres the fit:
            // (960−720)/2 = 120.
            assertEquals(listOf(120, 0, 720, 540), box())                  // the stage's new size
        }
    }

    @Test fun appVolume() {
        val act = startApp().get()
        act.call("setBoost", 180); runFor(50)
        // A request for 180 is clamped to 150, and that value is what gets stored under "renfort".
        assertEquals(150, act.call("boost"))
        assertEquals(150, act.getSharedPreferences("sab", Context.MODE_PRIVATE).getInt("renfort", 0))
        // The "volume de l'appli" note must not appear within the first 3.5 s; it must arrive
        // within the next 2 s.
        runFor(3_500); assertTrue(RecordingWebView.scripts.none { "volume de l'appli" in it })
        assertTrue("renfort" in waitScript("volume de l'appli 150 % (réglages) · ", 2_000))
    }

    @Test @Config(qualifiers = "television") fun tvVolumeKeys() {
        val act = startApp().get()
        val am = act.getSystemService(AudioManager::class.java)!!
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        files("/tone.wav" to wav(20.0)).use { s ->
            act.playing(s.url("/tone.wav"))
            fun key(code: Int) = act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)).also {
                act.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }
            am.setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0)
            // With the stream one step below maximum, volume-up only raises the system volume and
            // the boost stays at 100.
            key(KeyEvent.KEYCODE_VOLUME_UP); assertEquals(100, act.call("boost"))   // the system's own step
            am.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0)
            // At maximum volume each volume-up is consumed and adds 50 %: 100 → 150 → 200.
            assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP)); assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP))
            assertEquals(200, act.call("boost"))
            assertTrue("try{SAB2.App.toast(\"App volume: 200 %\")}catch(e){}" in RecordingWebView.scripts)
            assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN)); assertEquals(150, act.call("boost"))
            // Starting from 150, six more steps would reach 450, but the boost stops at 400 and
            // the toast marks it as the maximum.
            repeat(6) { key(KeyEvent.KEYCODE_VOLUME_UP) }
            assertEquals(400, act.call("boost"))
            assertTrue("try{SAB2.App.toast(\"App volume: 400 % (maximum)\")}catch(e){}" in RecordingWebView.scripts)
        }
    }

    @Test fun audioRules() {
        val act = startApp().get()
        // The sink wrapper accepts PCM only, so an AC-3 format must be refused by both query
        // methods.
        val sink = NativePlayer.PcmOnlySink(DefaultAudioSink.Builder(act).build(), NativePlayer.AudioLevel())
        val ac3 = Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AC3).setChannelCount(6).setSampleRate(48000).build()
        assertFalse(sink.supportsFormat(ac3))
        assertEquals(AudioSink.SINK_FORMAT_UNSUPPORTED, sink.getFormatSupport(ac3))
        val written = ArrayList<Pair<Int, ByteArray>>()
        // AudioTrack writes may arrive on the playback thread, so the list is guarded by its own
        // lock.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, b, f -> synchronized(written) { written += f.channelCount to b } }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            // L 1000, R 2000, C 3000, LFE 4000, SL 5000, SR 6000 → half of (L + .7071 C + .7071 SL), (R + .7071 C + .7071 SR)
            files("/six.wav" to wav(3.0, channels = 6) { _, c -> 1000 * (c + 1) }).use { s ->
                assertFalse(act.player.level.loud)
                act.playing(s.url("/six.wav")); runFor(200)
            }
            val frames = synchronized(written) { written.toList() }.flatMap { (channels, bytes) ->
                assertEquals(2, channels)
                val b = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder())
                // Each stereo frame is two native-order 16-bit samples, which is 4 bytes per
                // frame.
                List(bytes.size / 4) { b.short.toInt() to b.short.toInt() }
            }
            // The centre and surround channels are mixed in and LFE is dropped. Left is (1000 +
            // 0.7071·3000 + 0.7071·5000)/2 ≈ 3328 and right is (2000 + 0.7071·3000 +
            // 0.7071·6000)/2 ≈ 4181. The frame with the largest left value is taken because
            // earlier frames are still ramping up.
            assertEquals(3328 to 4181, frames.maxBy { it.first })        // after the output's fade-in
            // The six-channel tone at these levels flips the shared level's `loud` flag, which was
            // false beforehand.
            assertTrue(act.player.level.loud)
        } finally { ShadowAudioTrack.removeAudioDataListener(listener) }
    }

    @Test fun storedFfmpegChoice() {
        val act = startApp().get()
        val prefs = act.getSharedPreferences("sab", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("sonFfmpeg", true).remove("razSonFfmpeg106").commit()
        // With the marker key removed, constructing a player deletes a stored `sonFfmpeg`.
        NativePlayer(act).release(); assertFalse(prefs.contains("sonFfmpeg"))          // the old forcing is cleared once
        prefs.edit().putBoolean("sonFfmpeg", true).commit()
        // A second construction, with no marker removal in between, leaves a newly stored
        // `sonFfmpeg` untouched.
        NativePlayer(act).release(); assertTrue(prefs.getBoolean("sonFfmpeg", false))   // a later choice stays
    }

    @Test fun silenceWatchdog() {
        val act = startApp().get()
        files("/mute.mkv" to media("mute.mkv")).use { s ->
            act.playing(s.url("/mute.mkv"))
            // A picture with no sound for 6 s first switches to the app's FFmpeg audio decoder.
            assertTrue("→ décodeur FFmpeg de l'appli" in waitScript("image sans son en 6 s", 9_000))
            // If sound is still missing with FFmpeg, playback moves on to the mpegts player.
            assertTrue("→ lecteur mpegts" in waitScript("image sans son en 6 s même avec FFmpeg", 12_000))
            // The last step reports an unsupported-format error.
            waitScript("\"error\",\"PLAYER_ERROR_NOT_SUPPORTED_FORMAT son muet", 1_000)
        }
    }

    @Test fun statsAndNote() {
        val act = startApp().get()
        files("/clip.mp4" to media("clip.mp4")).use { s ->
            act.playing(s.url("/clip.mp4"), "vod"); runFor(1_000)
            val st = JSONObject(act.call("stats") as String)
            // The stats object must have exactly these keys, no more and no fewer.
            assertEquals(setOf("n", "ecart", "max", "derive", "images", "perdues", "suite", "coupures"), st.keys().asSequence().toSet())
            assertTrue(st.getInt("images") > 0)
            // A summary note naming the audio decoder in use is posted within 11 s.
            assertTrue("décodeur c2.device.aac.decoder" in waitScript("\"note\",\"bilan : ", 11_000))
        }
    }

    @Test fun ffmpegRenderers() {
        val act = startApp().get()
        // The ExoPlayer sits in a private field, so it is read through reflection.
        val exo = NativePlayer::class.java.getDeclaredField("exo").apply { isAccessible = true }.get(act.player) as ExoPlayer
        val ffmpeg = (0 until exo.rendererCount).map { exo.getRenderer(it) }.filter { it.name.startsWith("Ffmpeg") }
        // Exactly the audio and video track types have FFmpeg renderers.
        assertEquals(setOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO), ffmpeg.map { it.trackType }.toSet())
        val video = ffmpeg.single { it.trackType == C.TRACK_TYPE_VIDEO }
        assertTrue(video is NativePlayer.FfmpegVideoLimit)
        val uhd = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).setWidth(3840).setHeight(2160).build()
        // The limited FFmpeg video renderer refuses 3840×2160 H.264 as an unsupported subtype.
        assertEquals(C.FORMAT_UNSUPPORTED_SUBTYPE, RendererCapabilities.getFormatSupport(video.capabilities.supportsFormat(uhd)))
    }

    @Test fun liveHlsRetry() {
        // The live path has no extension and serves an M3U playlist whose single segment is a TS
        // file.
        val list = "#EXTM3U\n#EXT-X-TARGETDURATION:3\n#EXTINF:3.0,\n/seg0.ts\n#EXT-X-ENDLIST\n"
        files("/live/chaine" to list.toByteArray(), "/seg0.ts" to media("seg0.ts")).use { s ->
            val act = startApp().get()
            act.call("open", s.url("/live/chaine"), "live"); act.call("prepare")
            // The app first treats a live URL as TS. It notes the failed attempt, retries the
            // stream as HLS, and then prepares.
            waitScript("flux qui n'est pas du TS → essai en HLS"); waitEvent("prepared")
        }
    }

    @Test fun videoDecoderRetry() {
        ShadowMediaCodecList.reset()                                  // a failing decoder listed first
        addDecoder("c2.bad.avc.decoder", MimeTypes.VIDEO_H264) { _, _ ->
            throw MediaCodec.CodecException::class.java.getDeclaredConstructor(Int::class.java, Int::class.java, String::class.java)
                .apply { isAccessible = true }.newInstance(0, 0, "panne") }               // as a device's codec fails
        deviceDecoders()
        val act = startApp().get()
        files("/clip.mp4" to media("clip.mp4")).use { s ->
            act.call("open", s.url("/clip.mp4"), "vod"); act.call("prepare")
            // The fallback note names the failing decoder.
            assertTrue("c2.bad.avc.decoder" in waitScript("→ autre décodeur"))
            waitEvent("prepared")
            // The device's working H.264 decoder ends up as the one in use.
            assertTrue("c2.device.avc.decoder" in act.call("current") as String)
        }
    }
}
