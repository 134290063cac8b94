/*
 * Reports one video's viewing to AnalyticsManager: a start event on the first play, "playing"
 * events of up to 15 seconds each, and an end event with the total play time. setup must run
 * first, because it stores the context and the video identity and can switch reporting off for
 * promotions. Play and pause open and close two clocks: one for total play time, and one for the
 * current chunk that trackVideoDuration reads and resets. finalizeTracking flushes the last chunk,
 * reports the total, then stops all reporting until the next setup.
 */
package com.melviza.analytics

import android.content.Context
import java.util.Date
import java.util.concurrent.TimeUnit

object VideoTracker {
    private var isTrackedVideoPlay = false
    private var trackedVideoPlayDuration: Long = 0L
    private var trackedVideoPlayStart: Date? = null
    private var trackedVideoPlayingDuration: Long = 0L
    private var trackedVideoPlayingTime: Date? = null
    private var trackedVideoId = 0
    private var trackedVideoSubtype: String = ""

    /**
     * Only read after a dontTrack check, and dontTrack turns false only in setup, so setup assigns
     * it before any use.
     */
    private lateinit var context: Context

    /**
     * Starts true, so every call does nothing until setup runs with isPromotion false.
     */
    private var dontTrack = true

    fun setup(ctx: Context, isPromotion: Boolean, videoId: Int = 0, videoSubtype: String = "") {
        dontTrack = isPromotion
        isTrackedVideoPlay = false

        trackedVideoPlayDuration = 0
        trackedVideoPlayStart = null

        trackedVideoPlayingDuration = 0
        // The chunk clock starts at the first play, not at setup.
        trackedVideoPlayingTime = null

        trackedVideoId = videoId
        trackedVideoSubtype = videoSubtype

        this.context = ctx
    }

    fun finalizeTracking() {
        if (dontTrack) return
        // Forced, so the last chunk is reported even when it is under 15 seconds or the video
        // never played.
        trackVideoDuration(true)
        // No start event was sent without a play, so no end event is sent either.
        if (!isTrackedVideoPlay) return

        var pt = trackedVideoPlayDuration
        // If the video is still playing, the open interval is added without closing it: 20 s
        // banked plus 7 s running gives 27.
        if (trackedVideoPlayStart != null) {
            pt += Date().time - (trackedVideoPlayStart ?: Date()).time
        }
        val params = this.trackingParameters()
        params[Metrics.VIDEO_PLAY_DURATION.stringValue] =
            TimeUnit.MILLISECONDS.toSeconds(pt).toInt().toString()
        params["category"] = "videos"
        params["action"] = "end_$trackedVideoSubtype"
        AnalyticsManager.getInstance(context).logEvent("trackVideoPlayDuration", params)

        // Makes the end event fire at most once per setup.
        dontTrack = true
    }

    fun trackVideoPlay() {
        if (dontTrack) return
        if (!isTrackedVideoPlay) {
            isTrackedVideoPlay = true

            val params = this.trackingParameters()
            params["category"] = "videos"
            params["action"] = "play_$trackedVideoSubtype"
            AnalyticsManager.getInstance(context).logEvent("trackVideoStartPlay", params)
        }

        // Repeated plays without a pause keep the earlier start, so no time is counted twice.
        if (trackedVideoPlayStart == null) {
            trackedVideoPlayStart = Date()
        }
        if (trackedVideoPlayingTime == null) {
            trackedVideoPlayingTime = Date()
        }
    }

    fun trackVideoPause() {
        if (dontTrack) return
        if (trackedVideoPlayStart != null) {
            trackedVideoPlayDuration += Date().time - (trackedVideoPlayStart ?: Date()).time
            trackedVideoPlayStart = null
        }
        if (trackedVideoPlayingTime != null) {
            trackedVideoPlayingDuration += Date().time - (trackedVideoPlayingTime ?: Date()).time
            trackedVideoPlayingTime = null
        }

    }

    // Reports watched time in chunks of at most 15 seconds, or the remainder when forced
    fun trackVideoDuration(force: Boolean = false) {
        if (dontTrack) return
        // When the chunk clock is stopped, the Date() fallback makes the open interval zero.
        val pt = trackedVideoPlayingDuration + Date().time - (trackedVideoPlayingTime ?: Date()).time
        if (TimeUnit.MILLISECONDS.toSeconds(pt) >= 15 || force) {
            val params = this.trackingParameters()
            params[Metrics.VIDEO_PLAY_DURATION.stringValue] =
                Math.min(15, TimeUnit.MILLISECONDS.toSeconds(pt).toInt()).toString()
            params["category"] = "videos"
            params["action"] = "playing"
            AnalyticsManager.getInstance(context).logEvent("trackVideoDuration", params)

            // The clock runs on only while playing; paused or never played, it stays stopped.
            if (trackedVideoPlayingTime != null) trackedVideoPlayingTime = Date()
            trackedVideoPlayingDuration = 0
        }
    }

    private fun trackingParameters(): MutableMap<String, String> {
        val params: MutableMap<String, String> = mutableMapOf()
        params[Dimensions.VIDEO_ID.stringValue] = trackedVideoId.toString()
        params[Dimensions.VIDEO_TYPE.stringValue] = trackedVideoSubtype

        return params
    }
}
