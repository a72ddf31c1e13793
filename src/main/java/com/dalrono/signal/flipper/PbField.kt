/*
 * One decoded field: varints fill num, and length-delimited fields fill bytes.
 */
package com.dalrono.signal.flipper

class PbField(val field: Int, val wire: Int, val num: Long, val bytes: ByteArray?)
