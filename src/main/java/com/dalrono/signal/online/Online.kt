package com.dalrono.signal.online

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object Online {
    // Set by init(); read from other threads.
    @Volatile var camList: CamListStore? = null
        private set
    @Volatile private var store: SharedPreferences? = null
    private val _prefs = MutableStateFlow(OnlinePrefs())
    val prefs: StateFlow<OnlinePrefs> = _prefs
    @Volatile var transport: Transport = HttpsTransport()
    // The client reads the current transport on every request, so a swapped transport takes effect.
    val client: OnlineClient by lazy { OnlineClient({ u, h, i -> transport.get(u, h, i) }, { _prefs.value }) }
    // Placeholder vaults without a keystore until init() installs the keystore-backed ones.
    @Volatile var oregonKey: OregonKeyVault = OregonKeyVault(NoSecretBox, MemorySlot()); private set
    @Volatile var ctKey: OregonKeyVault = OregonKeyVault(
        NoSecretBox, MemorySlot(), KeyAuth.QUERY,
        "That doesn't look like a CTroads developer key (16–128 letters/digits). Nothing was saved.",
    ); private set
    @Volatile var nyKey: OregonKeyVault = OregonKeyVault(
        NoSecretBox, MemorySlot(), KeyAuth.QUERY,
        "That doesn't look like a 511NY developer key (16–128 letters/digits). Nothing was saved.",
    ); private set
    /** Per-source feed cache. No init() needed. */
    val stateFeeds: StateFeedCache = StateFeedCache()
    /** The app's traffic feeds (CHP, Caltrans, other states), sent the saved developer keys. */
    val traffic: TrafficRepo by lazy {
        TrafficRepo(client, { oregonKey.current() }, stateFeeds, { ctKey.current() }, { nyKey.current() })
    }
    fun init(ctx: Context) {
        store = ctx.getSharedPreferences("online", Context.MODE_PRIVATE)
        // When nothing has been saved yet, decode receives null.
        _prefs.value = OnlinePrefs.decode(store?.getString("prefs", null))
        camList = CamListStore(File(ctx.filesDir, "online"))
        // A load failure is swallowed here, so the app keeps running with the list as constructed.
        kotlin.concurrent.thread(name = "online-camlist") { runCatching { camList?.load() } }
        // Replace the placeholder vaults with keystore-backed ones; the stored keys load on a
        // background thread.
        val prefs = ctx.getSharedPreferences("secure_keys", Context.MODE_PRIVATE)
        // One box is shared by all three vaults.
        val box = AndroidKeystoreBox()
        oregonKey = OregonKeyVault(box, PrefsSlot(prefs, "odot_tripcheck"))
        ctKey = OregonKeyVault(
            box, PrefsSlot(prefs, "ctroads"), KeyAuth.QUERY,
            "That doesn't look like a CTroads developer key (16–128 letters/digits). Nothing was saved.",
        )
        nyKey = OregonKeyVault(
            box, PrefsSlot(prefs, "ny511"), KeyAuth.QUERY,
            "That doesn't look like a 511NY developer key (16–128 letters/digits). Nothing was saved.",
        )
        // Each load has its own runCatching, so one failing vault does not stop the others. Until
        // a load finishes, readers see that vault without its stored key.
        kotlin.concurrent.thread(name = "online-keyload") {
            runCatching { oregonKey.load() }
            runCatching { ctKey.load() }
            runCatching { nyKey.load() }
        }
    }
    /**
     * The new value is saved before it is published. Before init() the store is null, so the
     * change stays in memory only.
     */
    fun update(f: (OnlinePrefs) -> OnlinePrefs) { _prefs.value = f(_prefs.value).also { store?.edit()?.putString("prefs", it.encode())?.apply() } }
    /** Test hook: replaces the prefs without persisting them. */
    fun setForTest(p: OnlinePrefs) { _prefs.value = p }

    /** Test hook: replaces the Oregon key vault. */
    fun setKeyVaultForTest(v: OregonKeyVault) { oregonKey = v }

    /** Test hook: replaces the CTroads key vault. */
    fun setCtKeyVaultForTest(v: OregonKeyVault) { ctKey = v }

    /** Test hook: replaces the 511NY key vault. */
    fun setNyKeyVaultForTest(v: OregonKeyVault) { nyKey = v }
}
