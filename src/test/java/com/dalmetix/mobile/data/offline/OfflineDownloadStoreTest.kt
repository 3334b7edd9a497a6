/*
 * Tests how OfflineDownloadStore chooses the file to play for a download entry. The ready helper
 * upserts a movie entry with a given key, status and optional localPath, and dirFor(key) gives
 * that entry's folder, where the tests write files. readyFile only serves entries in Ready status
 * and judges files by their content as well as their names. existingFile maps a stored path to the
 * file that should actually be opened.
 */
package com.dalmetix.mobile.data.offline

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineDownloadStoreTest {

    private val store = OfflineDownloadStore(ApplicationProvider.getApplicationContext())

    /**
     * The default is Ready with no localPath, so readyFile has to find a playable file in the
     * folder on its own.
     */
    private fun ready(key: String, localPath: String? = null, status: OfflineStatus = OfflineStatus.Ready) =
        store.upsert(OfflineItem(key = key, media = "movie", titleId = 7, name = "Film", status = status, localPath = localPath))

    @Test
    fun readyFilePrefersThePlaylistThenARealMp4() {
        ready("hls")
        val hls = store.dirFor("hls")
        File(hls, "video.mp4").writeBytes(OfflinePlayableTest.mp4())
        File(hls, "index.m3u8").writeText("#EXTM3U\n#EXTINF:6.0,\nseg_0002.ts\n")
        // When both files are present, the playlist wins over a valid mp4.
        assertEquals(File(hls, "index.m3u8"), store.readyFile("hls"))

        ready("mp4")
        val mp4 = File(store.dirFor("mp4"), "video.mp4").apply { writeBytes(OfflinePlayableTest.mp4()) }
        assertEquals(mp4, store.readyFile("mp4"))

        // An mp4 of 64 bytes or less, a playlist saved as mp4 and a stored video.ts are refused.
        ready("tiny")
        val tiny = File(store.dirFor("tiny"), "video.mp4").apply { writeBytes(ByteArray(64)) }
        assertNull(store.readyFile("tiny"))
        // Playlist text saved as video.mp4 is refused even though it is longer than 64 bytes.
        tiny.writeText("#EXTM3U\n" + "#EXTINF:6.0,\nhttps://cdn.example.org/a.ts\n".repeat(4))
        assertNull(store.readyFile("tiny"))
        val ts = File(store.dirFor("ts"), "video.ts").apply { writeBytes(OfflinePlayableTest.ts()) }
        // Even an explicit localPath to a valid transport stream gives null.
        ready("ts", localPath = ts.path)
        assertNull(store.readyFile("ts"))

        // An entry still downloading gives null, whatever is on disk.
        ready("queued", status = OfflineStatus.Downloading)
        File(store.dirFor("queued"), "index.m3u8").writeText("#EXTM3U\n")
        assertNull(store.readyFile("queued"))
    }

    @Test
    fun existingFileSwapsARawTransportStreamForItsPlaylist() {
        val dir = store.dirFor("swap")
        val ts = File(dir, "video.ts").apply { writeBytes(OfflinePlayableTest.ts()) }
        // With no playlist beside it, the transport stream path is returned as it is.
        assertEquals(ts, store.existingFile(ts.path))
        val index = File(dir, "index.m3u8").apply { writeText("#EXTM3U\n#EXTINF:6.0,\nvideo.ts\n") }
        // Once index.m3u8 exists in the same folder, the playlist is returned in place of the
        // stream.
        assertEquals(index, store.existingFile(ts.path))
        // The playlist handed out is repaired.
        assertEquals("#EXTM3U\n#EXTINF:6.0,\nvideo.ts\n#EXT-X-ENDLIST\n", index.readText())
        // A path to a file that doesn't exist gives null, and so does a null path.
        assertNull(store.existingFile(File(dir, "gone.mp4").path))
        assertNull(store.existingFile(null))
    }
}
