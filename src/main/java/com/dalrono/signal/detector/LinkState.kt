/*
 * Models which detector source, if any, supplies data as a sealed set of states, each building its
 * own display sentence from its fields, so a when over LinkState needs no else branch.
 */
package com.dalrono.signal.detector

/** Exactly what detector data the app is hearing. Every state reads as plain fact. */
sealed interface LinkState {
    val text: String

    data class Connected(val name: String, val kind: DetectorKind) : LinkState {
        override val text = "Linked to $name · alerts come from the detector"
    }
    data class Connecting(val name: String) : LinkState {
        override val text = "Connecting to $name…"
    }
    data class Searching(val kind: DetectorKind) : LinkState {
        override val text = "Looking for a ${kind.label}… (turn its Bluetooth on)"
    }
    data object NoDetector : LinkState {
        override val text = "No detector connected. Your phone can't detect radar itself."
    }
    data class Failed(val reason: String) : LinkState {
        override val text = "Not linked: $reason"
    }
    /**
     * The text says nothing is detected so that a test source can't be read as a real detector
     * link.
     */
    data class Simulated(val scenario: String) : LinkState {
        override val text = "TEST source running ($scenario) · nothing is detected"
    }
}
