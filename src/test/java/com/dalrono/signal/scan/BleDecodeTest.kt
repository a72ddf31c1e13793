/*
 * Checks how BleDecode names tracker advertisements from manufacturer data, service UUIDs and
 * service data, and how it prints short UUIDs. Also checks RemoteId: parsing BLE service data and
 * Wi-Fi vendor elements, encoding the result as a string, and merging two encoded strings. Two
 * helpers build the inputs.
 */
package com.dalrono.signal.scan

import android.app.Application
import android.os.ParcelUuid
import com.dalrono.signal.intel.RemoteId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The parts run alone on the plain Application; the app tests start SignalApp.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BleDecodeTest {
    /**
     * Puts the 16-bit value as four hex digits into the first group of the Bluetooth base UUID, so
     * 0xFEED gives 0000feed-0000-1000-8000-00805f9b34fb.
     */
    private fun u(x: Int) = ParcelUuid.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(x))
    /**
     * Each Int is cut to its low byte by toByte, so values such as 0xFA fit.
     */
    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test fun trackerAdvertisementsAreNamedWithOwnerState() {
        val none = emptyMap<ParcelUuid, ByteArray>()
        assertEquals("Apple Find My (offline finding, AirTag-style) · separated from owner",
            BleDecode.tracker(mapOf(0x004C to b(0x12, 0x19)), emptyList(), none))
        assertEquals("DULT location tracker · near owner",
            BleDecode.tracker(emptyMap(), emptyList(), mapOf(u(0xFCB2) to b(0x00, 0x01))))
        // 0xFD59 counts only without a DULT payload.
        assertEquals("DULT location tracker · separated from owner",
            BleDecode.tracker(emptyMap(), listOf(u(0xFD59)), mapOf(u(0xFCB2) to b(0x00, 0x02))))
        assertEquals("Google Find My Device network",
            BleDecode.tracker(emptyMap(), emptyList(), mapOf(u(0xFEAA) to b(0x41))))
        // An unrecognised payload under the same UUID gives the empty string, not null.
        assertEquals("", BleDecode.tracker(emptyMap(), emptyList(), mapOf(u(0xFEAA) to b(0x10))))
        assertEquals("0xFEED", BleDecode.shortUuid(u(0xFEED)))
    }

    @Test fun remoteIdDecodesBleMessagesAndWifiPacksAndMerges() {
        val ble = RemoteId.fromBleServiceData(b(0x0D, 0x01, 0x02, 0x12))!!.encode()
        assertEquals("BLE;ua=2;id=1;m=0", ble)
        // After the header bytes come two 25-byte messages, zero-padded by copyOf.
        val pack = b(0xFA, 0x0B, 0xBC, 0x0D, 0x07, 0xF2, 25, 2) +
            b(0x02, 0x31).copyOf(25) + b(0x12).copyOf(25)
        assertEquals("WIFI;ua=1;id=3;m=0,1", RemoteId.fromWifiVendorIe(pack)!!.encode())
        // The expected merge keeps ua=2 and id=1 from the first string where the second has -1,
        // and its message list becomes 0,1 under the second string's WIFI prefix.
        assertEquals("WIFI;ua=2;id=1;m=0,1", RemoteId.merge(ble, "WIFI;ua=-1;id=-1;m=1"))
        // Protocol version above 3 and a foreign OUI are refused.
        assertNull(RemoteId.fromBleServiceData(b(0x0D, 0x01, 0x04, 0x12)))
        assertNull(RemoteId.fromWifiVendorIe(b(0x50, 0x6F, 0x9A, 0x0D, 0x00, 0x02, 0x12)))
    }
}
