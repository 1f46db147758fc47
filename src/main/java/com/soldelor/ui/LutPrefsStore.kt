/*
 * Persists favourites (one id per line) and aliases (id, tab, name per line) as text files in the
 * app's files directory. Each change rereads the file, edits it, rewrites the whole file and
 * returns a fresh snapshot. I/O errors are swallowed: a read then yields an empty result, and a
 * failed write is dropped while the returned value still shows the change.
 */
package com.soldelor.ui

import android.content.Context
import java.io.File

/** LUT 滤镜库的用户自定义层：收藏与别名（重命名），存为轻量文本文件。 */
object LutPrefsStore {
    private fun favFile(ctx: Context) = File(ctx.filesDir, "lut_favorites.txt")
    private fun aliasFile(ctx: Context) = File(ctx.filesDir, "lut_aliases.txt")

    fun favorites(ctx: Context): Set<String> = runCatching {
        // Surrounding whitespace is trimmed and blank lines are ignored.
        favFile(ctx).takeIf { it.exists() }?.readLines()?.map { it.trim() }?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
    }.getOrDefault(emptySet())

    /** 切换收藏，返回变更后的完整收藏集合。 */
    fun toggleFavorite(ctx: Context, id: String): Set<String> {
        val set = favorites(ctx).toMutableSet()
        // add returns false when the id is already present, so the toggle removes it.
        if (!set.add(id)) set.remove(id)
        runCatching { favFile(ctx).writeText(set.joinToString("\n")) }
        return set.toSet()
    }

    fun aliases(ctx: Context): Map<String, String> = runCatching {
        aliasFile(ctx).takeIf { it.exists() }?.readLines()?.mapNotNull { line ->
            val i = line.indexOf('\t')
            // Lines without a tab, or that start with a tab, are skipped. Empty names are dropped,
            // and for duplicate ids the later line wins.
            if (i <= 0) null else line.substring(0, i) to line.substring(i + 1).trim()
        }?.filter { it.second.isNotEmpty() }?.toMap() ?: emptyMap()
    }.getOrDefault(emptyMap())

    /** 设置/清除别名（name 为空或等于原名都视为清除），返回完整别名表。 */
    fun rename(ctx: Context, id: String, name: String): Map<String, String> {
        val map = aliases(ctx).toMutableMap()
        // The name is trimmed and cut to 24 characters before it is compared with the built-in
        // name from BuiltinLuts.
        val trimmed = name.trim().take(24)
        val base = BuiltinLuts.byId(id)?.name
        if (trimmed.isEmpty() || trimmed == base) map.remove(id) else map[id] = trimmed
        runCatching { aliasFile(ctx).writeText(map.entries.joinToString("\n") { "${it.key}\t${it.value}" }) }
        return map.toMap()
    }
}
