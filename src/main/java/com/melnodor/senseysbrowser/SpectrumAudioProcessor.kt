/*
 * Taps 16-bit PCM passing through a Media3 audio processor chain, downmixes it to mono in a
 * 2048-sample ring, and every 1024 input frames runs a Hann-windowed FFT that yields 24 log-spaced
 * band levels plus a bass pulse. Each result goes into a companion-object history ring, stamped
 * with the PTS of its window center, and is also published through volatile fields. Sink-side
 * hooks keep an audible-clock anchor in the same lock-guarded state, and getSynchronizedSnapshot
 * reads the history against that anchor. A buffer's PTS is used only if onSinkInputBuffer reports
 * it before queueInput; otherwise timing continues from the previous buffer's end.
 */
package com.melnodor.senseysbrowser

import android.os.SystemClock
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Real-time spectrum analyzer that sits in Media3's audio pipeline.
 *
 * Every analysis frame is stored in a history ring stamped with the PTS of
 * its window center. The UI does not read the latest analysis directly: it
 * asks [Companion.getSynchronizedSnapshot] for the frame matching the
 * **audible** position, which is anchored by [Companion.updateAudiblePositionUs]
 * and extrapolated with elapsedRealtime while the sink is playing.
 *
 * - **Paused**: extrapolation stops, so the snapshot stays on the frame at the
 *   last anchored position.
 * - **Playing**: the target moves with wall-clock time (capped at 350 ms past
 *   the last anchor) and frames are interpolated between history entries.
 */
class SpectrumAudioProcessor : BaseAudioProcessor() {

