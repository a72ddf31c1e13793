package com.dalrono.signal.map

import java.text.Normalizer

object PlaceNorm {
    private val marks = Regex("\\p{M}+")
    /**
     * Example: "Mount St. Helens" becomes "mt st helens". "&" becomes a word before punctuation
     * collapses, and \b keeps "Fortune" whole.
     */
    fun norm(s: String): String {
        val lower = s.lowercase()
        val nfd = Normalizer.normalize(lower, Normalizer.Form.NFD)
        var x = marks.replace(nfd, "")
        x = x.replace("&", " and ")
        x = Regex("[^\\p{L}\\p{N}]+").replace(x, " ").trim()
        x = Regex("\\bsaint\\b").replace(x, "st")
        x = Regex("\\bmount\\b").replace(x, "mt")
        x = Regex("\\bfort\\b").replace(x, "ft")
        return x
    }
    /**
     * Edit distance between a and b counting adjacent transpositions (optimal string alignment);
     * returns max + 1 as soon as it is certain to exceed max.
     */
    fun dist(a: String, b: String, max: Int): Int {
        // The length gap alone needs that many insertions or deletions.
        if (kotlin.math.abs(a.length - b.length) > max) return max + 1
        val m = a.length; val n = b.length
        var prev2 = IntArray(n + 1)
        var prev = IntArray(n + 1) { it }
        var cur = IntArray(n + 1)
        for (i in 1..m) {
            cur[0] = i
            var rowMin = i
            for (j in 1..n) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                var v = minOf(prev[j] + 1, cur[j - 1] + 1, prev[j - 1] + cost)
                // Reads row i-2, the reason three rows are kept. dist("ab", "ba", 1) is 1, not 2.
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) v = minOf(v, prev2[j - 2] + 1)
                cur[j] = v
                if (v < rowMin) rowMin = v
            }
            // Values never drop in later rows, so a row entirely above max ends the search.
            if (rowMin > max) return max + 1
            val t = prev2; prev2 = prev; prev = cur; cur = t
        }
        return prev[n]
    }
    /** Maximum edits for a normalized query of length len. */
    fun allowedTypos(len: Int): Int = if (len >= 9) 2 else if (len >= 4) 1 else 0
}
