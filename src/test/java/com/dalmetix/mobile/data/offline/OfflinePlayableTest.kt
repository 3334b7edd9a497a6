/*
 * Covers OfflinePlayable's handling of downloaded folders. It tells HLS playlists from media by
 * content, rewrites a playlist so its remote key and segment URIs point at local files, and
 * chooses what to play with which base folder. Each test writes into its own temporary folder. The
 * companion builds minimal MP4 and MPEG-TS heads that OfflineDownloadStoreTest also uses.
 * repairPlaylist rewrites a playlist in place, and the tests show it leaves an already repaired
 * playlist and a non-playlist file untouched.
 */
package com.dalmetix.mobile.data.offline

import android.app.Application
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflinePlayableTest {

    private val folder: File = Files.createTempDirectory("offline").toFile()

    @Test
    fun tellsPlaylistsFromMedia() {
        // A byte-order mark before #EXTM3U still counts as a playlist, and a file that doesn't
        // exist does not.
        assertTrue(OfflinePlayable.looksLikePlaylist(file("index.m3u8", "\uFEFF#EXTM3U\n#EXT-X-VERSION:3\n")))
        assertFalse(OfflinePlayable.looksLikePlaylist(file("video.mp4", mp4())))
        assertFalse(OfflinePlayable.looksLikePlaylist(File(folder, "missing.m3u8")))
    }

    @Test
    fun repairPointsRemoteUrisAtLocalFilesOnce() {
        file("key_0002.key", ByteArray(16))
        file("seg_0004.ts", ts())
        file("seg_0006.ts", ts())
        val index = file(
            "index.m3u8",
            """
            #EXTM3U
            #EXT-X-TARGETDURATION:6
            #EXT-X-KEY:METHOD=AES-128,URI="https://cdn.example.org/k/abc.key",IV=0x01
            #EXTINF:6.0,
            https://cdn.example.org/v/seg_0004.ts
            #EXTINF:6.0,
            https://cdn.example.org/v/part2.ts?t=1
            
            """.trimIndent(),
        )
        // The remote key URI becomes the one local key file, and seg_0004.ts maps by its matching
        // name. part2.ts, which has no local namesake, becomes seg_0006.ts, and the trailing blank
        // line gives way to #EXT-X-ENDLIST.
        OfflinePlayable.repairPlaylist(index)
        val repaired = index.readText()
        assertEquals(
            """
            #EXTM3U
            #EXT-X-TARGETDURATION:6
            #EXT-X-KEY:METHOD=AES-128,URI="key_0002.key",IV=0x01
            #EXTINF:6.0,
            seg_0004.ts
            #EXTINF:6.0,
            seg_0006.ts
            #EXT-X-ENDLIST
            
            """.trimIndent(),
            repaired,
        )
        // Setting the modification time and repairing again shows that a playlist already in local
        // form is not rewritten.
        index.setLastModified(1_000L)
        OfflinePlayable.repairPlaylist(index)
        assertEquals(1_000L, index.lastModified())
        // Not a playlist: left as it is.
        val mp4 = file("video.mp4", mp4())
        // An mp4 passed in keeps its bytes unchanged.
        OfflinePlayable.repairPlaylist(mp4)
        assertTrue(mp4.readBytes().contentEquals(mp4()))
    }

    @Test
    fun dropsAMissingKeyOnlyForSegmentsInTheClear() {
        // The playlist names a key file that is never written to the folder.
        val playlist = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key_0001.key\"\n#EXTINF:6.0,\nseg_0003.ts\n#EXT-X-ENDLIST\n"
        file("seg_0003.ts", ts())
        val clear = file("index.m3u8", playlist)
        // ts() is a plain transport stream, so the segment is in the clear and the key line
        // becomes METHOD=NONE.
        OfflinePlayable.repairPlaylist(clear)
        assertEquals(playlist.replace("METHOD=AES-128,URI=\"key_0001.key\"", "METHOD=NONE"), clear.readText())

        // These bytes don't form transport stream packets, so the segment counts as encrypted and
        // the key line stays as written.
        file("seg_0003.ts", ByteArray(2048) { (it * 37 + 11).toByte() })
        val encrypted = file("index.m3u8", playlist)
        OfflinePlayable.repairPlaylist(encrypted)
        assertEquals(playlist, encrypted.readText())
    }

    @Test
    fun playsAnHlsFolderThroughItsIndexAndAnMp4ByItself() {
        val index = file("index.m3u8", "#EXTM3U\n#EXTINF:6.0,\nseg_0002.ts\n")
        file("seg_0002.ts", ts())
        // A raw transport stream that isn't media on its own plays through the folder's playlist.
        val raw = file("video.ts", "not media".toByteArray())
        // source() returns the index path with the folder as its base and repairs the index on the
        // way, adding the end tag checked next.
        assertEquals(OfflinePlayable.Source(index.path, folder.path), OfflinePlayable.source(raw))
        assertTrue(index.readText().endsWith("#EXT-X-ENDLIST\n"))
        assertEquals(OfflinePlayable.Source(index.path, folder.path), OfflinePlayable.source(index))

        val single = Files.createTempDirectory("offline").toFile()
        val mp4 = File(single, "video.mp4").apply { writeBytes(mp4()) }
        // An mp4 alone in its folder plays directly, with that folder as its base.
        assertEquals(OfflinePlayable.Source(mp4.path, single.path), OfflinePlayable.source(mp4))
    }

    private fun file(name: String, text: String): File = File(folder, name).apply { writeText(text) }

    private fun file(name: String, bytes: ByteArray): File = File(folder, name).apply { writeBytes(bytes) }

    companion object {
        // An MP4 head: box size, then "ftyp" at offset 4.
        fun mp4(): ByteArray = ByteArray(128).also { "ftypisom".toByteArray().copyInto(it, 4) }

        // Five 188-byte TS packets, the first carrying PID 0 (the PAT).
        fun ts(): ByteArray = ByteArray(188 * 5).also { data ->
            for (p in 0 until 5) {
                // 0x47 is the transport stream sync byte that starts every packet.
                data[p * 188] = 0x47
                // 0x40 sets the payload-unit-start flag with PID 0 for the first packet, and the
                // other packets carry PID 1.
                data[p * 188 + 1] = if (p == 0) 0x40 else 0x01
            }
        }
    }
}