    /**
     * All history and anchor state lives in the companion, so every processor instance shares it;
     * it is only touched inside synchronized(historyLock).
     */
    companion object {
        // 2048 samples at 44.1 kHz ≈ 46.4 ms analysis window; a 1024-sample
        // hop ≈ 23.2 ms between history entries.
        const val BANDS = 24
        /**
         * Must be a power of two because fft is radix-2; it is also the ring and window length.
         */
        private const val N = 2048
        /**
         * Half of N, so consecutive analysis windows overlap by 50%.
         */
        private const val HOP_SAMPLES = 1024
        /**
         * At a 23.2 ms hop this covers about 160 × 23.2 ms ≈ 3.7 s of analysis.
         */
        private const val HISTORY_SIZE = 160

        /**
         * Reassigned to a fresh array on each analysis rather than mutated in place.
         */
        @Volatile var levels: FloatArray = FloatArray(BANDS)
        @Volatile var bassPulse: Float = 0f
        /**
         * When false, queueInput copies audio straight through and only advances the expected PTS.
         */
        @Volatile var analysisActive: Boolean = true

        // History ring (PTS-stamped), guarded by historyLock.
        private val historyLock = Any()
        private val historyPtsUs = LongArray(HISTORY_SIZE)
        private val historyFrames = Array(HISTORY_SIZE) { FloatArray(BANDS) }
        private val historyBass   = FloatArray(HISTORY_SIZE)
        /**
         * historyCount saturates at HISTORY_SIZE; historyWriteIdx is the next slot to write, so
         * the latest entry sits at historyWriteIdx - 1.
         */
        private var historyCount = 0
        private var historyWriteIdx = 0

        // Audible-clock anchor, also guarded by historyLock.
        private var hasAudibleAnchor = false
        /**
         * Until a reported position exceeds the initial anchor by more than 1 ms, the clock is
         * treated as stalled and the snapshot does no extrapolation.
         */
        private var hasPositionAdvanced = false
        private var initialAnchorPtsUs = Long.MIN_VALUE
        private var lastAnchorPtsUs = Long.MIN_VALUE
        private var lastAnchorRealtimeUs = 0L
        /**
         * Kept across a flush but cleared by a reset.
         */
        private var isSinkPlaying = false

        /**
         * Records the audible playback position as the clock anchor. A jump of
         * more than 2 s from the last anchor restarts the anchor.
         */
        fun updateAudiblePositionUs(positionUs: Long) {
            val nowUs = SystemClock.elapsedRealtimeNanos() / 1000L
            synchronized(historyLock) {
                // First anchor after construction or after a flush or reset.
                if (!hasAudibleAnchor) {
                    initialAnchorPtsUs = positionUs
                    lastAnchorPtsUs = positionUs
                    lastAnchorRealtimeUs = nowUs
                    hasAudibleAnchor = true
                    hasPositionAdvanced = false
                } else if (abs(positionUs - lastAnchorPtsUs) > 2_000_000L) {
                    initialAnchorPtsUs = positionUs
                    lastAnchorPtsUs = positionUs
                    lastAnchorRealtimeUs = nowUs
                    hasPositionAdvanced = false
                } else {
                    // With the initial anchor at 5_000_000 µs, a report of 5_001_001 µs sets the
                    // flag; one of 5_000_500 µs does not.
                    if (positionUs > initialAnchorPtsUs + 1_000L) {
                        hasPositionAdvanced = true
                    }
                    // Small steps, including backward ones, simply replace the anchor.
                    lastAnchorPtsUs = positionUs
                    lastAnchorRealtimeUs = nowUs
                }
            }
        }

        /** Marks the sink as playing and restarts the realtime side of the anchor. */
        fun onSinkPlay()  {
            val nowUs = SystemClock.elapsedRealtimeNanos() / 1000L
            synchronized(historyLock) {
                // Restarting the realtime side keeps time spent paused out of the next elapsed
                // value.
                lastAnchorRealtimeUs = nowUs
                isSinkPlaying = true
            }
        }

        /** Advances the anchor by the (capped) time played since the last update, then freezes it. */
        fun onSinkPause() {
            val nowUs = SystemClock.elapsedRealtimeNanos() / 1000L
            synchronized(historyLock) {
                if (hasAudibleAnchor && isSinkPlaying && hasPositionAdvanced) {
                    // For example, 180 ms since the last update adds 180_000 µs; 400 ms is capped
                    // at 250_000 µs.
                    val advanceUs = (nowUs - lastAnchorRealtimeUs).coerceIn(0L, 250_000L)
                    lastAnchorPtsUs += advanceUs
                }
                lastAnchorRealtimeUs = nowUs
                isSinkPlaying = false
            }
        }

        /**
         * Clears history, anchor and published levels but leaves isSinkPlaying as it was.
         */
        fun onSinkFlush() {
            synchronized(historyLock) {
                resetHistoryLocked(preservePlayingState = true)
            }
            levels = FloatArray(BANDS)
            bassPulse = 0f
        }

        /**
         * Same as onSinkFlush, except the playing state is cleared too.
         */
        fun onSinkReset() {
            synchronized(historyLock) {
                resetHistoryLocked(preservePlayingState = false)
            }
            levels = FloatArray(BANDS)
            bassPulse = 0f
        }

        fun clearHistory() {
            onSinkFlush()
        }

        /**
         * Caller must hold historyLock. After this runs, snapshots return zeros until both a new
         * anchor and a new analysis arrive.
         */
        private fun resetHistoryLocked(preservePlayingState: Boolean) {
            historyCount = 0
            historyWriteIdx = 0
            historyPtsUs.fill(0L)
            historyBass.fill(0f)
            for (frame in historyFrames) frame.fill(0f)
            hasAudibleAnchor = false
            hasPositionAdvanced = false
            initialAnchorPtsUs = Long.MIN_VALUE
            lastAnchorPtsUs = Long.MIN_VALUE
            lastAnchorRealtimeUs = 0L
            if (!preservePlayingState) {
                isSinkPlaying = false
            }
        }

        /**
         * Returns the bands and bass pulse for the currently audible position.
         *
         * `targetNow = lastAnchorPtsUs + elapsed − extraDelay`, where elapsed is the
         * wall-clock time since the last anchor (capped at 350 ms, and 0 unless the
         * sink is playing and the position has advanced).
         *
         *   - At or after the latest frame: the latest frame, faded out between
         *     40 ms and 240 ms late; zeros beyond that.
         *   - Between oldest and latest: linear blend of the bracketing pair if
         *     they are at most 90 ms apart, otherwise the nearest frame.
         *   - Before the oldest frame: the oldest frame faded over 30 ms; zeros
         *     beyond that.
         */
        fun getSynchronizedSnapshot(extraOutputDelayMs: Long): Pair<FloatArray, Float> {
            val nowUs = SystemClock.elapsedRealtimeNanos() / 1000L
            // Clamped to 0..1.2 s: a request of 1500 ms becomes 1_200_000 µs, and a negative one
            // becomes 0.
            val extraDelayUs = extraOutputDelayMs.coerceIn(0L, 1_200L) * 1_000L
            synchronized(historyLock) {
                // Returns a fresh zero array, not the published levels.
                if (!hasAudibleAnchor || historyCount == 0) return FloatArray(BANDS) to 0f

                val elapsedUs = if (isSinkPlaying && hasPositionAdvanced) {
                    (nowUs - lastAnchorRealtimeUs).coerceIn(0L, 350_000L)
                } else {
                    0L
                }
                // For example, anchor 5_000_000 µs, 100 ms elapsed and a 50 ms extra delay give a
                // target of 5_050_000 µs.
                val targetNowUs = lastAnchorPtsUs + elapsedUs - extraDelayUs

                // Adding HISTORY_SIZE keeps the operand non-negative because historyCount ≤
                // HISTORY_SIZE; with a full ring and writeIdx 3 the oldest entry is slot 3, the
                // one the next write overwrites.
                val oldestIdx = (historyWriteIdx - historyCount + HISTORY_SIZE) % HISTORY_SIZE
                val latestIdx = (historyWriteIdx - 1   + HISTORY_SIZE) % HISTORY_SIZE
                val oldestPts = historyPtsUs[oldestIdx]
                val latestPts = historyPtsUs[latestIdx]

                // These range checks assume PTS values rise from the oldest entry to the latest.
                if (targetNowUs >= oldestPts) {
                    if (targetNowUs >= latestPts) {
                        val lateUs = targetNowUs - latestPts
                        if (lateUs >= 240_000L) {
                            return FloatArray(BANDS) to 0f
                        }
                        // For example, 140 ms late gives 1 - 100/200 = 0.5.
                        val visualWeight = when {
                            lateUs <= 40_000L -> 1f
                            else -> (1f - (lateUs - 40_000L).toFloat() / 200_000f).coerceIn(0f, 1f)
                        }
                        val out = FloatArray(BANDS)
                        val src = historyFrames[latestIdx]
                        for (k in 0 until BANDS) out[k] = src[k] * visualWeight
                        return out to (historyBass[latestIdx] * visualWeight)
                    }

                    // Walks the adjacent pairs from newest to oldest; k = 0 pairs the latest entry
                    // with its predecessor, for historyCount - 1 pairs in all, and HISTORY_SIZE *
                    // 2 keeps the index non-negative.
                    for (k in 0 until historyCount - 1) {
                        val idxB = (historyWriteIdx - 1 - k + HISTORY_SIZE * 2) % HISTORY_SIZE
                        val idxA = (idxB - 1 + HISTORY_SIZE) % HISTORY_SIZE
                        val ptsA = historyPtsUs[idxA]
                        val ptsB = historyPtsUs[idxB]
                        // ptsB > ptsA skips pairs with equal stamps, which would otherwise divide
                        // by a zero span.
                        if (targetNowUs in ptsA..ptsB && ptsB > ptsA) {
                            val spanUs = ptsB - ptsA
                            // Never smear across a large gap between frames.
                            if (spanUs <= 90_000L) {
                                // For example, ptsA 1_000_000, ptsB 1_023_220 and a target of
                                // 1_011_610 give w = 0.5.
                                val w = ((targetNowUs - ptsA).toFloat() / spanUs.toFloat()).coerceIn(0f, 1f)
                                val out = FloatArray(BANDS)
                                val frameA = historyFrames[idxA]
                                val frameB = historyFrames[idxB]
                                for (m in 0 until BANDS) {
                                    out[m] = frameA[m] + (frameB[m] - frameA[m]) * w
                                }
                                val bass = historyBass[idxA] + (historyBass[idxB] - historyBass[idxA]) * w
                                return out to bass
                            } else {
                                // Falls through to the nearest-frame search below.
                                break // Large gap within current history; jump to nearest frame
                            }
                        }
                    }

                    // Reached when the bracketing pair is more than 90 ms apart or no pair
                    // brackets the target; because the scan runs newest-first with a strict <,
                    // ties keep the newer entry.
                    var nearestIdx = latestIdx
                    var nearestDist = Long.MAX_VALUE
                    for (i in 0 until historyCount) {
                        val idx = (historyWriteIdx - 1 - i + HISTORY_SIZE * 2) % HISTORY_SIZE
                        val d = abs(historyPtsUs[idx] - targetNowUs)
                        if (d < nearestDist) {
                            nearestDist = d
                            nearestIdx = idx
                        }
                    }
                    val src = historyFrames[nearestIdx]
                    // Returns a copy, so the caller cannot alter the stored history frame.
                    return src.copyOf() to historyBass[nearestIdx]
                }

                // Target precedes the oldest frame: fade it in over 30 ms.
                val earlyUs = oldestPts - targetNowUs
                // For example, 15 ms early gives a fade of 0.5.
                if (earlyUs < 30_000L) {
                    val fade = (1f - earlyUs.toFloat() / 30_000f).coerceIn(0f, 1f)
                    val out = FloatArray(BANDS)
                    val src = historyFrames[oldestIdx]
                    for (k in 0 until BANDS) out[k] = src[k] * fade
                    return out to (historyBass[oldestIdx] * fade)
                }
                return FloatArray(BANDS) to 0f
            }
        }
    }

