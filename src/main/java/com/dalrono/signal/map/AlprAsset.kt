package com.dalrono.signal.map

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream

/**
 * The bundled ALPR dataset (alpr_us.tsv, plain or gzipped).
 */
object AlprAsset {
  /** Candidate asset names, tried in order. */
  val NAMES = listOf("alpr_us.tsv", "alpr_us.tsv.gz")

  /**
   * Open the dataset whatever it's called. An IOException from the opener falls through to the
   * next name; only when no name opens does the last failure surface (or FileNotFoundException).
   */
  fun open(opener: (String) -> InputStream): BufferedReader {
    var error: IOException? = null
    for (name in NAMES) {
      val input = try {
        opener(name)
      } catch (e: IOException) {
        // Only the latest opener failure is kept, and it surfaces only if no later name opens.
        error = e
        continue
      }
      val raw = BufferedInputStream(input, 64 * 1024)
      // Don't trust the extension alone: peek at the magic (1F 8B) so a plain file cannot masquerade as gzip and a gzip file can never be handed to the parser raw.
      raw.mark(2)
      // read returns -1 at end of stream, so an empty or one-byte file is read as plain text.
      val b0 = raw.read()
      val b1 = raw.read()
      raw.reset()
      val isGzip = b0 == 0x1F && b1 == 0x8B
      val stream = if (isGzip) GZIPInputStream(raw, 64 * 1024) else raw
      return BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 64 * 1024)
    }
    throw error ?: FileNotFoundException("alpr_us.tsv")
  }
}
