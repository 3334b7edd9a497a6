/*
 * Checks that OfflineFolderDataSource, a Media3 DataSource over a single folder, resolves any URI
 * by its last path segment alone. This lets remote key and segment URLs in a playlist be served
 * from the downloaded files. The read helper opens the source with a DataSpec, reads to the end
 * with DataSourceUtil and closes it in finally, so a failed open still releases the source.
 */
package com.dalmetix.mobile.data.offline

import android.app.Application
import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DataSourceUtil
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineFolderDataSourceTest {

    @Test
    fun servesKeysAndSegmentsByLastPathSegment() {
        val dir = Files.createTempDirectory("offline").toFile()
        val key = ByteArray(16) { it.toByte() }
        // The byte pattern makes a wrong offset show up as a mismatch in the compared slices.
        val segment = ByteArray(300) { (it % 251).toByte() }
        File(dir, "key_0002.key").writeBytes(key)
        File(dir, "seg_0004.ts").writeBytes(segment)

        assertArrayEquals(key, read(dir, DataSpec(Uri.parse("https://cdn.example.org/k/key_0002.key"))))
        // The scheme, host, directories and query are ignored, and only seg_0004.ts is looked up.
        assertArrayEquals(segment, read(dir, DataSpec(Uri.parse("file:///elsewhere/seg_0004.ts?t=1"))))
        val tail = DataSpec.Builder().setUri(Uri.parse("seg_0004.ts")).setPosition(100).build()
        // Position 100 with no length reads to the end of the file, bytes 100 to 299.
        assertArrayEquals(segment.copyOfRange(100, 300), read(dir, tail))
        // A byte range of a shared file stops at its length.
        val range = DataSpec.Builder().setUri(Uri.parse("seg_0004.ts")).setPosition(100).setLength(50).build()
        // Length 50 from position 100 gives bytes 100 to 149.
        assertArrayEquals(segment.copyOfRange(100, 150), read(dir, range))
        // A last segment with no matching file fails when the source is opened.
        assertThrows(FileNotFoundException::class.java) {
            read(dir, DataSpec(Uri.parse("https://cdn.example.org/v/seg_0009.ts")))
        }
    }

    private fun read(dir: File, spec: DataSpec): ByteArray {
        val source = OfflineFolderDataSource(dir)
        try {
            source.open(spec)
            return DataSourceUtil.readToEnd(source)
        } finally {
            source.close()
        }
    }
}