    // ── Audible-clock tracking ────────────────────────────────────────────────
    private var lastSeenSinkBuffer: ByteBuffer? = null
    /**
     * PTS reported for the current sink buffer, used once by the next queueInput.
     */
    private var pendingBufferPtsUs = 0L
    private var hasPendingBufferPts = false
    /**
     * End PTS of the previous buffer, used when no sink PTS was reported.
     */
    private var nextExpectedPtsUs = 0L

    /** Remembers the PTS of a newly seen sink buffer for the next [queueInput]. */
    fun onSinkInputBuffer(buffer: ByteBuffer, presentationTimeUs: Long) {
        // Repeated calls with the same buffer object keep the first PTS and do not re-arm it.
        if (buffer === lastSeenSinkBuffer) return
        lastSeenSinkBuffer = buffer
        pendingBufferPtsUs = presentationTimeUs
        hasPendingBufferPts = true
    }

    // ── State ────────────────────────────────────────────────────────────────
    private var sampleRate = 44_100
    private var channels = 2
    private val re = FloatArray(N)
    private val im = FloatArray(N)
    /**
     * Holds the last N mono samples; ringPos is both the next write slot and the oldest sample.
     */
    private val ring = FloatArray(N)
    private var ringPos = 0
    /**
     * Symmetric Hann window over N - 1, so the first and last samples are weighted 0.
     */
    private val hann = FloatArray(N) { i ->
        (0.5 - 0.5 * kotlin.math.cos(2.0 * PI * i / (N - 1))).toFloat()
    }

