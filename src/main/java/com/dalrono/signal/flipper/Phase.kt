/*
 * Steps of a Flipper USB session, from device lookup and serial setup through RPC queries to
 * closing, each with a readable label.
 */
package com.dalrono.signal.flipper

/** Steps of a Flipper session, each with a readable label. */
enum class Phase(val label: String) {
    FIND("finding device"),
    PERMISSION("USB permission"),
    OPEN("opening USB"),
    CLAIM("claiming serial interface"),
    LINE("setting 230400 8N1"),
    DTR("asserting DTR"),
    CLI_PROMPT("waiting for Flipper CLI prompt"),
    START_RPC("starting RPC session"),
    PING("RPC ping"),
    VERSION("protobuf version"),
    DEVICE_INFO("device info"),
    POWER_INFO("power info"),
    STORAGE("storage"),
    CLOSE("closing"),
}
