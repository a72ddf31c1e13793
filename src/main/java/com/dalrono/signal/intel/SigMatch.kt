/*
 * Pairs a matched signature with the observed value; line formats both, adding a maker/protocol
 * caveat only for DETECTED SOURCE matches.
 */
package com.dalrono.signal.intel

data class SigMatch(val sig: Signature, val observed: String) {
    val line get() = "${sig.kind.label} $observed → ${sig.what} [${sig.level.name}" +
        (if (sig.level == Level.DETECTED && sig.scope == Scope.SOURCE) ", maker/protocol only" else "") +
        "] · source ${sig.source}"
}