    // Per-band smoothing state. Attack is fast for every band; release is
    // faster for bass bands than for the upper bands.
    private val smooth = FloatArray(BANDS)
    /**
     * One-pole running average of each band's normalized level, used to measure transients.
     */
    private val bandBaseline = FloatArray(BANDS)
    private var smoothBassPulse = 0f
    /**
     * Carries over between buffers, so analysis hops are not aligned to buffer boundaries.
     */
    private var samplesSinceAnalyze = 0

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Only 16-bit PCM is accepted; the format is returned unchanged because the audio passes
        // through untouched.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        // The lower bound keeps the PTS arithmetic from dividing by zero.
        sampleRate = inputAudioFormat.sampleRate.coerceAtLeast(8000)
        channels = inputAudioFormat.channelCount.coerceAtLeast(1)
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val size = inputBuffer.remaining()
        if (size == 0) return
        val sr = sampleRate.coerceAtLeast(8000)

        // The pending PTS is consumed once; later buffers continue from the previous buffer's end.
        val bufferStartPtsUs = if (hasPendingBufferPts) {
            hasPendingBufferPts = false
            pendingBufferPtsUs
        } else nextExpectedPtsUs

        // Bytes per interleaved frame, at 2 bytes per sample.
        val frameBytes = (channels * 2).coerceAtLeast(2)
        if (!analysisActive) {
            // For example, 4096 bytes of stereo is 1024 frames, or 23_219 µs at 44.1 kHz after
            // integer truncation.
            val totalFrames = (size / frameBytes).toLong()
            nextExpectedPtsUs = bufferStartPtsUs + totalFrames * 1_000_000L / sr
            // Resetting the counter makes analysis wait a full hop once it is reactivated.
            samplesSinceAnalyze = 0
            // Copies the input unchanged: put consumes inputBuffer and flip makes the output
            // readable.
            val out = replaceOutputBuffer(size)
            out.put(inputBuffer)
            out.flip()
            return
        }

