/*
 * Keeps an app-wide logger that echoes messages to the Android log through a swappable sink and
 * also records them in timestamped files under the app's Logs directory. Callers reach one lazily
 * created instance through the companion's methods; its constructor starts a LoggerThread that
 * blocks until init() supplies a Context. Entries and control commands (rotate, flush, harvest,
 * terminate) travel through one blocking queue, and that thread applies them one at a time while
 * holding the instance lock. After enableLogging(), entries skip the queue and are written on the
 * caller's thread. A flush follows 200 ms after a queued write, and a flushed file over 1 MiB is
 * rotated.
 */
package com.calvelia.nfresponder.apis.utils.logcat

import android.content.Context
import android.os.Build
import android.os.Process as AndroidProcess
import android.util.Log as AndroidLog
import zs.AppVersionInfo
import com.calvelia.nfresponder.apis.utils.threading.FuturePromise
import app.util.StringUtils
import timers.CancellableTimer
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimerTask
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicBoolean

public class Log {
    /**
     * Hand-off between logging callers and the worker thread; it is created without a capacity
     * limit, so offer() does not wait.
     */
    private val queue: LinkedBlockingDeque<LogCommand> = LinkedBlockingDeque()

    /**
     * Holds the worker back until init() counts it down; once it is open, later awaits return at
     * once.
     */
    private val initLatch: CountDownLatch = CountDownLatch(1)

    /**
     * Weak, so the logger does not keep the application context alive; the worker and the direct
     * path of rotateFile read it.
     */
    private var contextRef: WeakReference<Context?>? = null

    /**
     * Starts as a placeholder whose dir is emptyFile, so a harvest before the first real file
     * returns no files.
     */
    private var currFile: LogFile = LogFile()

    /**
     * Assigned at the top of the worker's run(), before any Queue command can schedule a flush on
     * it.
     */
    private lateinit var flushTimer: CancellableTimer

    /**
     * True while a Flush is scheduled or queued but not yet handled, so a burst of writes leads to
     * one flush instead of one per entry.
     */
    private val flushPending: AtomicBoolean = AtomicBoolean(false)

    /**
     * Timestamp prefix for each line, with month, day and milliseconds but no year.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ENGLISH)

    /**
     * Walks files newest first, keeping each while the running total stays below maxOverallLength;
     * the first file that reaches the limit ends the walk, so it and all older files are dropped
     * even if smaller. With a 5 MiB limit and files of 3, 1.5 and 1 MiB, totals run 3 and 4.5
     * (kept), then 5.5 (stop). With andCleanup the dropped files are deleted; the kept list is
     * returned.
     */
    @Synchronized
    private fun trimOldFiles(dirName: File, maxOverallLength: Int, andCleanup: Boolean): List<File> {
        val files: List<File>

        // Before any file is created the directory is still the placeholder, so nothing is listed
        // or deleted.
        if (dirName == emptyFile) {
            return emptyList<File>()
        }

        // listFiles() gives null for a missing or unreadable directory, which falls back to an
        // empty list; subdirectories are skipped.
        val initialFiles = dirName.listFiles()?.filter { it.isFile }?.sortedWith(NewestFirstComparator())
        files = initialFiles ?: emptyList()

        var wouldBeSize: Long = 0
        val results = ArrayList<File>()

        for (item in files) {
            val tempSize = item.length()

            wouldBeSize += tempSize

            if (wouldBeSize >= maxOverallLength) {
                break
            }

            results.add(item)
        }

        if (andCleanup) {
            for (item in files.minus(results)) {
                item.delete()
            }
        }

        return results
    }

    /**
     * Descending modification time, so the most recent logs survive trimming.
     */
    private class NewestFirstComparator : Comparator<File> {
        override fun compare(o1: File, o2: File): Int = compareValues(o2.lastModified(), o1.lastModified())
    }

    /**
     * Only a HarvestCommand carries a promise; any other command is passed over, and an exception
     * from resolving is swallowed so the worker loop keeps running.
     */
    private fun dispatchHarvest(command: LogCommand, files: List<File>) {
        try {
            (command as? HarvestCommand)?.deliverResult(files)
        } catch (ignored: Exception) {
        }
    }

