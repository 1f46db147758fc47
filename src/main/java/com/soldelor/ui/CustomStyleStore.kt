/*
 * Stores custom styles as one cube file per id in an app-private folder, plus a tab-separated
 * index of id, name and favorite flag. Each change rereads the index through list, edits the
 * entries and rewrites the whole file, so list decides which entries survive. Read and write
 * failures are swallowed rather than thrown.
 */
package com.soldelor.ui

import android.content.Context
import java.io.File

internal object CustomStyleStore {
    private fun dir(ctx: Context) = File(ctx.filesDir, "custom_styles").apply { if (!exists()) mkdirs() }
    private fun indexFile(ctx: Context) = File(dir(ctx), "index.tsv")
    private fun cubeFile(ctx: Context, id: String) = File(dir(ctx), "$id.cube")

    data class Entry(val id: String, val name: String, val favorite: Boolean = false)

    fun list(ctx: Context): List<Entry> {
        val f = indexFile(ctx); if (!f.exists()) return emptyList()
        return runCatching { f.readLines() }.getOrDefault(emptyList()).mapNotNull { line ->
            val p = line.split('\t')
            // Lines with fewer than two columns or a blank id are dropped; a blank name shows as
            // 未命名, and only a third column of 1 marks a favorite.
            if (p.size >= 2 && p[0].isNotBlank()) Entry(p[0], p[1].ifBlank { "未命名" }, p.getOrNull(2)?.trim() == "1") else null
        }.filter { cubeFile(ctx, it.id).exists() }
    }

    fun load(ctx: Context, id: String): Lut3D? {
        val f = cubeFile(ctx, id); if (!f.exists()) return null
        return runCatching { Lut3D.parseCube(f.readText()) }.getOrNull()
    }

    fun save(ctx: Context, name: String, lut: Lut3D): Entry {
        val id = "s" + System.currentTimeMillis()
        // If this write fails, the entry is still indexed, but list hides it because its cube file
        // is missing.
        runCatching { cubeFile(ctx, id).writeText(lut.cubeText(name)) }
        val all = list(ctx).toMutableList(); all.add(Entry(id, name, false)); writeIndex(ctx, all)
        return Entry(id, name, false)
    }

    fun remove(ctx: Context, id: String) {
        runCatching { cubeFile(ctx, id).delete() }
        writeIndex(ctx, list(ctx).filterNot { it.id == id })
    }

    fun rename(ctx: Context, id: String, newName: String) {
        // Names that are blank after trimming are ignored.
        val n = newName.trim(); if (n.isBlank()) return
        writeIndex(ctx, list(ctx).map { if (it.id == id) it.copy(name = n) else it })
    }

    fun setFavorite(ctx: Context, id: String, favorite: Boolean) {
        writeIndex(ctx, list(ctx).map { if (it.id == id) it.copy(favorite = favorite) else it })
    }

    // 收藏的排前面，其余保持原顺序。
    fun sorted(ctx: Context): List<Entry> = list(ctx).let { all -> all.filter { it.favorite } + all.filterNot { it.favorite } }

    private fun writeIndex(ctx: Context, all: List<Entry>) {
        // Tabs in names become spaces so the columns stay aligned.
        runCatching { indexFile(ctx).writeText(all.joinToString("\n") { "${it.id}\t${it.name.replace("\t", " ")}\t${if (it.favorite) "1" else "0"}" }) }
    }
}
