package com.dalmetix.mobile.data.offline

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.DummyTrackOutput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.mp4.Mp4Extractor
import androidx.media3.extractor.ts.TsExtractor

/**
 * Verifies that decrypted bytes are real media, regardless of container. MPEG-TS is packet
 * driven with none of MP4's self-describing box structure — the 0x47 sync byte is the only
 * constant, so it is detected from aligned runs of sync bytes. MP4 variants are recognized by
 * the box type at offset 4.
 *
 * [canPlay] additionally falls back to a real extractor pass (TS, fragmented MP4 and MP4) over
 * the bytes with a DummyTrackOutput, accepting the data once an audio or video track shows up.
 * [looksDecrypted] is a looser check that only inspects the container header.
 */
internal object OfflineMediaSniffer {

    /**
     * True if the bytes look like playable media: cheap TS sync / `ftyp` probes first, then a
     * real extractor pass that has to find an audio or video track.
     */
    fun canPlay(data: ByteArray): Boolean {
        // Inputs under 64 bytes are rejected outright. The cheap TS and ftyp probes short-circuit,
        // so the extractor pass runs only when both fail.
        if (data.size < 64) return false
        return isMpegTs(data) || isFtyp(data) || extracts(data)
    }

    /** fMP4 init segment: box header at offset 4 is `ftyp`. */
    fun isFtyp(data: ByteArray): Boolean = box(data) == "ftyp"

    /**
     * Header-only check: recognizes MPEG-TS or an MP4 box (`ftyp`, `moof`, `styp`, `sidx`) at
     * the start, including fMP4 data segments that carry no `ftyp` init of their own.
     */
    fun looksDecrypted(data: ByteArray): Boolean {
        val tag = box(data)
        return isMpegTs(data) || tag == "ftyp" || tag == "moof" || tag == "styp" || tag == "sidx"
    }

    /**
     * Input shorter than 8 bytes yields a value that matches none of the box tags, and decoding
     * failures are treated the same way.
     */
    private fun box(data: ByteArray): String {
        if (data.size < 8) return ""
        return runCatching { String(data, 4, 4, Charsets.US_ASCII) }.getOrDefault("")
    }

    fun isMpegTs(data: ByteArray): Boolean {
        // Five aligned sync bytes at a 188-byte stride need at least 4*188+1 = 753 bytes. The
        // 188-byte stride is tried before 192.
        val alignment = when {
            syncs(data, 188) >= 5 -> 188
            syncs(data, 192) >= 5 -> 192 // 192-byte packets with a 4-byte timestamp prefix
            else -> return false
        }
        // Enough aligned sync bytes; additionally require a PAT packet (PID 0).
        return hasPid(data, alignment, 0)
    }

    private fun extracts(data: ByteArray): Boolean {
        val makers: List<() -> Extractor> = listOf(
            { TsExtractor() },
            { FragmentedMp4Extractor() },
            { Mp4Extractor() },
        )
        for (make in makers) {
            // Each pass gets a fresh extractor instance. Any exception from a parser counts as a
            // miss, and the next extractor is tried.
            if (runCatching { readTracks(make(), data) }.getOrDefault(false)) return true
        }
        return false
    }

    private fun readTracks(extractor: Extractor, data: ByteArray): Boolean {
        val source = ByteArrayDataSource(data)
        // The source must be opened before DefaultExtractorInput reads from it.
        source.open(DataSpec(Uri.EMPTY))
        val input = DefaultExtractorInput(source, /* position= */ 0L, data.size.toLong())
        var tracks = false
        try {
            if (!extractor.sniff(input)) return false
            // sniff only peeks ahead, so the peek position is rewound and init/read start from
            // byte 0.
            input.resetPeekPosition()
            extractor.init(object : ExtractorOutput {
                override fun track(id: Int, type: Int): DummyTrackOutput {
                    if (type == C.TRACK_TYPE_VIDEO || type == C.TRACK_TYPE_AUDIO) tracks = true
                    return DummyTrackOutput()
                }

                override fun endTracks() {}

                override fun seekMap(seekMap: SeekMap) {}
            })
            val seekPosition = PositionHolder()
            var result = Extractor.RESULT_CONTINUE
            var reads = 0
            // Stops at the first audio or video track, at end of input or any non-continue result,
            // or after 80 reads. This bounds work on malformed data.
            while (!tracks && result == Extractor.RESULT_CONTINUE && reads++ < 80) {
                result = extractor.read(input, seekPosition)
            }
            return tracks
        } finally {
            // Failures while releasing or closing are swallowed so they cannot replace the
            // returned result.
            runCatching { extractor.release() }
            runCatching { source.close() }
        }
    }

    /** Longest run of 0x47 sync bytes over all candidate packet alignments. */
    private fun syncs(data: ByteArray, packet: Int): Int {
        var best = 0
        // Every offset within the first packet is tried because the bytes need not begin on a
        // packet boundary.
        for (start in 0 until packet) {
            var run = 0
            var i = start
            while (i < data.size && data[i] == 0x47.toByte()) {
                run++
                i += packet
            }
            if (run > best) best = run
        }
        return best
    }

    /** True if a packet in any aligned run of sync bytes carries [pidWanted]. */
    private fun hasPid(data: ByteArray, packet: Int, pidWanted: Int): Boolean {
        for (start in 0 until packet) {
            if (start >= data.size || data[start] != 0x47.toByte()) continue
            var i = start
            // i + 3 < size guarantees that bytes i+1 and i+2 exist. The PID is 13 bits: the low 5
            // bits of byte 1 followed by byte 2. For example, bytes 0x40 0x00 give PID 0 because
            // the flag bits are masked off.
            while (i + 3 < data.size && data[i] == 0x47.toByte()) {
                val pid = ((data[i + 1].toInt() and 0x1F) shl 8) or (data[i + 2].toInt() and 0xFF)
                if (pid == pidWanted) return true
                i += packet
            }
        }
        return false
    }
}
