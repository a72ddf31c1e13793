/*
 * Declares three PinMode values, SETUP, CHANGE and DISABLE, with no other members.
 */
package com.dalrono.signal.ui

enum class PinMode { SETUP, CHANGE, DISABLE }
