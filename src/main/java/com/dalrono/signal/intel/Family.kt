/*
 * Enumerates detectable device families; each constant pairs a descriptive label with a shorter
 * uppercase badge string, both fixed at declaration.
 */
package com.dalrono.signal.intel

/** Device families, each with a full label and a short badge text. */
enum class Family(val label: String, val short: String) {
    PATROL_ROBOT("Security / patrol robot", "ROBOT"),
    DELIVERY_ROBOT("Delivery robot / vehicle", "DELIVERY BOT"),
    DRONE("Drone (UAS)", "DRONE"),
    BODYCAM("Body-worn / in-car video system", "BODY-CAM SYSTEM"),
    SMART_GLASSES("Smart glasses", "SMART GLASSES"),
    TRACKER("Item tracker", "TRACKER"),
    DASHCAM("Dashcam", "DASHCAM"),
    /**
     * The unconfirmed caveat lives only in the label text, not in the short badge.
     */
    FLOCK("Flock Safety radio (community-reported, unconfirmed)", "FLOCK RADIO"),
    VEHICLE_ROUTER("Vehicle router (often used in public-safety vehicles)", "VEHICLE ROUTER"),
}
