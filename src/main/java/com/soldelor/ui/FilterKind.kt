/*
 * Fixed list of filter kinds, each pairing a display label with the FilterCat it is grouped under.
 * A kind given no category falls back to ALL through the constructor default. Declaration order
 * sets each ordinal and the order of entries, so inserting or moving an entry shifts the ordinals
 * of every entry after it.
 */
package com.soldelor.ui

/**
 * 滤镜种类：显示标签 + 所属分类（未指定时归入 ALL）。"原图" = kind NONE。
 */
enum class FilterKind(val label: String, val cat: FilterCat = FilterCat.ALL) {
    /**
     * NONE is the unfiltered original image and is the only entry here without an explicit
     * category, so it alone lands in ALL.
     */
    NONE("原图"),
    CLASSIC_CHROME("经典铬", FilterCat.FILM),
    VELVIA("鲜艳",    FilterCat.LANDSCAPE),
    ASTIA("柔和",     FilterCat.PORTRAIT),
    ACROS("黑白",     FilterCat.FILM),
    CLASSIC_NEG("经典负片", FilterCat.FILM),
    PRO_NEG_HI("专业负片",  FilterCat.FILM),
    MELANCHOLY("忧郁",  FilterCat.FILM),
    SUMMER("夏日",     FilterCat.DAILY),
    CINEMA("电影",     FilterCat.FILM),
    AUTUMN("秋",      FilterCat.LANDSCAPE),
    PURE("清纯",       FilterCat.PORTRAIT),
    CREAMY("奶油肌",   FilterCat.PORTRAIT),
    PEACH("蜜桃",      FilterCat.PORTRAIT),
    COOL_WHITE("冷白皮", FilterCat.PORTRAIT),
    WARM_PORTRAIT("暖阳人像", FilterCat.PORTRAIT),
    WEDDING("婚礼柔光", FilterCat.PORTRAIT),
    /**
     * The four FACE_ entries share PORTRAIT with the whole-image portrait kinds; the enum records
     * only label and category, not the face-only scope their labels name.
     */
    FACE_OIL("仅脸油画", FilterCat.PORTRAIT),
    FACE_WARM("仅脸暖阳", FilterCat.PORTRAIT),
    FACE_COOL("仅脸冷白", FilterCat.PORTRAIT),
    FACE_ROSY("仅脸红润", FilterCat.PORTRAIT),
    FRESH_JP("日系清新", FilterCat.DAILY),
    CLEAR("通透",        FilterCat.DAILY),
    AIRY("空气感",       FilterCat.DAILY),
    SUMMER_TALE("夏日物语", FilterCat.DAILY),
    SAKURA("樱花",       FilterCat.DAILY),
    VISTA("风光大片", FilterCat.LANDSCAPE),
    CLEAR_PEAKS("通透山川", FilterCat.LANDSCAPE),
    JOURNEY("旅途", FilterCat.LANDSCAPE),
    GOLDEN_HOUR("金色日落", FilterCat.LANDSCAPE),
    BLUE_SKY("蓝天白云", FilterCat.LANDSCAPE),
    TEAL_ORANGE("电影青橙", FilterCat.FILM),
    NIGHT_BLUE("暗夜蓝调", FilterCat.FILM),
    HK_FILM("港片", FilterCat.FILM),
    BLACK_GOLD("黑金", FilterCat.FILM),
    COMMERCIAL("冷调商业", FilterCat.FILM),
    NEON("赛博霓虹", FilterCat.FILM),
    VAPORWAVE("蒸汽波", FilterCat.FILM),
    GLITCH("故障夜", FilterCat.FILM),
    BLUE_PURPLE("赛博蓝紫", FilterCat.FILM),
    NEON_PINK("霓虹粉", FilterCat.FILM),
    CCD("CCD", FilterCat.FILM),
    FUJI_NEG("富士负片", FilterCat.FILM),
    KODAK_GOLD("柯达金", FilterCat.FILM),
    MONO_FILM("黑白胶片", FilterCat.FILM),
    POLAROID("拍立得", FilterCat.FILM),
    HK_RETRO("港风复古", FilterCat.FILM),
    OLD_MOVIE("老电影", FilterCat.FILM),
    KOWLOON("九龙夜", FilterCat.FILM),
    NIGHT_LIFT("夜景提亮", FilterCat.FILM),
    NEON_STREET("霓虹街", FilterCat.FILM),
    STARRY("星空", FilterCat.FILM),
    /**
     * These three are the only entries in FOOD.
     */
    FOOD_WARM("美食暖调", FilterCat.FOOD),
    MILK_TEA("奶茶", FilterCat.FOOD),
    FRESH_FRUIT("鲜果", FilterCat.FOOD),
    /**
     * The WHITE_ and ROSY_ groups stay in PORTRAIT, joining the earlier portrait kinds in that
     * category.
     */
    WHITE_COOL("冷白仙子", FilterCat.PORTRAIT),
    WHITE_SOFT("柔白", FilterCat.PORTRAIT),
    WHITE_JP("日系透白", FilterCat.PORTRAIT),
    WHITE_PORCELAIN("瓷白", FilterCat.PORTRAIT),
    WHITE_CREAM("奶油白", FilterCat.PORTRAIT),
    ROSY_PEACH("蜜桃粉润", FilterCat.PORTRAIT),
    ROSY_VITAL("元气红润", FilterCat.PORTRAIT),
    ROSY_SUN("暖阳红润", FilterCat.PORTRAIT),
    ROSY_ROSE("玫瑰腮红", FilterCat.PORTRAIT),
    ROSY_DUSK("黄昏红润", FilterCat.PORTRAIT),
    FUJI_ETERNA("富士ETERNA", FilterCat.FILM),
    FUJI_NEG_SOFT("富士柔和", FilterCat.FILM),
    FUJI_PROVIA("富士PROVIA", FilterCat.FILM),
    FUJI_NOSTALGIC("富士怀旧", FilterCat.FILM),
    FUJI_REALA("富士REALA", FilterCat.FILM),
    /**
     * All five CLOUDY_ entries are LANDSCAPE.
     */
    CLOUDY_CLEAR("阴天通透", FilterCat.LANDSCAPE),
    CLOUDY_WARM("阴天暖调", FilterCat.LANDSCAPE),
    CLOUDY_DEBLUE("阴天去蓝", FilterCat.LANDSCAPE),
    CLOUDY_FILM("阴天冷胶", FilterCat.LANDSCAPE),
    CLOUDY_VIVID("阴天浓彩", FilterCat.LANDSCAPE),
    /**
     * The TONE_ entries are named after the ACES, Hable, Hejl and logarithmic tone-mapping curves
     * and sit in FILM.
     */
    TONE_ACES("ACES 电影", FilterCat.FILM),
    TONE_HABLE("Hable 电影", FilterCat.FILM),
    TONE_HEJL("Hejl 柔和", FilterCat.FILM),
    TONE_LOG("对数高光", FilterCat.FILM),
    BLEACH_BYPASS("漂白", FilterCat.FILM),
    PASTEL("柔彩", FilterCat.FILM),
    CANDLELIGHT("烛光", FilterCat.FILM),
}
