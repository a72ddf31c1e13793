package com.dalrono.signal.scan

/** Full classification result for one device. */
data class Evidence(
    val vendor: String,
    val prefixHex: String,
    val prefixDisplay: String,
    val prefixBits: Int,
    val category: Category,
    val source: String,
    val isPriority: Boolean,
    val priorityNote: String,
    val randomized: Boolean,     // locally-administered (privacy-rotated) address
    val bleCompany: String,
    val tracker: String,
    val confidence: Confidence,
    val confidenceWhy: String,
    val alertKind: AlertKind,
    val alertEligible: Boolean,
    val alertWhy: String
)
