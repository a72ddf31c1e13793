package com.dalrono.signal.scan

import com.dalrono.signal.data.RssiSample

/**
 * История замеров в памяти за окно недавнего прошлого, по ключу точки.
 */
class RecentHistory(private val windowMs: Long = HistoryPolicy.RECENT_MS) {

    /**
     * Each queue stays sorted by ts ascending, which prune relies on to drop only from the front.
     */
    private val map = HashMap<String, ArrayDeque<RssiSample>>()

    fun add(s: RssiSample) {
        val q = map.getOrPut(s.key) { ArrayDeque() }
        // insert по ts сохраняя порядок (обычно дописываем в конец)
        if (q.isNotEmpty() && q.last().ts > s.ts) {
            // редкий случай — вставка в середину
            val l = q.plus(s).sortedBy { it.ts }
            q.clear(); q.addAll(l)
        } else q.addLast(s)
    }

    fun prune(now: Long) {
        val it = map.iterator()
        while (it.hasNext()) {
            val q = it.next().value
            // Removes samples older than now - windowMs. This stops at the first sample still
            // inside the window.
            while (q.isNotEmpty() && q.first().ts < now - windowMs) q.removeFirst()
            // Removing through the iterator is required here; map.remove inside this loop would
            // fail.
            if (q.isEmpty()) it.remove()
        }
    }

    fun clear() = map.clear()

    fun snapshot(): Map<String, List<RssiSample>> =
        map.mapValues { it.value.toList() } // toList строит новый список — без мутации
}
