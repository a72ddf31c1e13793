/*
 * Holds one remote entry's name, directory flag, size and raw bytes.
 */
package com.dalrono.signal.flipper

class RemoteFile(val name: String, val isDir: Boolean, val size: Long, val data: ByteArray)
