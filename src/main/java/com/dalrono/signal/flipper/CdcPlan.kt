/*
 * Holds the CDC communication and data interface ids and the IN/OUT endpoint addresses that open
 * looks up.
 */
package com.dalrono.signal.flipper

data class CdcPlan(val commIface: Int, val dataIface: Int, val inEp: Int, val outEp: Int)
