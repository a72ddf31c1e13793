package com.dalrono.signal.map

// Fetch step of LiveCamView's poller: refreshes the session once.
internal class LiveCamViewRefreshOnce(
    private val session: com.dalrono.signal.online.LiveImageSession,
) : suspend (kotlinx.coroutines.CoroutineScope) -> com.dalrono.signal.online.LiveFrame {
    /**
     * The scope argument is ignored; each call does one refresh and returns its frame.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope): com.dalrono.signal.online.LiveFrame = session.refreshOnce()
}
