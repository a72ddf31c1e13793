package com.dalrono.signal.map

// Výchozí typ obsahu položek seznamu: vždy null.
internal object NullItemKey : (Any) -> Nothing? { override fun invoke(item: Any) = null }
