package com.dalrono.signal.flipper

/**
 * The SD-card paths EzRadar may list or read: the folders under [ROOTS], and in them only `.sub` and
 * `.ir` files.
 */
object FlipperPaths {
    /** The browser's starting folders; the first is listed on connect. */
    val ROOTS = listOf("/ext/subghz", "/ext/infrared")

    /** One path segment: not empty, not "." or "..", no slash and no control character. */
    fun validName(name: String): Boolean =
        name.isNotEmpty() && name.length <= 255 && name != "." && name != ".." &&
            name.none { it == '/' || it == '\\' || it.code < 0x20 || it.code == 0x7F }

    /** A root, or a path below one whose every segment is valid. */
    fun browsable(path: String): Boolean {
        val root = ROOTS.firstOrNull { path == it || path.startsWith("$it/") } ?: return false
        return path.removePrefix(root).split('/').drop(1).all(::validName)
    }

    fun kindOf(path: String): ImportKind? = when {
        path.endsWith(".sub") -> ImportKind.SUBGHZ
        path.endsWith(".ir") -> ImportKind.INFRARED
        else -> null
    }

    fun importable(path: String): Boolean = kindOf(path) != null && browsable(path)

    /** The folder above [dir]; null at a root, so the browser never leaves the roots. */
    fun parent(dir: String): String? =
        if (dir in ROOTS || !browsable(dir)) null else dir.substringBeforeLast('/')

    /** [name] inside [dir], or null when the name is not a valid segment. */
    fun child(dir: String, name: String): String? = if (validName(name)) "$dir/$name" else null

    fun requireBrowsable(path: String) = require(browsable(path)) { "not a browsable Flipper path: $path" }

    fun requireImportable(path: String) = require(importable(path)) { "not an importable Flipper file: $path" }
}
