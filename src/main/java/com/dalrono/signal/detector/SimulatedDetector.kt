package com.dalrono.signal.detector

/**
 * Simulated detector: canned timelines of alert tables that can stand in for a live detector.
 */
object SimulatedDetector {
    /**
     * atMs is a millisecond offset within the scenario, and table is the full alert list for that
     * moment. An empty list means no alerts.
     */
    data class Step(val atMs: Long, val table: List<DetectorAlert>)

    /**
     * Every simulated alert is marked simulated (shown as TEST) and is priority unless told otherwise.
     */
    private fun createAlert(band: RadarBand, frequency: Int?, direction: Direction, strength: Int, priority: Boolean = true) = DetectorAlert(
        band = band,
        freqMHz = frequency,
        direction = direction,
        strength = strength,
        priority = priority,
        simulated = true,
    )

    /** A few canned scenarios, keyed by display name. */
    val scenarios: Map<String, List<Step>> = linkedMapOf(
        "Ka from the front, 8 s" to listOf(
            Step(0, emptyList()),
            Step(1_000, listOf(createAlert(RadarBand.KA, 34700, Direction.FRONT, 90))),
            Step(3_000, listOf(createAlert(RadarBand.KA, 34700, Direction.FRONT, 180))),
            Step(6_000, listOf(createAlert(RadarBand.KA, 34700, Direction.FRONT, 230))),
            Step(9_000, emptyList()),
            Step(13_000, emptyList()),
        ),
        "K blind-spot style, then Ka" to listOf(
            Step(0, listOf(createAlert(RadarBand.K, 24150, Direction.SIDE, 60))),
            Step(2_000, emptyList()),
            Step(4_000, listOf(createAlert(RadarBand.KA, 35500, Direction.REAR, 120))),
            Step(8_000, emptyList()),
            Step(12_000, emptyList()),
        ),
        "Laser burst" to listOf(
            Step(0, listOf(createAlert(RadarBand.LASER, null, Direction.FRONT, 255))),
            Step(2_500, emptyList()),
            Step(6_000, emptyList()),
        ),
    )
}
