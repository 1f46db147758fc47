/*
 * Reads the active network's IPv4 address, default gateway, Wi-Fi state and SSID, and sorts the
 * connection into a Topology. read is the entry point: it takes values from the active network's
 * link properties first, and falls back to the Wi-Fi DHCP info only for values that are still
 * missing. It then calls detectTopology, which checks isHotspotEnabled before looking at the SSID.
 * When the phone is a hotspot, a missing address is filled through hotspotOwnAddress and
 * allLocalAddresses, and isCarrierGradeAddress can turn the result into LAN. No state is kept
 * between calls, and most lookups swallow failures, leaving null, false or an empty list.
 */
package com.soldelor.transfer

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.provider.Settings
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

/**
 * 网络信息读取（含局域网拓扑识别）。
 *
 * 读取本机 IPv4 地址、默认网关、是否走 Wi-Fi、SSID，并据此判断当前拓扑：
 *   1. 优先 getLinkProperties(activeNetwork)，从中读本端 IPv4 与默认路由网关；
 *   2. 地址或网关缺失时，回退到 WifiManager.getDhcpInfo()；
 *   3. 读取 SSID，辅助判断是否在相机热点上（[looksLikeCameraSsid]）；
 *   4. wifi 可用性由 NetworkCapabilities 的 WIFI 传输或 DHCP 本机地址决定。
 */
object NetworkInfoReader {

    /**
     * 当前的网络拓扑。
     */
    enum class Topology {
        OFFLINE,         // 没 Wi-Fi、手机没开热点
        CAMERA_HOTSPOT,  // 手机正连着相机热点
        LAN,             // 已连其它局域网
        PHONE_HOTSPOT,   // 手机自己开了热点
        UNKNOWN          // 连着 Wi-Fi 但 SSID 不可读
    }

    /**
     * Snapshot built by read; isUsable also accepts PHONE_HOTSPOT when isWifi is false or gateway
     * is null.
     */
    data class WifiInfo(
        val localAddress: String?,
        val gateway: String?,
        val isWifi: Boolean,
        /** 当前 Wi-Fi 的 SSID；可能读不到 */
        val ssid: String?,
        /**
         * 拓扑类别，默认 [Topology.UNKNOWN]。
         */
        val topology: Topology = Topology.UNKNOWN
    ) {
        /**
         * 可传图的前提：走 Wi-Fi 且有网关，**或** 手机正开自己的热点。
         */
        val isUsable: Boolean get() = (isWifi && gateway != null) || topology == Topology.PHONE_HOTSPOT

        /** UI 显示用的一行说明，按拓扑给出提示 */
        fun describe(): String = when (topology) {
            // In the camera-hotspot case the gateway value is presented as the camera's address.
            Topology.CAMERA_HOTSPOT -> "已连上相机热点「${ssid ?: ""}」，相机地址 $gateway"
            Topology.PHONE_HOTSPOT -> "手机正在开热点（本机 ${localAddress ?: ""}"
            Topology.LAN -> "已连上网络「${ssid ?: ""}」；相机若接入同一网络也能传图"
            Topology.OFFLINE -> ""
            Topology.UNKNOWN -> "${ssid ?: ""}"
        }
    }

    const val DEFAULT_HOTSPOT_GATEWAY = ""

    /**
     * 按优先级判定拓扑：本机开热点 > 无 Wi-Fi > 相机热点 SSID > 可读 SSID 的局域网 > 未知。
     */
    fun detectTopology(context: Context, ssid: String?, isWifi: Boolean): Topology {
        // The hotspot check runs before the Wi-Fi check, so a phone sharing its own hotspot
        // reports PHONE_HOTSPOT even when isWifi is false.
        if (isHotspotEnabled(context)) return Topology.PHONE_HOTSPOT
        if (!isWifi) return Topology.OFFLINE
        return when {
            // A camera-like SSID wins over LAN; a null SSID fails this match and, with Wi-Fi
            // present, ends as UNKNOWN.
            looksLikeCameraSsid(ssid) -> Topology.CAMERA_HOTSPOT
            ssid != null -> Topology.LAN
            else -> Topology.UNKNOWN
        }
    }

