/*
 * Runs the whole automatic camera-connect sequence as an extension on CameraViewModel: it reads
 * network info, then tries hosts in a fixed order and passes the first hit to connectAndFinish.
 * The order is remembered hosts first, then either hotspot-mode subnet scanning or gateway,
 * candidate and local-subnet probing. Every blocking probe runs inside
 * withContext(Dispatchers.IO), while view-model state (step panel, statusText, cameraState,
 * isScanning, diagnosis fields) is written back on the caller's context. A successful connect
 * returns at once; running out of options ends in diagnosis text and a Failed state.
 */
package com.soldelor.ui

import com.soldelor.ptp.CameraDiscovery
import com.soldelor.transfer.NetworkInfoReader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * CameraViewModel 的扩展：自动连接整套流程。
 */
internal suspend fun CameraViewModel.runAutoConnect() {
    // The single try covers every step, so any throwable from a probe lands in the generic failure
    // handler at the bottom instead of leaving isScanning stuck.
    try {
            // 先拿到"手机系统报告的网关"和本机地址，再交给本模块决定实际探测的 IP
            val info = withContext(Dispatchers.IO) { readWifiInfo() }
            // networkInfo and localAddresses are stored before refreshNetworkInfo runs, so the
            // refresh sees the values just read.
            networkInfo = info
            localAddresses = withContext(Dispatchers.IO) { NetworkInfoReader.allLocalAddresses() }
            refreshNetworkInfo()
            log("网络状态：${info.describe()}")

            // 先记住已保存的地址，再把当前网段下不存在的地址跳过
            val rememberedAll = loadRememberedHosts().ifEmpty { listOf("192.168.196.210") }
            val remembered = rememberedAll.filter { cameraHostInCurrentNetwork(it) }
            // This is a list difference, e.g. saved [A, B, C] with only B on the current network
            // leaves skipped = [A, C].
            val skipped = rememberedAll - remembered.toSet()
            if (skipped.isNotEmpty()) {
                log("跳过不在当前网段的记忆地址：${skipped.joinToString(", ")}（相机可能还连在旧网络上）")
                // The hotspot hint is shown only when every saved address was dropped; if any
                // survived, the normal status flow takes over.
                if (remembered.isEmpty() && info.topology == NetworkInfoReader.Topology.PHONE_HOTSPOT) {
                    statusText = "相机还没连入本热点：请在相机「网络菜单 → Wi-Fi」里选择本热点并输密码，再进「连接到PC」"
                }
            }
            if (remembered.isNotEmpty()) {
                setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "正在尝试上次用过的相机地址…")
                log("记忆中的相机地址：${remembered.joinToString(", ")}")
                // hitRememberedHosts returns null when no saved address answers, and the code then
                // falls through to automatic search.
                val direct = withContext(Dispatchers.IO) { probeRemembered(remembered) }
                if (direct != null) {
                    log("已直接命中所记住的地址：${direct.found.cameraName} @ ${direct.found.host}")
                    setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "已找到 ${direct.found.cameraName}，正在打开会话…")
                    // A handshake that succeeds but whose session fails to open does not end the
                    // run; control continues to the topology-specific search below.
                    if (connectAndFinish(direct.found, direct.transport)) {
                        isScanning = false
                        return
                    }
                    log("该地址能握手但开会话失败，继续自动查找…")
                } else {
                    log("记住的地址都没应答，转入自动查找")
                }
            }

            // 手机热点模式：相机是客户端，自动扫本机所在网段
            if (info.topology == NetworkInfoReader.Topology.PHONE_HOTSPOT) {
                // The local addresses are read again here and overwrite the value stored at the
                // top before the subnets are derived.
                val addrs = NetworkInfoReader.allLocalAddresses()
                localAddresses = addrs
                // 取各地址的 /24 前缀，优先 192.168.* 网段
                val allSubnets = addrs.map { it.substringBeforeLast('.', "") }.filter { it.isNotEmpty() }.distinct()
                val subnets = allSubnets.filter { it.startsWith("192.168.") }.ifEmpty { allSubnets }
                log("本机网卡地址：${addrs.ifEmpty { listOf("读不到") }.joinToString(", ")}")
                log("将依次扫描网段：${subnets.joinToString(", ") { "$it.x" }}")

                setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "手机热点模式：先快速检查已知设备…")
                // 先快速检查已知设备
                val quick = withContext(Dispatchers.IO) { probeArpNeighbors(addrs) }
                if (quick != null) {
                    log("已找到：${quick.found.cameraName} @ ${quick.found.host}")
                    setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "已找到 ${quick.found.cameraName}，正在打开会话…")
                    if (connectAndFinish(quick.found, quick.transport)) {
                        isScanning = false
                        return
                    }
                }
                // 再逐个扫描本机所在网段
                setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "正在扫描本机所在网段…（最多约一两分钟）")
                // scan holds the latest result: the hit when the loop breaks early, or the last
                // subnet's empty result otherwise; it stays null when subnets is empty.
                var scan: CameraDiscovery.DiscoverResult? = null
                for (subnet in subnets) {
                    log("扫描网段 $subnet.x …")
                    val r = withContext(Dispatchers.IO) { discoverHotspotGateway(subnet) }
                    scan = r
                    if (r.found != null) break
                }
                // Once a host is found in a subnet, this branch always returns, whether or not the
                // session opened, so the deep diagnosis below runs only when nothing answered.
                scan?.found?.let {
                    log("已在网段中找到：${it.cameraName} @ ${it.host}")
                    setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "已找到 ${it.cameraName}，正在打开会话…")
                    if (connectAndFinish(it, scan?.liveTransport)) {
                        isScanning = false
                        return
                    }
                    cameraState = CameraState.Failed("未发现相机")
                    statusText = "未发现相机——请按第 4 步的提示排查"
                    isScanning = false
                    return
                }
                log("各网段均未找到相机，开始深度诊断…")
                // 列出网段内所有活设备，把诊断结论写回步骤面板
                setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "正在列出网段内的所有设备…（约一分钟）")
                // Diagnosis lists live hosts and their open ports across the same subnets; its
                // notes go to the log and its conclusion goes to the step panel.
                val diag = withContext(Dispatchers.IO) { diagnoseSubnets(subnets) }
                diag.notes.forEach { log(it) }
                log("结论：${diag.conclusion}")
                val liveSummary = diag.liveHosts.joinToString("、") { "${it.host}(端口 ${it.openPorts.joinToString(",")})" }
                diagnosisText = buildString {
                    append(diag.conclusion)
                    if (liveSummary.isNotBlank()) append("\n\n网段内活设备：").append(liveSummary)
                    append("\n\n出路：改用「相机开热点、手机连相机」——相机上选 Wi-Fi连接 (AP mode) → 建立Wi-Fi连接，")
                    append("再到手机 WLAN 连上相机的网络，回来点自动连接。")
                }
                // Ports from all live hosts are merged and de-duplicated, e.g. hosts with [80,
                // 15740] and [80] give [80, 15740].
                diagnosedPorts = diag.liveHosts.flatMap { it.openPorts }.distinct()
                setStep(ConnectStep.DISCOVER, StepStatus.ERROR, diag.conclusion)
                cameraState = CameraState.Failed("未发现相机")
                statusText = "未发现相机——请按第 4 步的提示排查"
                isScanning = false
                return
            }

            // 系统报告的网关可能不在相机所在局域网，重新选一个实际要探测的网关
            val probeGateway = pickLanGateway(info.gateway, localAddresses)
            val candidates = CameraDiscovery.buildCandidates(probeGateway, info.localAddress)
            log("候选地址 ${candidates.size} 个，第一个是手机当前的网关地址")
            log("系统报告的网关：${info.gateway ?: "读取不到（可能缺少定位权限）"}")
            if (probeGateway != info.gateway) {
                log("实际用于查找的网关：$probeGateway（已避开运营商网段）")
            }

            setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "正在查找相机…先试网关地址")
            // 先只探网关：成功就把已建立的连接一并返回复用
            if (probeGateway != null) {
                // A gateway hit carries its already-open transport, which is passed to
                // connectAndFinish for reuse.
                val gw = withContext(Dispatchers.IO) { probeGatewayDirect(probeGateway) }
                gw?.found?.let { found ->
                    log("已找到：${found.cameraName} @ ${found.host}（${found.latencyMillis} ms，连接已保留复用）")
                    setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "已找到 ${found.cameraName}，正在打开会话…")
                    if (connectAndFinish(found, gw?.liveTransport)) {
                        isScanning = false
                        return
                    }
                    cameraState = CameraState.Failed("打开会话失败")
                    isScanning = false
                    return
                }
            }

            // 网关没直接应答，再在候选地址里找
            setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "网关没直接应答，继续在候选地址中查找…")
            // discoverCandidates always returns a result object; only its found field decides whether
            // this branch connects.
            val scanResult = withContext(Dispatchers.IO) { discoverCandidates(candidates) }
            scanResult.found?.let { found ->
                log("已找到：${found.cameraName} @ ${found.host}（${found.latencyMillis} ms）")
                setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "已找到 ${found.cameraName}，正在打开会话…")
                if (connectAndFinish(found, scanResult.liveTransport)) {
                    isScanning = false
                    return
                }
                cameraState = CameraState.Failed("打开会话失败")
                isScanning = false
                return
            }
            // 候选里没找到——再扫手机自己的 192.168.* 网段
            val localSubnets = localAddresses
                .filter { it.startsWith("192.168.") }
                .map { it.substringBeforeLast('.', "") }
                .filter { it.isNotEmpty() }
                .distinct()
            // localSubnets uses only 192.168 addresses, with no fallback to other prefixes as in
            // hotspot mode, so a phone without such an address skips this scan.
            if (localSubnets.isNotEmpty()) {
                setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "正在扫描本机网段…（最多约一两分钟）")
                var localScan: CameraDiscovery.DiscoverResult? = null
                for (subnet in localSubnets) {
                    log("扫描网段 $subnet.x …")
                    val r = withContext(Dispatchers.IO) { discoverHotspotGateway(subnet) }
                    localScan = r
                    if (r.found != null) break
                }
                localScan?.found?.let { found ->
                    log("已在网段中找到：${found.cameraName} @ ${found.host}")
                    setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "已找到 ${found.cameraName}，正在打开会话…")
                    if (connectAndFinish(found, localScan?.liveTransport)) {
                        isScanning = false
                        return
                    }
                    cameraState = CameraState.Failed("打开会话失败")
                    isScanning = false
                    return
                }
            }
            log("未找到相机，开始诊断网关 ${info.gateway ?: "（未知）"} …")
            setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "正在诊断：检查相机开放了哪些端口…（全量扫描需要一两分钟）")
            // Without a gateway there is nothing to port-scan, so only the fixed advice text is
            // shown.
            if (probeGateway == null) {
                diagnosisText = "读不到网关地址，无法诊断。请改用「手机热点模式」，或在手机「设置 → WLAN」查看相机网络的网关后手动输入。"
                setStep(ConnectStep.DISCOVER, StepStatus.ERROR, "读不到网关地址，无法诊断。请改用「手机热点模式」，或在手机「设置 → WLAN」查看相机网络的网关后手动输入。")
            } else {
                val diag = withContext(Dispatchers.IO) { diagnoseGateway(probeGateway) }
                diag.notes.forEach { log(it) }
                log("结论：${diag.conclusion}")
                diagnosisText = buildString {
                    append(diag.conclusion)
                    diag.rawSummary?.let { append("\n\n").append(it) }
                }
                diagnosedPorts = diag.openPorts
                // A connection discovered during diagnosis is tried without a live transport; on
                // success the function returns here, otherwise the error step is set.
                diag.found?.let { found ->
                    log("诊断中已发现可用连接：${found.host}，尝试连接…")
                    setStep(ConnectStep.DISCOVER, StepStatus.ACTIVE, "已找到 ${found.cameraName}，正在打开会话…")
                    if (connectAndFinish(found)) {
                        isScanning = false
                        return
                    }
                }
                setStep(ConnectStep.DISCOVER, StepStatus.ERROR, diag.conclusion)
            }
            // Reached when every branch above failed to open a session.
            cameraState = CameraState.Failed("未发现相机")
            statusText = "未发现相机——请按第 4 步的提示逐条排查"
            isScanning = false
        } catch (c: CancellationException) {
            log("本次连接被主动中断（不算失败）")
            // Rethrowing keeps coroutine cancellation working; this clause must stay before the
            // Throwable clause, which would otherwise swallow it as an ordinary failure.
            throw c
        } catch (t: Throwable) {
            // When the throwable has no message, the class simple name is used so the status never
            // shows an empty reason.
            val msg = t.message ?: t.javaClass.simpleName
            cameraState = CameraState.Failed(msg)
            setStep(ConnectStep.DISCOVER, StepStatus.ERROR, "连接失败：${t.message ?: t.javaClass.simpleName}")
            statusText = "连接失败：${t.message ?: t.javaClass.simpleName}"
            isScanning = false
        }
}
