/*
 * Saves and loads the parsed guide as a gzip-compressed binary file. write emits a version number
 * and the channel count. Then, per channel, it writes the id, the programme count and each
 * programme's start, stop, title and description. It writes to a .tmp file that is then renamed
 * over the target. read expects exactly that layout and returns null when the file is absent, has
 * another version or cannot be decoded, so callers must treat null as no cached guide.
 */
package com.eltavex.tv.data

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Простое потоковое хранение EPG в файле через DataOutput/InputStream с gzip.
 */
object EpgStore {
    private const val VERSION = 1

    @Throws(IOException::class)
    fun write(file: File, guide: Map<String, List<Programme>>) {
        // An exception during writing leaves only the temporary file behind and the existing
        // target untouched.
        val tmp = File(file.path + ".tmp")
        DataOutputStream(BufferedOutputStream(GZIPOutputStream(FileOutputStream(tmp)))).use { out ->
            out.writeInt(VERSION)
            out.writeInt(guide.size)
            for ((channelId, programmes) in guide) {
                out.writeUTF(channelId)
                out.writeInt(programmes.size)
                for (pr in programmes) {
                    out.writeLong(pr.start)
                    out.writeLong(pr.stop)
                    // Text fields use an int byte length plus UTF-8 bytes, avoiding writeUTF's
                    // 65535-byte limit that still applies to channel ids.
                    writeLongString(out, pr.title)
                    // A null description is written as an empty string.
                    writeLongString(out, pr.desc ?: "")
                }
            }
        }
        tmp.renameTo(file)
    }

    fun read(file: File): Map<String, List<Programme>>? {
        if (!file.exists()) return null
        return try {
            // The file stream is owned first, so it is closed also when the gzip header is broken.
            FileInputStream(file).use { raw -> DataInputStream(BufferedInputStream(GZIPInputStream(raw))).use { inp ->
                if (inp.readInt() != VERSION) return null
                val n = inp.readInt()
                // A capacity of twice the channel count avoids rehashing under the default load
                // factor.
                val result = HashMap<String, List<Programme>>(n * 2)
                repeat(n) {
                    val channelId = inp.readUTF()
                    val count = inp.readInt()
                    val programmes = ArrayList<Programme>(count)
                    repeat(count) {
                        val start = inp.readLong()
                        val stop = inp.readLong()
                        val title = readLongString(inp)
                        // An empty description reads back as null, so empty and absent cannot be
                        // told apart.
                        val desc = readLongString(inp).ifEmpty { null }
                        programmes.add(Programme(channelId, start, stop, title, desc))
                    }
                    result[channelId] = programmes
                }
                result
            } }
        } catch (_: Exception) {
            null  // битый или нечитаемый файл
        }
    }

    @Throws(IOException::class)
    private fun writeLongString(out: DataOutputStream, s: String) {
        val b = s.toByteArray(Charsets.UTF_8)
        out.writeInt(b.size)
        out.write(b)
    }

    @Throws(IOException::class)
    private fun readLongString(inp: DataInputStream): String {
        val size = inp.readInt()
        val b = ByteArray(size)
        // This throws if fewer bytes remain than the stored length, and read turns that into null.
        inp.readFully(b)
        return String(b, Charsets.UTF_8)
    }
}
