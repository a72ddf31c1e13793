/*
 * Decodes the bundled basemap, camera catalog and offline locator from app assets and keeps them
 * in volatile fields so later calls reuse them. locator calls load first, so both share the same
 * basemap instance. Failures decoding the optional address and gazetteer indexes leave them null.
 */
package com.dalrono.signal.map

import android.content.Context
import java.io.IOException
import org.json.JSONException

/** Loads the bundled basemap and camera catalog, and shares the instances. */
object MapAssets {
    @Volatile private var basemap: Basemap? = null
    @Volatile private var cams: CameraData? = null
    @Volatile private var locator: OfflineLocator? = null

    /** Basemap + camera catalog, decoded once. */
    @Throws(IOException::class, JSONException::class)
    fun load(ctx: Context): Pair<Basemap, CameraData> {
        val bm = basemap ?: Basemap.decode(ctx.assets.open("basemap_ca.bin").use { it.readBytes() })
            .also { basemap = it; BaseLabels.of(it); }
        // Runs on every call, even when both cached values already exist.
        UsStates.load(ctx)
        val cs = cams ?: AlprAsset.open(ctx.assets::open).use { alpr ->
            ctx.assets.open("cameras.json").bufferedReader().use {
                CameraData.parse(it.readText(), alpr)
            }
        }.also { cams = it }
        return bm to cs
    }

    /** The offline locator, built once; missing optional indexes are left null. */
    @Throws(IOException::class, JSONException::class)
    fun locator(ctx: Context): OfflineLocator = locator ?: run {
        val basemap = load(ctx).first
        // runCatching catches any failure, including a missing asset, and yields null.
        val houses = runCatching {
            AddressIndex.decode(ctx.assets.open("addresses.bin").use { it.readBytes() })
        }.getOrNull()
        val places = runCatching {
            Gazetteer.decode(ctx.assets.open("gazetteer_ca.bin").use { it.readBytes() })
        }.getOrNull()
        // The provider lambda keeps the application context rather than ctx, so the cached locator
        // does not hold the caller's context.
        val appCtx = ctx.applicationContext
        locator = OfflineLocator(
            base = basemap,
            addr = houses,
            gaz = places,
            packProvider = { PackStore.ensure(appCtx) },
        ); locator!!
    }
}
