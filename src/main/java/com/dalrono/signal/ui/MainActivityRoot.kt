/*
 * Builds the main screen and stacks modal dialogs on top of it. Dozens of state holders and
 * permission launchers come in from MainActivity; subsets go to the top bar, the bottom bar and
 * the main content. Each dialog appears only while its backing state is non-null. Closing a dialog
 * writes null back to that same state, so the next recomposition drops it. Follow, filter, rule,
 * nickname and history work goes through activity.engine, never straight to storage.
 */
package com.dalrono.signal.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dalrono.signal.alerts.AlertRun
import com.dalrono.signal.alerts.AlertSettings
import com.dalrono.signal.alerts.ShownAlert
import com.dalrono.signal.data.RssiSample
import com.dalrono.signal.data.RuleEntity
import com.dalrono.signal.detector.LinkState
import com.dalrono.signal.detector.RadarNotice
import com.dalrono.signal.flipper.FlipperUi
import com.dalrono.signal.flipper.ImportedFile
import com.dalrono.signal.intel.FollowPrefs
import com.dalrono.signal.intel.IntelSnapshot
import com.dalrono.signal.map.GoTarget
import com.dalrono.signal.map.MapLayers
import com.dalrono.signal.rec.RecDefaults
import com.dalrono.signal.rec.RecKind
import com.dalrono.signal.rec.RecMeta
import com.dalrono.signal.rec.RecUi
import com.dalrono.signal.scan.DeviceView
import com.dalrono.signal.scan.Health
import com.dalrono.signal.scan.IntelPrefs
import com.dalrono.signal.scan.ScanAlerts

/**
 * Holds references only and keeps no state of its own. Because the bar and content classes below
 * receive these values positionally, reordering a constructor parameter here or there silently
 * passes the wrong value whenever the types happen to match.
 */