    /**
     * If the writer cannot be opened, the error goes through logThrowable and the returned LogFile
     * keeps a null writer, so later writes to it do nothing; it still counts as open because dir
     * and file are set.
     */
    @Synchronized
    private fun createLogFile(context: Context): LogFile {
        val result = LogFile()
        val now = Date()
        // File names have second resolution, so a file created within the same second as an
        // existing one gets a numeric suffix instead of truncating it.
        val format = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.ENGLISH)

        result.dir = logDirectory(context)
        result.file = File(
            result.dir,
            "Logcat_${format.format(now)}.log"
        )
        // If Logcat_<stamp>.log exists, Logcat_<stamp>_1.log is tried, then _2, until a free name
        // is found.
        var suffix = 1
        while (result.file.exists()) {
            result.file = File(result.dir, "Logcat_${format.format(now)}_${suffix++}.log")
        }
        try {
            result.writer = OutputStreamWriter(
                BufferedOutputStream(
                    FileOutputStream(result.file)
                )
            )
        } catch (exception: FileNotFoundException) {
            logThrowable(exception)
        }

        return result
    }

    /**
     * Queued entries longer than 2048 characters keep only their first 2048; the direct path
     * writes messages whole.
     */
    private fun enqueue(level: String, tag: String, message: String) {
        queue.offer(
            LogCommand(
                level,
                tag,
                message.take(2048)
            )
        )
    }

    /**
     * Control commands carry empty level, tag and message; returning this allows chaining.
     */
    private fun enqueueCommand(kind: CommandKind): Log {
        queue.offer(LogCommand(kind))
        return this
    }

    private fun closeCurrent() {
        closeFile(currFile)
    }

    /**
     * Writes one line of time, pid, thread id, level, tag and message, then flushes at once. Runs
     * on the worker for queued entries and on the caller's thread when logging is enabled;
     * failures are reported through errorLog instead of being thrown.
     */
    private fun writeEntry(command: LogCommand) {
        try {
            System.gc()
            currFile.writer
                ?.write("${dateFormat.format(Date(command.timestamp))} ${command.pid} ${command.threadId} ${command.level} ${command.tag}:  ${command.message}\n")

            currFile.writer
                ?.flush()
        } catch (oom: OutOfMemoryError) {
            System.gc()
            errorLog("Log", "writeToFile(): is OOM! ${oom.message}")
        } catch (th: Throwable) {
            System.gc()
            errorLog("Log", "writeToFile(): ${th.message}")
        }
    }

    /**
     * isOpen only checks that dir and file are set; a null writer is skipped by the ?. calls, and
     * errors from flush or close are swallowed.
     */
    private fun closeFile(currFile: LogFile?) {
        if (currFile != null && currFile.isOpen) {
            try {
                currFile.writer?.flush()
                currFile.writer?.close()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Runs on the caller's thread; the instance lock keeps it from interleaving with a command the
     * worker is applying. Closes the current file, trims the directory to under 5 MiB, starts a
     * new file and returns the kept files, which may include the one just closed.
     */
    @Synchronized
    public fun harvestLogs(context: Context): List<File> {

        closeFile(currFile)

        val result = trimOldFiles(currFile.dir, 5 * 1024 * 1024, true)

        currFile = createLogFile(context)

        return result
    }

    /**
     * Queue marks a log entry; the others are control commands handled by the worker loop.
     */
    internal enum class CommandKind {
        Queue,
        NextFile,
        Harvest,
        Terminate,
        Flush
    }

    public companion object {
        /**
         * Initialize the logger with a context and release the logger thread.
         */
        public fun init(context: Context) {
            // The context must be stored before countDown below, since the worker reads contextRef
            // as soon as the latch opens.
            val self = getInstance()
            self.contextRef = WeakReference(context.applicationContext)

            // On BLU devices verbose messages are logged at info level.
            if (StringUtils.isToken(Build.BRAND, "BLU")) {
                useForcedInfoSink()
            }

            // Releases the worker; a second call leaves the latch open and only replaces the
            // stored context.
            self.initLatch.countDown()
        }

        /**
         * Placeholder meaning no directory or file yet, compared against in LogFile.isOpen and
         * trimOldFiles.
         */
        private val emptyFile: File = File("")

        private var instance: Log? = null

        /**
         * Locking the companion makes creation happen once; every new instance would start its own
         * worker thread.
         */
        @Synchronized
        public fun getInstance(): Log {
            var log = instance
            if (log == null) {
                log = Log()
                instance = log
            }
            return log
        }

        public fun harvestLogs(context: Context): List<File> = getInstance().harvestLogs(context)

        /**
         * For each live thread, logs its name and id at verbose level, then its frames through
         * logStackTrace.
         */
        @JvmStatic
        public fun dumpAllStackTraces(logTag: String, label: String) {
            val stackTraces = Thread.getAllStackTraces()
            for (entry in stackTraces.entries) {
                val thread = entry.key
                val stackTraceElements = entry.value

                verboseLog(logTag, "name: ${thread.name} id ${thread.id}")
                logStackTrace(logTag, label, stackTraceElements)
            }
        }

        /**
         * Log a throwable by printing the stack trace
         */
        @JvmStatic
        public fun logThrowable(throwable: Throwable) {
            // Goes to standard error as well; the first warning carries toString() and message,
            // the second the full printed trace.
            throwable.printStackTrace()
            warningLog("STACKTRACE", "Exception: $throwable Throwable description ${throwable.message}")

            val sw = StringWriter()
            throwable.printStackTrace(PrintWriter(sw))
            val exceptionAsString = sw.toString()
            warningLog("STACKTRACE", exceptionAsString)
        }

        // When set, entries are written directly instead of being queued for the logger thread.
        private var enabled: Boolean = false

        @JvmStatic
        public fun enableLogging() {
            // Only ever sets the flag to true; every later entry is written directly.
            enabled = true
        }

        /**
         * Reaches the Android log only, never a file.
         */
        @JvmStatic
        public fun debugLog(logTag: String, message: String) {
            AndroidLog.d(logTag, message)
        }

        /** Short forms, as android.util.Log names them. */
        @JvmStatic
        public fun d(logTag: String, message: String) = debugLog(logTag, message)

        @JvmStatic
        public fun e(logTag: String, message: String) = errorLog(logTag, message)

        /**
         * Always echoes to the sink, then writes directly when enabled or queues for the worker
         * otherwise; infoLog, verboseLog, warningLog and wtfLog follow the same pattern with their
         * own level.
         */
        @JvmStatic
        public fun errorLog(logTag: String, message: String) {
            sink.error(logTag, message)

            if (enabled) {
                getInstance().writeEntry(LogCommand("E", logTag, message))
            } else {
                getInstance().enqueue("E", logTag, message)
            }
        }

        /**
         * Locks the companion, not the instance. When enabled it closes and reopens the file on
         * the calling thread, skipping quietly if the context is gone or creation throws;
         * otherwise it queues NextFile, so rotation comes after entries already waiting.
         */
        @Synchronized
        fun rotateFile() {
            if (enabled) {
                getInstance().closeFile(getInstance().currFile)
                try {
                    val context = getInstance().contextRef?.get()
                    context?.let {
                        getInstance().currFile = getInstance().createLogFile(context)
                    }
                } catch (throwable: Throwable) {
                }
            } else {
                getInstance().enqueueCommand(CommandKind.NextFile)
            }
        }

        @Synchronized
        private fun logDirectory(context: Context): File {
            // Under the app's private files directory; mkdirs does nothing if it already exists.
            val file = File(context.filesDir, "Logs")
            file.mkdirs()

            return file
        }

        @JvmStatic
        public fun infoLog(logTag: String, message: String) {
            sink.info(logTag, message)

            if (enabled) {
                getInstance().writeEntry(LogCommand("I", logTag, message))
            } else {
                getInstance().enqueue("I", logTag, message)
            }
        }

        /**
         * Each frame goes on its own line beneath the label, logged through traceLog.
         */
        public fun logStackTrace(logTag: String, label: String, stackTrace: Array<StackTraceElement>) {
            val stack = StringBuilder()

            for (traceElement in stackTrace) {
                stack.append(traceElement.toString()).append("\n")
            }

            traceLog(logTag, "${label}\n$stack")
        }

        /**
         * Debug builds treat it like verboseLog; otherwise the entry skips the Android log and is
         * only queued for the file, even when logging is enabled.
         */
        @JvmStatic
        public fun traceLog(logTag: String, message: String) {
            if (AppVersionInfo.isDebugBuild()) {
                verboseLog(logTag, message)
            } else {
                getInstance().enqueue("V", logTag, message)
            }
        }

        @JvmStatic
        public fun verboseLog(logTag: String, message: String) {
            // May come out at info level when init() chose the forced-info sink.
            sink.verbose(logTag, message)

            if (enabled) {
                getInstance().writeEntry(LogCommand("V", logTag, message))
            } else {
                getInstance().enqueue("V", logTag, message)
            }
        }

        @JvmStatic
        public fun warningLog(logTag: String, message: String) {
            sink.warn(logTag, message)

            if (enabled) {
                getInstance().writeEntry(LogCommand("W", logTag, message))
            } else {
                getInstance().enqueue("W", logTag, message)
            }
        }

        /**
         * The level text goes into the file line as given, so this writes WTF rather than a single
         * letter.
         */
        @JvmStatic
        public fun wtfLog(logTag: String, message: String) {
            sink.wtf(logTag, message)

            if (enabled) {
                getInstance().writeEntry(LogCommand("WTF", logTag, message))
            } else {
                getInstance().enqueue("WTF", logTag, message)
            }
        }

        /**
         * Replaced only by init() on matching brands.
         */
        private var sink: LogSink = AndroidLogSink()

        private fun useForcedInfoSink() {
            sink = ForcedInfoLogSink()
        }
    }

    /**
     * Each instance starts its own LoggerThread, which waits until init() opens the latch.
     */
    public constructor() {
        val flushWorker: Runnable = FlushWorker()
        val flushThread = Thread(flushWorker)
        flushThread.name = "LoggerThread"
        flushThread.start()
    }

    /**
     * Trims old logs to under 5 MiB, opens a fresh file, then applies queued commands one at a
     * time until Terminate or an interrupt.
     */
    private inner class FlushWorker : Runnable {
        override fun run() {
            // Created first so it exists before any Queue command schedules on it; cancelled when
            // the thread ends.
            flushTimer = CancellableTimer("FlushTimer")
            val context = try {
                initLatch.await()
                contextRef?.get()
            } catch (ex: InterruptedException) {
                null
            }

            // If the context is missing, because the wait was interrupted or the reference was
            // cleared, the loop never starts and commands stay queued.
            context?.let {
                var initialized = false

                try {
                    // Returns at once, since the latch was already opened above.
                    initLatch.await()

                    trimOldFiles(logDirectory(context), 5 * 1024 * 1024, true)
                    currFile = createLogFile(context)

                    initialized = true
                } catch (ex: InterruptedException) {
                }

                var shouldTerminate = false

                while (initialized && !shouldTerminate) {
                    val command: LogCommand

                    try {
                        // Blocks until a command arrives; an interrupt ends the loop.
                        command = queue.take()
                    } catch (ex: InterruptedException) {
                        initialized = false
                        break
                    }

                    // Holding the instance lock per command keeps file swaps from overlapping with
                    // harvestLogs, trimOldFiles and createLogFile.
                    synchronized(this@Log) {
                    when (command.kind) {
                        CommandKind.Queue -> {
                            writeEntry(command)
                            // Only the first write since the last flush schedules one, 200 ms
                            // later.
                            if (flushPending.compareAndSet(false, true)) {
                                flushTimer.schedule(FlushTask(), 200)
                            }
                        }
                        CommandKind.NextFile -> {
                            closeFile(currFile)

                            currFile = createLogFile(context)
                        }
                        CommandKind.Terminate -> {
                            shouldTerminate = true
                            closeCurrent()
                        }
                        // Same steps as the public harvestLogs, but on the worker, with the result
                        // handed to the command's promise.
                        CommandKind.Harvest -> {
                            closeFile(currFile)
                            val files: List<File> = trimOldFiles(currFile.dir, 5 * 1024 * 1024, true)

                            currFile = createLogFile(context)
                            dispatchHarvest(command, files)
                        }
                        CommandKind.Flush -> {
                            // Clearing the flag lets the next write schedule a new flush. A file
                            // over 1 MiB after flushing is rotated; when not enabled, rotateFile
                            // queues NextFile behind waiting entries.
                            if (flushPending.compareAndSet(true, false) && currFile.writer != null) {
                                try {
                                    currFile.writer?.flush()
                                    if (currFile.file.length() > 1024 * 1024) {
                                        rotateFile()
                                    }
                                } catch (ignored: Exception) {
                                }
                            }
                        }
                    }
                    }
                }
                // Drops any commands still waiting once the loop ends.
                queue.clear()
            }
            flushTimer.cancel()
        }

        /**
         * Only enqueues; the flush itself runs on the worker under the lock.
         */
        private inner class FlushTask : TimerTask() {
            override fun run() {
                enqueueCommand(CommandKind.Flush)
            }
        }
    }

    /**
     * One Android-log call per level, each returning that call's int result.
     */
    private interface LogSink {
        public fun warn(tag: String, msg: String): Int

        public fun error(tag: String, msg: String): Int

        public fun info(tag: String, msg: String): Int

        public fun verbose(tag: String, msg: String): Int

        public fun wtf(tag: String, msg: String): Int
    }

    private open class AndroidLogSink : LogSink {
        override fun warn(tag: String, msg: String): Int = AndroidLog.w(tag, msg)

        override fun error(tag: String, msg: String): Int = AndroidLog.e(tag, msg)

        override fun info(tag: String, msg: String): Int = AndroidLog.i(tag, msg)

        override fun verbose(tag: String, msg: String): Int = AndroidLog.v(tag, msg)

        override fun wtf(tag: String, msg: String): Int = AndroidLog.wtf(tag, msg)
    }

    /**
     * Sends verbose messages at info level; other levels are unchanged.
     */
    private class ForcedInfoLogSink : AndroidLogSink() {
        override fun verbose(tag: String, msg: String): Int = super.info(tag, msg)
    }

    /**
     * Values are captured at construction, so timestamp, pid and thread id describe the logging
     * caller, not the worker that later writes the line.
     */
    private open class LogCommand {
        public val timestamp: Long = System.currentTimeMillis()

        public val pid: Int = AndroidProcess.myPid()

        public val threadId: Long = Thread.currentThread().id

        public val kind: CommandKind

        public val message: String

        public val tag: String

        public val level: String

        /**
         * Builds a log entry, always of kind Queue.
         */
        public constructor(level: String, tag: String, message: String) {
            kind = CommandKind.Queue
            this.level = level
            this.tag = tag
            this.message = message
        }

        /**
         * Builds a control command with empty text fields.
         */
        public constructor(kind: CommandKind) {
            this.kind = kind
            this.message = ""
            this.tag = ""
            this.level = ""
        }
    }

    private class LogFile {
        public var dir: File = emptyFile
        public var file: File = emptyFile
        public var writer: OutputStreamWriter? = null

        /**
         * True once createLogFile has set dir and file, whether or not the writer opened.
         */
        public val isOpen: Boolean
            get() {
                return dir != emptyFile && file != emptyFile
            }
    }

    /**
     * Carries the promise that a Harvest resolves with the kept files.
     */
    private class HarvestCommand : LogCommand {
        private val promise: FuturePromise<List<File>> = FuturePromise.Companion.create<List<File>>()

        public constructor(kind: CommandKind) : super(kind)

        public fun deliverResult(result: List<File>) {
            promise.resolve(result)
        }
    }
}