        // The duplicate has its own position, and reads below use absolute offsets, so inputBuffer
        // keeps its position for the pass-through copy; PCM in Media3 is in native byte order.
        val src = inputBuffer.duplicate().order(ByteOrder.nativeOrder())
        var pos = src.position()

        var addedSamples = 0L
        // Each analysis is timestamped at the center of its window rather than
        // at its latest sample.
        val halfWindowSamples = N / 2L

        // A trailing partial frame is not analyzed but is still copied to the output.
        while (pos + frameBytes <= src.limit()) {
            var sum = 0
            for (c in 0 until channels) sum += src.getShort(pos + c * 2).toInt()
            // Averages the channels and scales the result to roughly -1..1.
            ring[ringPos] = sum / (channels.toFloat() * 32768f)
            ringPos = (ringPos + 1) % N
            pos += frameBytes
            addedSamples += 1
            samplesSinceAnalyze += 1
            if (samplesSinceAnalyze >= HOP_SAMPLES) {
                samplesSinceAnalyze = 0
                // Can be negative when a hop ends early in a buffer: at addedSamples 100 the
                // offset is -924, which stamps the window about 20.95 ms before the buffer start
                // at 44.1 kHz, because the window reaches back into earlier buffers held in the
                // ring.
                val centerSampleOffset = addedSamples - halfWindowSamples
                val windowCenterPtsUs = bufferStartPtsUs + centerSampleOffset * 1_000_000L / sr
                analyze(windowCenterPtsUs)
            }
        }

        // Integer division truncates the buffer duration, so each buffer can lose up to a
        // microsecond.
        nextExpectedPtsUs = bufferStartPtsUs + addedSamples * 1_000_000L / sr