internal class MainActivityRoot(
    private val overlay: MutableState<Overlay>,
    private val showIntel: Boolean,
    private val showAlerts: Boolean,
    private val recDefaults: RecDefaults?,
    private val rec: State<RecUi>,
    private val ctx: Context,
    private val activity: MainActivity,
    private val safetyNotice: MutableState<String>,
    private val recSetup: MutableState<Boolean>,
    private val sound: State<Boolean>,
    private val alertRun: State<AlertRun>,
    private val quickPending: MutableState<Boolean>,
    private val lockAfterRec: MutableState<Boolean>,
    private val lockAfterPending: MutableState<Boolean>,
    private val pinMode: MutableState<PinMode?>,
    private val health: State<Health>,
    private val tab: MutableState<Tab>,
    private val showSafety: Boolean,
    private val alertProblems: List<Pair<String, Intent>>,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val recordings: List<RecMeta>,
    private val recPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val devices: State<List<DeviceView>>,
    private val intel: State<IntelSnapshot>,
    private val alerts: State<ScanAlerts>,
    private val intelPrefs: State<IntelPrefs>,
    private val filter: State<ViewFilter>,
    private val follow: State<Set<String>>,
    private val showDetector: Boolean,
    private val btPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val showFlipper: Boolean,
    private val locOn: Boolean,
    private val goTarget: GoTarget?,
    private val goLat: MutableState<Double?>,
    private val goLon: MutableState<Double?>,
    private val goTitle: MutableState<String?>,
    private val goPrec: MutableState<String?>,
    private val locPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val now: MutableLongState,
    private val detNotice: State<RadarNotice>,
    private val lastAlert: State<ShownAlert?>,
    private val dismissedAlertAt: MutableLongState,
    private val mapSelectKey: MutableState<String?>,
    private val alertSettings: MutableState<AlertSettings>,
    private val alertStartFromPanel: MutableState<Boolean>,
    private val consentFor: MutableState<RecKind?>,
    private val pendingKind: MutableState<RecKind?>,
    private val safetyTick: MutableIntState,
    private val recDefaultKind: MutableState<String?>,
    private val debrief: MutableState<String?>,
    private val selected: MutableState<DeviceView?>,
    private val detLink: State<com.dalrono.signal.detector.LinkState>,
    private val detLog: State<List<String>>,
    private val flipper: State<FlipperUi>,
    private val flipperImports: State<List<ImportedFile>>,
    private val recent: State<Map<String, @JvmSuppressWildcards List<RssiSample>>>,
    private val listUi: MutableState<ListUi>,
    private val mapLayers: MutableState<MapLayers>,
    private val locPermTick: MutableIntState,
    private val rules: State<List<RuleEntity>>,
    private val cooldown: MutableIntState,
    private val ble: MutableState<Boolean>,
    private val followPrefs: State<FollowPrefs>,
    private val permStates: List<Pair<String, Boolean>>,
    private val histWindow: MutableLongState,
) {
    // Must be called from composition. It emits the Scaffold first and then each dialog whose
    // trigger state is set, so several dialogs can be composed in one pass.
    @Composable
    operator fun invoke() {
        // The bar and content holders are constructed and immediately invoked with (). The content
        // lambda forwards the Scaffold padding so the body is laid out clear of the top and bottom
        // bars.
        Scaffold(
            topBar = {
                RootTopBar(
                    overlay,
                    showIntel,
                    showAlerts,
                    recDefaults,
                    rec,
                    ctx,
                    activity,
                    safetyNotice,
                    recSetup,
                    sound,
                    alertRun,
                    quickPending,
                    lockAfterRec,
                    lockAfterPending,
                    pinMode,
                    health
                )()
            },
            bottomBar = {
                RootBottomBar(tab, overlay, recSetup, safetyNotice)()
            },
            containerColor = Tac.bg,
            content = { padding ->
                MainActivityRootContent(
                    ctx,
                    showSafety,
                    overlay,
                    showAlerts,
                    tab,
                    alertProblems,
                    notifLauncher,
                    activity,
                    recDefaults,
                    recordings,
                    recPermLauncher,
                    recSetup,
                    safetyNotice,
                    showIntel,
                    devices,
                    intel,
                    alerts,
                    intelPrefs,
                    filter,
                    follow,
                    showDetector,
                    btPermLauncher,
                    showFlipper,
                    locOn,
                    goTarget,
                    goLat,
                    goLon,
                    goTitle,
                    goPrec,
                    locPermLauncher,
                    rec,
                    now,
                    alertRun,
                    detNotice,
                    lastAlert,
                    dismissedAlertAt,
                    mapSelectKey,
                    alertSettings,
                    alertStartFromPanel,
                    lockAfterRec,
                    consentFor,
                    lockAfterPending,
                    pendingKind,
                    pinMode,
                    safetyTick,
                    recDefaultKind,
                    debrief,
                    selected,
                    detLink,
                    detLog,
                    flipper,
                    flipperImports,
                    health,
                    recent,
                    listUi,
                    mapLayers,
                    locPermTick,
                    rules,
                    sound,
                    cooldown,
                    ble,
                    followPrefs,
                    permStates,
                )(padding)
            },
        )
        // The state is read once into a local so the null check smart-casts. Reading it here also
        // subscribes this scope, so setting selected to null removes the dialog.
        val selView: DeviceView? = selected.value
        if (selView != null) {
            var view: DeviceView = selView
            // Prefer the live copy of the selected device so the dialog shows current data
            val fresh: DeviceView? = devices.value.firstOrNull { it.d.key == view.d.key }
            // If the device has dropped out of the live list, the stale snapshot is kept, so the
            // dialog stays open instead of closing when a device disappears.
            if (fresh != null) {
                view = fresh
            }
            // This key is the same as the original selection's, because the fresh copy was matched
            // on key.
            val selKey: String = view.d.key
            // The flow is remembered on key and window so it is rebuilt only when one of them
            // changes. Without remember, every recomposition would call history with a new
            // currentTimeMillis and restart collection. The start time is fixed when the flow is
            // built: with a 600000 ms window opened at time T, samples are taken from T minus
            // 600000 onward until the key or window changes.
            val historyFlow = remember(selKey, histWindow.longValue) {
                activity.engine
                    .history(selKey, System.currentTimeMillis() - histWindow.longValue)
            }
            // Starts as an empty list until the flow first emits, and follows the lifecycle, so
            // collection pauses while the activity is below STARTED.
            val historyState = historyFlow.collectAsStateWithLifecycle(emptyList())
            // This value is captured by the follow-toggle lambda, so the toggle acts on the follow
            // state as it was at this composition.
            val following: Boolean = follow.value.contains(selKey)
            // An immutable alias, so the solo band and solo channel lambdas capture this
            // composition's view rather than a mutable local.
            val dialogView = view
            // Arguments in order: view, current clock, history samples, window length, follow
            // flag, close action, the action bundle, and the current scan alerts.
            DeviceDialog(
                dialogView,
                now.longValue,
                deviceHistory(historyState),
                histWindow.longValue,
                following,
                { selected.value = null },
                DeviceActions(
                    { rule: RuleEntity ->
                        activity.engine.addRule(rule)
                        // Shown unconditionally right after addRule is called; nothing here checks
                        // the outcome of that call.
                        Toast.makeText(
                            ctx,
                            "Rule added",
                            Toast.LENGTH_SHORT,
                        )
                            .show()
                    },
                    { nickname: String ->
                        activity.engine.setNickname(selKey, nickname)
                    },
                    { toggleFollow(activity, following, selKey, follow) },
                    {
                        // This replaces the whole follow set with only this device. A brand-new
                        // ViewFilter with followedOnly set is then applied, so every other filter
                        // setting returns to its default, unlike soloBand and soloChannel, which
                        // start from the current filter.
                        activity.engine.setFollow(setOf(selKey))
                        activity.engine.setViewFilter(ViewFilter(followedOnly = true))
                    },
                    { soloBand(activity, dialogView, filter) },
                    { soloChannel(activity, dialogView, filter) },
                    { windowMs: Long -> histWindow.longValue = windowMs },
                    { mine: Boolean -> activity.engine.setMine(selKey, mine) },
                    { safe: Boolean -> activity.engine.setFollowSafe(selKey, safe) },
                ),
                alerts.value,
            )
        }
        // PinSubmit receives safetyTick along with the mode and activity; cancelling only clears
        // pinMode.
        val pm: PinMode? = pinMode.value
        if (pm != null) {
            PinDialog(
                pm,
                PinSubmit(pm, activity, safetyTick),
                { pinMode.value = null },
            )
        }
        // Clearing consentFor on dismiss closes the dialog. The confirm button also receives
        // consentFor and the lock and pending state, so it can update them when recording is
        // accepted.
        val consent: RecKind? = consentFor.value
        if (consent != null) {
            AlertDialog(
                onDismissRequest = { consentFor.value = null },
                confirmButton = {
                    ConsentConfirmButton(
                        activity,
                        ctx,
                        recPermLauncher,
                        consent,
                        consentFor,
                        lockAfterRec,
                        lockAfterPending,
                        pendingKind
                    )()
                },
                dismissButton = {
                    ConsentDismissButton(consentFor)()
                },
                title = { Text("Recording consent") },
                text = {
                    ConsentText(consent)()
                },
            )
        }
        // Neither button clears debrief here; the dialog closes only through onDismissRequest,
        // unless the button holders clear it themselves.
        val deb: String? = debrief.value
        if (deb != null) {
            AlertDialog(
                onDismissRequest = { debrief.value = null },
                confirmButton = {
                    DebriefCopyButton(ctx, deb)()
                },
                dismissButton = {
                    DebriefShareButton(ctx, deb)()
                },
                title = {
                    DebriefTitle(deb)()
                },
                text = {
                    DebriefText(deb)()
                },
            )
        }
    }

    // Builds a new set rather than mutating the current one. For example, with follow {a, b}, key
    // b and following true, the result is {a}; with following false and key c, it is {a, b, c}.
    // Adding a key that is already present leaves the set unchanged.
    private fun toggleFollow(activity: MainActivity, following: Boolean, selKey: String, follow: State<Set<String>>) {
        activity.engine.setFollow(if (following) follow.value - selKey else follow.value + selKey)
    }

    // followedOnly is cleared so the band filter is not emptied by a follow-only view that hides
    // unfollowed devices.
    private fun soloBand(activity: MainActivity, view: DeviceView, filter: State<ViewFilter>) {
        // Starts from the current filter, narrows it to the band that WifiBand.of derives from the
        // device's frequency, and then clears followedOnly.
        activity.engine.setViewFilter(
            filter.value.soloBand(WifiBand.of(view.d.frequency)).copy(
                followedOnly = false,
            )
        )
    }

    // Works like soloBand but narrows to the device's channel, passing the frequency as well.
    // followedOnly is cleared for the same reason as in soloBand.
    private fun soloChannel(activity: MainActivity, view: DeviceView, filter: State<ViewFilter>) {
        activity.engine.setViewFilter(
            filter.value.soloChannel(view.d.channel, view.d.frequency).copy(
                followedOnly = false,
            )
        )
    }

    // The value is read during composition, so calling this from invoke subscribes that scope, and
    // the dialog recomposes on each new history emission.
    private fun deviceHistory(historyState: State<List<RssiSample>>): List<RssiSample> = historyState.value
}
