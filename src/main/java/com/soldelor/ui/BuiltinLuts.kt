/*
 * A fixed catalog of built-in color lookup tables, grouped by style, with lookups by id or group
 * and a loader for each entry's .cube asset. Every entry in ALL takes its group from one of the
 * five group constants, and GROUPS sets the order of those groups. byGroup matches the group
 * string exactly, so an entry with any other group text would appear in no group list. load opens
 * luts/{id}.cube from the app's assets, reads the whole text and passes it to Lut3D.parseCube. Any
 * exception along that path becomes null.
 */
package com.soldelor.ui

import android.content.Context

/**
 * byGroup compares labels with exact string equality, so entries should use these constants rather
 * than retyped text; an extra space or different character would leave an entry out of every
 * group.
 */
const val GROUP_CINE = "电影感"
const val GROUP_RETRO = "复古褪色"
const val GROUP_LAND = "风光通透"
const val GROUP_MOOD = "氛围"
const val GROUP_BW = "黑白"

object BuiltinLuts {

    /**
     * Holds each group constant once, in a fixed order; byGroup(GROUPS[i]) returns that group's
     * entries in their ALL order, so GROUP_BW gives the last three entries of ALL.
     */
    val GROUPS = listOf(GROUP_CINE, GROUP_RETRO, GROUP_LAND, GROUP_MOOD, GROUP_BW)

