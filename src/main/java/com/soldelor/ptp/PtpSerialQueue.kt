/*
 * Runs blocking PTP transactions one at a time on a single daemon worker thread, and each caller
 * blocks on a shared lock until its task is marked done. submit puts a Task into the priority or
 * normal deque, wakes the worker, and waits. workerLoop takes priority tasks before normal ones,
 * runs the block outside the lock, then stores the value or thrown error and wakes all waiters.
 * exclusive lets one caller thread run a series of calls directly once nothing is queued or
 * running, and the worker takes no new task while that thread holds the channel. All state except
 * the counters is guarded by lock.
 */
package com.soldelor.ptp

/**
 * PTP 串行事务队列。
 *
 * 所有事务经一个工作线程顺序执行；优先任务（心跳）进入优先队列插队，其余先进先出。
 *
 * 用法：把 bulk 事务包进 [submit]；worker 线程串行执行。
 * [shutdown] 在断连时调用，让 worker 退出；[depth] 暴露当前积压深度。
 */
class PtpSerialQueue(private val name: String = "ptp") {

    /**
     * Single monitor for all queue state; submitters, the worker and exclusive waiters all wait on
     * it, so every change ends with notifyAll rather than notify.
     */
    private val lock = Object()
    private val normalQueue = ArrayDeque<Task>()
    private val priorityQueue = ArrayDeque<Task>()
    /**
     * Task the worker is running; it counts toward depth and keeps exclusive from entering until
     * it finishes.
     */
    private var current: Task? = null
    private var worker: Thread? = null
    private var stop = false
    private val EXCLUSIVE_WAIT_MS = 30_000L
    /**
     * While non-null, the worker dequeues nothing; exclusiveDepth counts nested exclusive calls by
     * this thread.
     */
    private var exclusiveThread: Thread? = null
    private var exclusiveDepth = 0
    @Volatile private var maxDepth = 0
    @Volatile private var submissions = 0L
    @Volatile private var prioritySubmissions = 0L

    /**
     * done is set last, under lock, after value and error, so a waiter that sees done also sees
     * the complete result.
     */
    private class Task(val block: () -> Any?) {
        var value: Any? = null
        var error: Throwable? = null
        var done = false
    }

    /** 把一段事务提交到串行队列并阻塞等结果。 */
    fun <T> submit(priority: Boolean = false, block: () -> T): T {
        // 若调用线程本身就是 worker，直接执行，避免自递归死锁。
        val me = Thread.currentThread()
        if (me === worker) {
            return block()
        }
        // The channel holder runs inline, because a queued task would wait for the worker while
        // the worker waits for the channel to be released.
        if (synchronized(lock) { exclusiveThread === me }) {
            return block()
        }
        ensureWorker()
        val task = Task(block)
        synchronized(lock) {
            if (priority) {
                priorityQueue.addLast(task)
                prioritySubmissions++
            } else {
                normalQueue.addLast(task)
            }
            submissions++
            val depth = normalQueue.size + priorityQueue.size + if (current != null) 1 else 0
            if (depth > maxDepth) maxDepth = depth
            lock.notifyAll()
        }
        // 若 worker 已退出，重启并把 stop 复位。
        ensureWorker()
        var interrupted = false
        try {
            synchronized(lock) {
                // Loops on done because notifyAll also fires for other tasks and for every
                // enqueue.
                while (!task.done) {
                    try {
                        lock.wait()
                    } catch (e: InterruptedException) {
                        // 记下中断，继续等事务完成。
                        interrupted = true
                    }
                }
            }
        } finally {
            // 恢复中断标志。
            if (interrupted) Thread.currentThread().interrupt()
        }
        // 把事务内抛的异常原样抛出。
        task.error?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return task.value as T
    }

