package com.dalrono.signal.online

/**
 * The keyed-provider request header ([ODOT]) and the purpose groups per
 * provider.
 *
 * [KEYED_PURPOSES] is the allowlist of purposes permitted to carry the key.
 */
object KeyHeader {
    const val ODOT = "Ocp-Apim-Subscription-Key"

    /**
     * Only these purposes may carry the ODOT subscription key; the CT and NY groups below are not
     * in this set.
     */
    val KEYED_PURPOSES: Set<Purpose> = setOf(
        Purpose.TRAFFIC_OREGON,
        Purpose.OREGON_CAM_LIST
    )

    /** The Connecticut CTRoads purposes. */
    val CT_PURPOSES: Set<Purpose> = setOf(
        Purpose.TRAFFIC_CT,
        Purpose.CT_CAM_LIST
    )

    /** The New York 511NY purposes. */
    val NY_PURPOSES: Set<Purpose> = setOf(
        Purpose.TRAFFIC_NY,
        Purpose.NY_CAM_LIST
    )
}
