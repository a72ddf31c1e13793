/*
 * Result of a prefix lookup: the matched hex prefix, the vendor name and the category.
 */
package com.dalrono.signal.oui

import com.dalrono.signal.scan.Category

data class OuiMatch(val prefix: String, val vendor: String, val category: Category)