    /**
     * 独占通道：先等队列空闲再执行 block，期间 worker 不取新任务。
     * 同一线程可嵌套调用；等待超时则明确报错。
     */
    fun <T> exclusive(block: () -> T): T {
        val me = Thread.currentThread()
        if (me === worker) {
            return block()
        }
        var interrupted = false
        synchronized(lock) {
            if (exclusiveThread !== me) {
                // The deadline is fixed once, so spurious wakeups and interrupts never stretch the
                // 30-second budget.
                val deadline = System.currentTimeMillis() + EXCLUSIVE_WAIT_MS
                while (exclusiveThread != null || current != null || normalQueue.isNotEmpty() || priorityQueue.isNotEmpty()) {
                    val remaining = deadline - System.currentTimeMillis()
                    if (remaining <= 0L) {
                        // The interrupt caught while waiting is handed back before giving up.
                        if (interrupted) Thread.currentThread().interrupt()
                        throw PtpException("等待独占通道超时（${EXCLUSIVE_WAIT_MS / 1000} 秒），队列可能卡在一笔未完成的事务上")
                    }
                    try {
                        lock.wait(remaining)
                    } catch (e: InterruptedException) {
                        interrupted = true
                    }
                }
                exclusiveThread = me
                exclusiveDepth = 1
            } else {
                // A nested call by the owner only raises the count; only the outermost exit clears
                // exclusiveThread.
                exclusiveDepth++
            }
        }
        return try {
            block()
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
            synchronized(lock) {
                exclusiveDepth--
                if (exclusiveDepth <= 0) {
                    exclusiveDepth = 0
                    exclusiveThread = null
                    // Wakes the worker, which skipped tasks while the channel was held, and any
                    // thread waiting in exclusive.
                    lock.notifyAll()
                }
            }
        }
    }

    /** 关闭队列（断连时调用）；worker 在队列排空后退出。 */
    fun shutdown() {
        synchronized(lock) {
            // The worker still drains both queues before exiting, so tasks already submitted
            // complete.
            stop = true
            lock.notifyAll()
        }
    }

    /** 当前积压深度（含正在执行）。 */
    val depth: Int
        get() = synchronized(lock) { normalQueue.size + priorityQueue.size + (if (current != null) 1 else 0) }

    /** 队列自报告：当前深度 / 历史峰值 / 累计提交数 / 优先提交数。 */
    fun stats(): String = "队列[$name] 深度=${depth} 峰值=${maxDepth} 提交=${submissions} 心跳插队=${prioritySubmissions}"

    private fun ensureWorker() {
        synchronized(lock) {
            // Clears stop, so a submit after shutdown revives the queue.
            stop = false
            if (worker?.isAlive != true) {
                worker = Thread(::workerLoop, "ptp-serial-$name").apply { isDaemon = true; priority = Thread.NORM_PRIORITY + 1 }
                worker!!.start()
            }
        }
    }

    private fun workerLoop() {
        while (true) {
            val task: Task
            synchronized(lock) {
                while (true) {
                    // Clearing worker lets the next ensureWorker start a fresh thread.
                    if (stop && normalQueue.isEmpty() && priorityQueue.isEmpty()) { worker = null; return }
                    if (exclusiveThread == null && (normalQueue.isNotEmpty() || priorityQueue.isNotEmpty())) {
                        task = if (priorityQueue.isNotEmpty()) priorityQueue.removeFirst() else normalQueue.removeFirst()
                        current = task; break
                    }
                    try {
                        lock.wait()
                    } catch (e: InterruptedException) {
                        // 忽略中断，继续等 stop 或新任务。
                    }
                }
            }
            var result: Any? = null
            var err: Throwable? = null
            // Runs outside the lock so others can enqueue and read depth meanwhile; any Throwable
            // is captured and rethrown in the submitter's thread.
            try {
                result = task.block()
            } catch (e: Throwable) {
                err = e
            }
            synchronized(lock) {
                task.value = result
                task.error = err
                task.done = true
                current = null
                lock.notifyAll()
            }
        }
    }
}