        val out = replaceOutputBuffer(size)
        out.put(inputBuffer)
        out.flip()
    }

    private fun analyze(windowCenterPtsUs: Long) {
        for (i in 0 until N) {
            // Starting at ringPos orders the window oldest-first, with the newest sample at index
            // N - 1.
            re[i] = ring[(ringPos + i) % N] * hann[i]
            im[i] = 0f
        }
        fft(re, im)

        // Log-spaced bands from 38 Hz up to min(Nyquist, 15.5k).
        val lo = 38f
        // At a 22.05 kHz sample rate, hi becomes the 11_025 Hz Nyquist limit.
        val hi = min(15_500f, sampleRate / 2f)
        // 44_100 / 2048 ≈ 21.53 Hz per bin.
        val binHz = sampleRate / N.toFloat()
        val out = FloatArray(BANDS)

        // Bass energy extracted from the same FFT: mean normalized energy of the
        // bass bands, and transient via per-band baseline tracking.
        val BASS_BANDS = 8
        var bassAvg = 0f                         // mean energy bands 0..7
        var bassTransient = 0f                   // mean above-baseline bands 0..7

        for (b in 0 until BANDS) {
            // Geometric band edges at 44.1 kHz: band 0 spans 38 Hz to about 48.8 Hz, which maps to
            // bins 1..2, so it reads only bin 1.
            val f0 = lo * Math.pow((hi / lo).toDouble(), (b / BANDS.toFloat()).toDouble()).toFloat()
            val f1 = lo * Math.pow((hi / lo).toDouble(), ((b + 1) / BANDS.toFloat()).toDouble()).toFloat()
            val i0 = (f0 / binHz).toInt().coerceIn(1, N / 2 - 1)
            // Each band gets at least one bin, so low bands narrower than a bin still read a bin.
            val i1 = (f1 / binHz).toInt().coerceIn(i0 + 1, N / 2)

            // Peak-of-bins within band, so single-tone transients like kick
            // drums are not diluted by broadband noise.
            var peak = 0f
            for (i in i0 until i1) {
                // Dividing by N/4 (Hann coherent gain 0.5 times N/2) makes a full-scale sine read
                // close to 1.
                val mag = sqrt(re[i] * re[i] + im[i] * im[i]) / (N / 4f)
                if (mag > peak) peak = mag
            }
            // Map -52..0 dBFS onto 0..1.
            val floorDb = 52f
            // The 1e-6 keeps log10 away from zero; silence gives -120 dB, which clamps to 0.
            val dbFs = 20f * Math.log10((1e-6f + peak).toDouble()).toFloat()
            // For example, -26 dBFS maps to 0.5.
            val linearNorm = ((dbFs + floorDb) / floorDb).coerceIn(0f, 1f)

            // Per-band rolling baseline (one-pole LPF). Transient = excess of
            // the current frame over the steady-state baseline of that band.
            bandBaseline[b] = 0.9f * bandBaseline[b] + 0.1f * linearNorm
            val transient = (linearNorm - bandBaseline[b]).coerceAtLeast(0f)

            // Bass-emphasized shaping: the lowest bands carry both steady-state
            // energy (for the visual "bass hit") AND transient punch (for
            // sharp drum onset follow). Mids and highs keep the smoother
            // mapping so they don't ping-pong with the bass bands.
            val combined: Float
            if (b < BASS_BANDS) {
                // The gain falls from 1.28 at band 0 to 1.07 at band 7.
                val bassShaped = Math.pow(linearNorm.toDouble(), 1.32f.toDouble()).toFloat() * (1.28f - 0.03f * b)
                val bassPunch = transient * 1.15f
                combined = (bassShaped + bassPunch).coerceIn(0f, 1f)
                bassAvg += linearNorm
                bassTransient += transient
            } else {
                val shaped = Math.pow(linearNorm.toDouble(), 1.22f.toDouble()).toFloat() * 1.05f
                val midPunch = transient * 0.55f
                combined = (shaped + midPunch).coerceIn(0f, 1f)
            }

            // Dynamic decay: bass bands fall faster → distinct kick silhouette;
            // mid/high bands linger → tails that read as "hits" not flicker.
            val decay = if (b < BASS_BANDS) 0.66f else 0.78f
            @Suppress("java:S127")
            smooth[b] = if (combined > smooth[b]) {
                0.15f * smooth[b] + 0.85f * combined       // quick attack
            } else {
                // For example, with decay 0.66, smooth 1.0 and combined 0 drop to 0.66 in one hop.
                decay * smooth[b] + (1f - decay) * combined
            }
            out[b] = smooth[b].coerceIn(0f, 1f)
        }

        // bassPulse = steady bass + punch. Kicks register as a literal jump.
        val bassEnergy = bassAvg / BASS_BANDS
        val bassPunch = bassTransient / BASS_BANDS
        val rawBass = (Math.pow(bassEnergy.toDouble(), 1.25).toFloat() * 0.85f +
                       bassPunch * 1.85f).coerceIn(0f, 1f)
        smoothBassPulse = if (rawBass > smoothBassPulse) {
            0.15f * smoothBassPulse + 0.85f * rawBass   // same fast attack to match bands
        } else {
            0.68f * smoothBassPulse + 0.32f * rawBass   // slower release = held-kick feel
        }

        // ── Append to PTS-stamped history (the ONLY thing the lookup sees). ──
        synchronized(historyLock) {
            // Copied so the history entry stays independent of the out array that is published
            // below.
            System.arraycopy(out, 0, historyFrames[historyWriteIdx], 0, BANDS)
            historyPtsUs[historyWriteIdx] = windowCenterPtsUs
            historyBass[historyWriteIdx] = smoothBassPulse
            historyWriteIdx = (historyWriteIdx + 1) % HISTORY_SIZE
            // Once the ring is full, each write replaces the oldest entry.
            if (historyCount < HISTORY_SIZE) historyCount++
        }
        // Published after the lock is released; these fields hold the newest analysis, not the
        // audible one.
        levels = out
        bassPulse = smoothBassPulse
    }

    /**
     * In-place iterative radix-2 forward FFT (negative exponent, unscaled); n must be a power of
     * two.
     */
    private fun fft(re: FloatArray, im: FloatArray) {
        val n = re.size
        var j = 0
        // Bit-reversal permutation: j is incremented in reversed bit order, and each pair is
        // swapped only once because of i < j.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }
        var len = 2
        while (len <= n) {
            // Per-stage twiddle step; the twiddle is advanced by repeated multiplication, so float
            // rounding builds up within a stage.
            val ang = -2.0 * PI / len
            val wr = kotlin.math.cos(ang).toFloat()
            val wi = kotlin.math.sin(ang).toFloat()
            var i = 0
            while (i < n) {
                var cr = 1f; var ci = 0f
                for (k in 0 until len / 2) {
                    val ur = re[i + k]; val ui = im[i + k]
                    val vr = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci
                    val vi = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr
                    re[i + k] = ur + vr; im[i + k] = ui + vi
                    re[i + k + len / 2] = ur - vr; im[i + k + len / 2] = ui - vi
                    val ncr = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = ncr
                }
                i += len
            }
            len = len shl 1
        }
    }

    /**
     * Clears only per-instance analysis and PTS state; the shared history is cleared by
     * onSinkFlush or onSinkReset.
     */
    private fun clearProcessorBuffers() {
        ring.fill(0f); ringPos = 0
        smooth.fill(0f)
        bandBaseline.fill(0f)
        smoothBassPulse = 0f
        samplesSinceAnalyze = 0
        lastSeenSinkBuffer = null
        hasPendingBufferPts = false
        pendingBufferPtsUs = 0L
        nextExpectedPtsUs = 0L
    }

    /**
     * Flushing also clears the companion history and anchor that every instance shares.
     */
    override fun onFlush() {
        clearProcessorBuffers()
        onSinkFlush()
    }

    /**
     * Unlike a flush, a reset also clears the shared playing state.
     */
    override fun onReset() {
        clearProcessorBuffers()
        onSinkReset()
    }
}
