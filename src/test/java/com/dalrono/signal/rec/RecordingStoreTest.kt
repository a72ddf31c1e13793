package com.dalrono.signal.rec

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordingStoreTest {
    private val store = RecordingStore(Files.createTempDirectory("recordings").toFile())
    private val t0 = 1_765_000_000_000L

    @Test
    fun namesListsFinishesAndDeletes() {
        // Two audio takes in one second get base and base-2; a third, base-3.
        val a = store.newMeta(RecKind.AUDIO, t0)
        val b = store.newMeta(RecKind.AUDIO, t0 + 10)
        val c = store.newMeta(RecKind.AUDIO, t0 + 20)
        assertEquals(listOf(a.id + "-2", a.id + "-3"), listOf(b.id, c.id))
        val v = store.newMeta(RecKind.VIDEO, t0 + 5_000)
        assertEquals("${v.id}.mp4", v.fileName)
        // A damaged sidecar is skipped; the rest come newest first.
        File(store.dir, "broken.meta").writeText("id=broken\nkind=TAPE\n")
        assertEquals(listOf(v.id, c.id, b.id, a.id), store.list().map { it.id })

        // A clean end with nothing written is a failure.
        val empty = store.finish(a, RecState.COMPLETE, "stopped by you", t0 + 1_000)
        assertEquals(RecState.FAILED, empty.state)
        assertEquals("stopped by you; no data was written", empty.reason)
        store.file(b).writeBytes(ByteArray(10))
        val saved = store.finish(b, RecState.COMPLETE, "stopped by you", t0 + 2_000)
        assertEquals(RecState.COMPLETE to 10L, saved.state to saved.bytes)
        assertEquals(1_990L, saved.durationMs)

        assertTrue(store.delete(saved))
        assertFalse(store.file(b).exists())
        assertFalse(store.list().any { it.id == b.id })
    }
}
