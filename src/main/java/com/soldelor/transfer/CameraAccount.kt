package com.soldelor.transfer

/**
 * 已记录的相机账号。
 *
 * @param key 身份键。
 * @param name 相机名称。
 * @param model 机型。
 * @param serial 序列号。
 * @param host 相机地址。
 * @param firstSeen 首次发现时间。
 * @param lastSeen 最近一次发现时间。
 */
data class CameraAccount(
    val key: String,
    val name: String,
    val model: String,
    val serial: String,
    val host: String,
    val firstSeen: Long,
    val lastSeen: Long,
)
