package com.dalmetix.mobile.data.offline

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException

/**
 * DataSource that serves files from a single download folder by resolving
 * the last path segment of each requested URI against that directory.
 */
class OfflineFolderDataSource(private val dir: File) : BaseDataSource(/* isNetwork = */ false) {
    private var input: FileInputStream? = null
    private var openedUri: Uri? = null
    private var opened = false
    private var remaining = 0L

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        // Only the last URI segment is used, with any '?' suffix dropped. "seg/000.ts?x=1"
        // resolves to "000.ts" in this folder.
        val name = dataSpec.uri.lastPathSegment?.substringBefore('?').orEmpty()
        val file = resolve(name) ?: throw FileNotFoundException("offline missing $name")
        val stream = FileInputStream(file)
        if (dataSpec.position > 0) {
            val skipped = stream.skip(dataSpec.position)
            // skip may stop short. A partial skip is treated as a failed seek, and the stream is
            // closed first so it is not leaked.
            if (skipped != dataSpec.position) {
                stream.close()
                throw IOException("offline seek failed $name")
            }
        }
        // A set dataSpec.length caps the read, so a byte range ends at its boundary; unset, reads
        // run to end of file. A position past the end gives 0, and read then reports end of input.
        remaining = (file.length() - dataSpec.position).coerceAtLeast(0L)
        if (dataSpec.length != C.LENGTH_UNSET.toLong()) remaining = minOf(remaining, dataSpec.length)
        input = stream
        openedUri = dataSpec.uri
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val stream = input ?: return C.RESULT_END_OF_INPUT
        // Capping at remaining keeps reads within the length returned by open.
        val read = stream.read(buffer, offset, minOf(length.toLong(), remaining).toInt())
        if (read == -1) return C.RESULT_END_OF_INPUT
        remaining -= read.toLong()
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = openedUri

    override fun close() {
        openedUri = null
        try { input?.close() } finally {
            input = null
            // transferEnded is paired with transferStarted and runs only if open got that far.
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }

    private fun resolve(name: String): File? {
        if (name.isBlank()) return null
        val exact = File(dir, name)
        if (exact.isFile) return exact
        // Defensive fallback: match by name case-insensitively.
        return dir.listFiles()?.firstOrNull { it.isFile && it.name.equals(name, ignoreCase = true) }
    }

    class Factory(private val dir: File) : DataSource.Factory {
        override fun createDataSource(): DataSource = OfflineFolderDataSource(dir)
    }
}
