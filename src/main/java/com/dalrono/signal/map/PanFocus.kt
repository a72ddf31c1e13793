/*
 * Names three map focus choices: WEST, EAST and MIDWEST.
 */
package com.dalrono.signal.map

enum class PanFocus { WEST, EAST, MIDWEST }
