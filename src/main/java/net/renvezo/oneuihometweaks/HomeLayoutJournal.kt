/*
 * Keeps a rotating journal of up to four files under filesDir/home-layout, where layout-0 is the
 * newest and layout-3 the oldest, and each file stays at or below 1 MiB. It can merge them into
 * one cache file for sharing, and it can also report their size or delete them. Every public
 * method is @Synchronized on the object, so appends, exports, size reads and clears never
 * interleave.
 */
package net.renvezo.oneuihometweaks

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files

object HomeLayoutJournal {
    private const val FILES = 4
    private const val LIMIT = 1048576L

    @JvmStatic
    @Synchronized
    @Throws(IOException::class)
    fun append(context: Context, records: String?) {
        // The cap counts UTF-16 chars, so one batch is at most 144,000 UTF-8 bytes, well under
        // LIMIT.
        if (records == null || records.length > 48000) throw IOException("Invalid journal batch")
        val directory = directory(context)
        val current = File(directory, "layout-0.jsonl")
        val content = records.toByteArray(StandardCharsets.UTF_8)
        // Rotate the journal files when the current one would exceed the limit.
        if (current.length() + content.size > LIMIT) {
            // Deleting the oldest file first and moving from the highest index down keeps every
            // target free, since Files.move fails when the target exists. Afterwards layout-0 is
            // gone, and the write starts a new one.
            Files.deleteIfExists(File(directory, "layout-${FILES - 1}.jsonl").toPath())
            for (index in FILES - 2 downTo 0) {
                val source = File(directory, "layout-$index.jsonl")
                if (source.exists()) {
                    Files.move(source.toPath(), File(directory, "layout-${index + 1}.jsonl").toPath())
                }
            }
        }
        FileOutputStream(current, true).use { it.write(content) }
    }

    @JvmStatic
    @Synchronized
    @Throws(IOException::class)
    fun export(context: Context): File {
        val directory = File(context.cacheDir, "diagnostics")
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Export unavailable")
        val output = File(directory, "home-layout.jsonl")
        // Copies from layout-3 down to layout-0, oldest first, overwriting any earlier export;
        // missing files are skipped.
        FileOutputStream(output).use { stream ->
            for (index in FILES - 1 downTo 0) {
                val source = File(directory(context), "layout-$index.jsonl")
                if (source.isFile) Files.copy(source.toPath(), stream)
            }
        }
        return output
    }

    @JvmStatic
    @Synchronized
    fun bytes(context: Context): Long =
        directory(context).listFiles()?.sumOf(File::length) ?: 0L

    @JvmStatic
    @Synchronized
    @Throws(IOException::class)
    fun clear(context: Context) {
        Files.deleteIfExists(File(context.cacheDir, "diagnostics/home-layout.jsonl").toPath())
        for (index in 0 until FILES) {
            Files.deleteIfExists(File(directory(context), "layout-$index.jsonl").toPath())
        }
    }

    @JvmStatic
    private fun directory(context: Context): File {
        val directory = File(context.filesDir, "home-layout")
        if (!directory.isDirectory && !directory.mkdirs()) {
            error("Journal directory unavailable")
        }
        return directory
    }
}
