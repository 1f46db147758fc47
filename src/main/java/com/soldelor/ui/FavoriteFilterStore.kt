/*
 * Keeps the set of favourite filter names as one name per line in a private file. list reads the
 * file, and toggle reads, flips one name and rewrites the whole file.
 */
package com.soldelor.ui

import android.content.Context
import java.io.File

/**
 * 滤镜收藏的持久化：在 filesDir 下的一个文本文件里按行存 kind name 集合。
 */
object FavoriteFilterStore {

    private fun file(ctx: Context) = File(ctx.filesDir, "favorite_filters.txt")

    /** 读全量收藏 kind.name 集合；文件不存在或读取失败返回空集。 */
    fun list(ctx: Context): Set<String> {
        val f = file(ctx)
        if (!f.exists()) return emptySet()
        // The return inside runCatching leaves list directly. Only a thrown read error reaches the
        // empty set below.
        runCatching {
            return f.readLines().mapNotNull { it.trim().takeIf(String::isNotEmpty) }.toSet()
        }
        return emptySet()
    }

    /** 切换一个 kind 的收藏态；返回最新集合。 */
    fun toggle(ctx: Context, kindName: String): Set<String> {
        val cur = list(ctx).toMutableSet()
        // add returns false when the name is already present, so a second toggle of the same name
        // removes it. Write errors are swallowed, so the returned set can differ from the file.
        if (!cur.add(kindName)) cur.remove(kindName)
        write(ctx, cur)
        return cur.toSet()
    }

    private fun write(ctx: Context, set: Set<String>) {
        runCatching { file(ctx).writeText(set.joinToString("\n")) }
    }
}