    /**
     * 判定：本机当前是否正在作为热点。
     *
     * 判定策略：
     *   1. 反射调用 WifiManager.isWifiApEnabled()；
     *   2. **系统设置值**：Settings.Global 中软 AP 状态类键 = 1；
     *   3. **网络接口扫描**：名字像热点网卡、已启用且持有非回环 IPv4 的接口。
     *
     * 每一步的异常都被吞掉，继续尝试下一步。
     */
    fun isHotspotEnabled(context: Context): Boolean {
        // 路径 1：WifiManager.isWifiApEnabled()（隐藏 API，反射调用）
        runCatching {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            if (wm != null) {
                // The method is looked up by reflection; if it is missing or inaccessible, the
                // exception is caught and the settings keys are tried next.
                val m = wm.javaClass.getMethod("isWifiApEnabled")
                val enabled = m.invoke(wm)
                // Only a real Boolean true ends the search; any other result falls through.
                if (enabled is Boolean && enabled) return true
            }
        }
        // 路径 2：Settings.Global 全局开关（int=1 即开启）
        val keys = listOf("soft_ap_enabled", "wifi_ap_state", "wifi_ap_enabled")
        for (k in keys) {
            runCatching {
                // A missing key reads as the default 0, and any single key equal to 1 is enough;
                // the return leaves isHotspotEnabled directly because runCatching is inline.
                if (Settings.Global.getInt(context.contentResolver, k, 0) == 1) return true
            }
        }
        // 路径 3：网络接口扫描——像热点的接口若启用且持有非回环 IPv4，即本机自己是热点。
        runCatching {
            // A null enumeration skips the scan, so the result is false.
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return@runCatching
            for (iface in Collections.list(ifaces)) {
                val name = iface.name.lowercase(Locale.ROOT)
                val looksLikeHotspot = name.startsWith("") || name.contains("swlan") ||
                    name == "wlan1" || name.contains("softap")
                // Interfaces that are down or don't match the name test are skipped; a match
                // counts only if it holds a non-loopback IPv4 address.
                if (!looksLikeHotspot || !iface.isUp) continue
                val hasIpv4 = Collections.list(iface.inetAddresses)
                    .filterIsInstance<Inet4Address>().any { !it.isLoopbackAddress }
                if (hasIpv4) return true
            }
        }
        // Reached only when all three checks fail or throw.
        return false
    }

    fun read(context: Context): WifiInfo {
        // If this is null, the safe calls below leave address, gateway and Wi-Fi flag unset.
        val cm = context.getSystemService(ConnectivityManager::class.java)

        // ── 1. 主干路径：LinkProperties ──
        var localAddr: String? = null
        var gateway: String? = null
        var wifiCapable = false
        runCatching {
            val net = cm?.activeNetwork
            val caps: NetworkCapabilities? = net?.let { cm?.getNetworkCapabilities(it) }
            val lp = net?.let { cm?.getLinkProperties(it) }
            // Wi-Fi comes from the active network's transport, so an active network without the
            // Wi-Fi transport gives false here.
            wifiCapable = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            if (lp != null) {
                // Takes the first IPv4 link address; IPv6 entries are ignored.
                localAddr = lp.linkAddresses
                    .firstOrNull { it.address is Inet4Address }?.address?.hostAddress
                // Only a default route with an IPv4 gateway counts; without one, gateway stays
                // null and the DHCP fallback runs.
                gateway = lp.routes
                    .firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }?.gateway?.hostAddress
            }
        }

        // ── SSID：尽力读（读不到就 null）─────────────────
        val ssid = readSsid(context)

        // ── 2. 回退：WifiManager.getDhcpInfo() ──
        // 只在主干路径没拿到网关或本机地址时才启用。
        var dhcpIpNonZero = false
        // Runs when either value is missing, but each line below fills only the value that is
        // missing.
        if (gateway == null || localAddr == null) {
            runCatching {
                val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                val dhcp = wm?.dhcpInfo
                if (dhcp != null) {
                    if (gateway == null && dhcp.gateway != 0) gateway = intToIp(dhcp.gateway)
                    if (localAddr == null && dhcp.ipAddress != 0) localAddr = intToIp(dhcp.ipAddress)
                    // Set only when the fallback ran; a non-zero DHCP address then counts as Wi-Fi
                    // even if the capability check said no.
                    dhcpIpNonZero = dhcp.ipAddress != 0
                }
            }
        }

        // This flag feeds both detectTopology and WifiInfo.isWifi.
        val haveWifi = wifiCapable || dhcpIpNonZero

        // ── 拓扑识别：本机自己是热点时优先接管 ────────────────────
        val topology = detectTopology(context, ssid, haveWifi)

        // 热点模式下缺本机地址时从接口枚举补齐；缺网关时以本机地址作锚点。
        if (topology == Topology.PHONE_HOTSPOT) {
            // Prefers addresses on hotspot-like interfaces; the value stays null if enumeration
            // finds none.
            if (localAddr == null) localAddr = hotspotOwnAddress()
            // The phone's own address stands in as gateway, so the hotspot case still has an
            // anchor address.
            if (gateway == null) gateway = localAddr
        }

        // 本机地址落在 isCarrierGradeAddress 判定的网段时，热点按局域网处理。
        val finalTopology =
            if (topology == Topology.PHONE_HOTSPOT && isCarrierGradeAddress(localAddr)) Topology.LAN else topology