    /** 50 个内置滤镜，按风格分组（id 即 assets/luts 下的文件名）。 */
    val ALL = listOf(
        // ── 电影感（7）──
        BuiltinLut("blockbuster_base",     "大片·基准",   "青橙调基准卷：暗部压青、高光提暖", GROUP_CINE),
        BuiltinLut("blockbuster_scene01",  "大片·场景一", "夜戏感：冷暗部 + 肤色不倒", GROUP_CINE),
        BuiltinLut("blockbuster_scene02",  "大片·场景二", "日戏青橙：高光偏金、阴影偏蓝", GROUP_CINE),
        BuiltinLut("blockbuster_skin",     "大片·肤色",   "只把肤色往暖里推，背景不动太多", GROUP_CINE),
        BuiltinLut("blockbuster_skin2",    "大片·肤色 II","更保守的肤色版：适合合照", GROUP_CINE),
        BuiltinLut("blockbuster_baseskin", "大片·基底+肤色","基准卷叠肤色保护，最稳的一张", GROUP_CINE),
        BuiltinLut("slay_neon",            "霓虹夜色",    "霓虹片：青品红拉开、黑里带蓝", GROUP_CINE),
        // ── 复古褪色（18）──
        BuiltinLut("slay_fade",            "褪色胶片",    "黑位抬高、对比全泄，典型褪色片", GROUP_RETRO),
        BuiltinLut("slay_film",            "旧胶片",      "偏黄旧胶片：像放了十年的相册", GROUP_RETRO),
        BuiltinLut("slay_amber",           "琥珀暖调",    "整幅琥珀色，黄昏感很重", GROUP_RETRO),
        BuiltinLut("slay_portrait",        "柔光人像",    "低对比柔光：皮肤干净、高光滚", GROUP_RETRO),
        BuiltinLut("sony_fl",              "胶片 FL",     "Sony FL：经典胶片味、绿稳", GROUP_RETRO),
        BuiltinLut("sony_fl2",             "胶片 FL2",    "Sony FL2：比 FL 更暖一点", GROUP_RETRO),
        BuiltinLut("sony_fl3",             "胶片 FL3",    "Sony FL3：反差略高、红更沉", GROUP_RETRO),
        BuiltinLut("sony_fl3_warm",        "胶片 FL3 暖", "FL3 再加暖：胶片的黄昏味", GROUP_RETRO),
        BuiltinLut("sony_in",              "一次成像 IN", "Sony IN：宝丽来那种淡淡偏色", GROUP_RETRO),
        BuiltinLut("kodak_portra_400",     "Portra 400",  "柯达人像负片：肤色软、宽容度高", GROUP_RETRO),
        BuiltinLut("kodak_portra_800",     "Portra 800",  "柯达人像负片：更暖、颗粒更明显", GROUP_RETRO),
        BuiltinLut("fuji_400h",            "富士 400H",   "富士负片：偏青绿的小清新", GROUP_RETRO),
        BuiltinLut("fuji_800z",            "富士 800Z",   "富士高感负片：偏品红、甜", GROUP_RETRO),
        BuiltinLut("fuji_superia_200",     "Superia 200", "富士普及负片：日常、记忆色重", GROUP_RETRO),
        BuiltinLut("agfa_ultra_color_100", "Ultra 100",   "爱克发负片：红黄浓、欧味", GROUP_RETRO),
        BuiltinLut("kodak_kodachrome_64",  "柯达铬 64",   "经典幻灯片的深红色", GROUP_RETRO),
        BuiltinLut("polaroid_669",         "宝丽来 669",  "彩色一次成像：偏色、褪色感", GROUP_RETRO),
        BuiltinLut("polaroid_664",         "宝丽来 664",  "黑白一次成像：低对比、发灰", GROUP_RETRO),
        // ── 风光通透（11）──
        BuiltinLut("sony_vv",              "鲜艳风光",    "Sony VV：天空更蓝、绿色更活", GROUP_LAND),
        BuiltinLut("sony_vv2",             "鲜艳风光 II", "Sony VV2：比 VV 收敛，不易过头", GROUP_LAND),
        BuiltinLut("sony_st",              "清透标准",    "Sony ST：干净的标准调，几乎不偏色", GROUP_LAND),
        BuiltinLut("sony_st_warm",         "清透标准暖",  "ST 加暖：阴天也有太阳味", GROUP_LAND),
        BuiltinLut("sony_se",              "清透柔和",    "Sony SE：低饱和、通透，适合雾天", GROUP_LAND),
        BuiltinLut("sony_fl_warm",         "暖调风光",    "FL 加暖：日落、秋色好看", GROUP_LAND),
        BuiltinLut("fuji_velvia_50",       "Velvia 50",   "富士反转片：风景饱和极高", GROUP_LAND),
        BuiltinLut("fuji_provia_100f",     "Provia 100F", "富士反转片：中性、对比干净", GROUP_LAND),
        BuiltinLut("fuji_astia_100f",      "Astia 100F",  "富士反转片：柔和、肤色友好", GROUP_LAND),
        BuiltinLut("kodak_ektar_100",      "Ektar 100",   "柯达极细颗粒：饱和、锐", GROUP_LAND),
        BuiltinLut("kodak_e-100_gx_ektachrome_100", "E100","现代反转片：冷调、蓝绿清透", GROUP_LAND),
        // ── 氛围（11）──
        BuiltinLut("sony_nt",              "中性自然",    "Sony NT：几乎中性，只稳一下绿", GROUP_MOOD),
        BuiltinLut("sony_nt_warm",         "中性暖调",    "NT 加暖：室内灯光不发绿", GROUP_MOOD),
        BuiltinLut("sony_pt",              "人像柔调",    "Sony PT：肤色柔、对比轻", GROUP_MOOD),
        BuiltinLut("sony_pt_warm",         "人像暖调",    "PT 加暖：逆光人像", GROUP_MOOD),
        BuiltinLut("sony_sh",              "柔和高调",    "Sony SH：高光抬、阴影浅，阴天通透", GROUP_MOOD),
        BuiltinLut("sony_sh_warm",         "柔和高调暖",  "SH 加暖：金时段的柔光", GROUP_MOOD),
        BuiltinLut("sony_in_warm",         "一次成像暖",  "IN 加暖：暖黄褪色片", GROUP_MOOD),
        BuiltinLut("sony_vv_warm",         "鲜艳暖调",    "VV 加暖：夕阳风景", GROUP_MOOD),
        BuiltinLut("sony_vv2_warm",        "鲜艳暖调 II", "VV2 加暖：比 VV 暖调更克制", GROUP_MOOD),
        BuiltinLut("sony_fl2_warm",        "胶片暖调",    "FL2 加暖：最暖的一卷", GROUP_MOOD),
        BuiltinLut("lomography_redscale_100", "红移 100", "红移负片：整幅偏橙红", GROUP_MOOD),
        // ── 黑白（3）──
        BuiltinLut("kodak_tri-x_400",      "TRI-X 400",   "柯达黑白：粗颗粒、硬调", GROUP_BW),
        BuiltinLut("fuji_neopan_acros_100","Acros 100",   "富士黑白：极平滑、夜景好", GROUP_BW),
        BuiltinLut("sony_bw", "黑白 BW", "Sony BW：干净的黑白，灰阶顺", GROUP_BW),
    )

    /**
     * A linear scan that returns the first match, so if two entries shared an id the later one
     * could never be returned; an unknown id gives null.
     */
    fun byId(id: String): BuiltinLut? = ALL.firstOrNull { it.id == id }
    /**
     * Keeps the order of ALL; a group string that no entry uses gives an empty list, not null.
     */
    fun byGroup(group: String): List<BuiltinLut> = ALL.filter { it.group == group }

    /** 从 assets/luts/{id}.cube 加载并解析；失败返回 null。 */
    fun load(ctx: Context, lut: BuiltinLut): Lut3D? = runCatching {
        // The path is relative to the assets root, with no leading slash. If the file is missing,
        // open throws, and runCatching turns that into null. use closes the reader even when
        // reading or parsing throws.
        ctx.assets.open("luts/${lut.id}.cube").bufferedReader().use {
            // readText loads the whole file into one string before parsing, so memory use grows
            // with the .cube size. An exception thrown by parseCube also ends as null from load,
            // so callers cannot tell a missing asset from a malformed one.
            Lut3D.parseCube(it.readText())
        }
    }.getOrNull()
}