        // A PHONE_HOTSPOT whose local address passes isCarrierGradeAddress is returned as LAN, but
        // it keeps the address and gateway filled in above.
        return WifiInfo(
            localAddress = localAddr,
            gateway = gateway,
            isWifi = haveWifi,
            ssid = ssid,
            topology = finalTopology
        )
    }

    /** 10.1–10.127.x.x 与 172.16–172.31.x.x 视为此类地址。 */
    private fun isCarrierGradeAddress(ip: String?): Boolean {
        val parts = ip?.trim()?.split(*charArrayOf()) ?: return false
        // Null input, or anything that doesn't split into exactly four parts, returns false.
        if (parts.size != 4) return false
        val a = parts[0].toIntOrNull() ?: return false
        val b = parts[1].toIntOrNull() ?: return false
        // For example, 172.20.x.x gives a=172 and b=20, so true; 10.0.x.x gives b=0, so false;
        // 192.168.x.x is false.
        return (a == 10 && b in 1..127) || (a == 172 && b in 16..31)
    }

    /** 本机热点地址：取 [allLocalAddresses] 的首个候选。 */
    fun hotspotOwnAddress(): String? = allLocalAddresses().firstOrNull()

    /**
     * 枚举本机所有 up、非回环接口上的 IPv4 地址作候选。
     *
     * 返回顺序：
     *   1. 像热点的接口上的地址优先；
     *   2. 其余接口中不属于 [isCarrierGradeAddress] 网段的地址次之；
     *   3. 其余接口中属于该网段的地址最后。
     * 结果去重。
     */
    fun allLocalAddresses(): List<String> {
        // ours keeps enumeration order, while others is split and reordered below.
        val ours = mutableListOf<String>()      // 1. 像热点的接口（首选）
        val others = mutableListOf<String>()    // 其余接口
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
            for (iface in Collections.list(ifaces)) {
                // Interfaces that are down or loopback add nothing.
                if (!iface.isUp || iface.isLoopback) continue
                val name = iface.name.lowercase(Locale.ROOT)
                val isOurs = name.startsWith("") || name.contains("swlan") || name == "wlan1" ||
                             name.contains("softap")
                Collections.list(iface.inetAddresses)
                    .filterIsInstance<Inet4Address>()
                    .filterNot { it.isLoopbackAddress }
                    .mapNotNull { it.hostAddress }
                    .forEach { addr ->
                        if (isOurs) ours.add(addr) else others.add(addr)
                    }
            }
        } catch (_: Throwable) {}
        // 2. 其余接口中的非该网段地址（次选）
        val lanUsable = others.filterNot { isCarrierGradeAddress(it) }
            .sortedByDescending { it.startsWith("") }
        // 3. 该网段地址 —— 兜底
        val lastResort = others.filter { isCarrierGradeAddress(it) }
        // The order of concatenation sets the priority; distinct keeps the first occurrence. An
        // exception during enumeration keeps whatever was collected before it.
        return (ours + lanUsable + lastResort).distinct()
    }

    /** 读取当前 Wi-Fi 的 SSID；读不到、为空或含 unknown 时返回 null。 */
    fun readSsid(context: Context): String? {
        // Stays null on any exception or rejected value.
        var result: String? = null
        try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val raw = wm?.connectionInfo?.ssid
            if (raw != null) {
                val cleaned = raw.trim().trim(*charArrayOf())
                // Rejects empty values and any SSID containing "unknown" in any case, including a
                // real name that contains that word.
                if (cleaned.isNotEmpty() && !cleaned.contains("unknown", ignoreCase = true)) {
                    result = cleaned
                }
            }
        } catch (_: Throwable) {}
        return result
    }

    /** 按 SSID 特征判断是否为相机热点。 */
    fun looksLikeCameraSsid(ssid: String?): Boolean {
        // A null SSID is never a camera; lowercasing with Locale.ROOT makes the match
        // case-insensitive without locale-specific rules.
        val s = ssid?.lowercase(Locale.ROOT) ?: return false
        // One substring test plus a list of prefix tests; any single hit counts.
        return s.contains("nikon") ||
            s.startsWith("") ||
            s.startsWith("") ||
            s.startsWith("") ||
            s.startsWith("") ||
            s.startsWith("") ||
            s.startsWith("") ||
            s.startsWith("") ||
            s.startsWith("") ||
            s.startsWith("") ||
            s.startsWith("")
    }

    /** 小端序 int 转点分十进制 IPv4 字符串。 */
    private fun intToIp(value: Int): String =
        "${value and 0xff}.${value shr 8 and 0xff}.${value shr 16 and 0xff}.${value shr 24 and 0xff}"

}
