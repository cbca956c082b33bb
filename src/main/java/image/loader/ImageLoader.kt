/*
 * Loads images for two kinds of callers: display binds a uri to ImageViews, and load or
 * loadWithCallback hands the bitmap to callbacks. Both paths check an LRU RAM cache first. On a
 * miss, a fixed worker pool gets the file through DiskCache, downloading it if needed, then
 * decodes it and stores the bitmap in RAM. Per-uri ImageJob and LoadRequest objects collect the
 * waiting views or callbacks, and each carries an atomic claim so only one worker handles a uri at
 * a time. Views are updated through a main-looper Handler, and callbacks are run through
 * JobManager.runMain.
 */
package image.loader

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import com.calvelia.nfresponder.apis.utils.threading.JobManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import zs.AppVersionInfo

/**
 * A lightweight image loader backed by an LRU RAM cache and a disk cache.
 *
 * - Caches downloaded bitmaps and files.
 * - Uses a fixed thread pool for asynchronous downloads and decoding.
 *
 * Typical usage:
 * ```
 * val loader = ImageLoader(context, 50 * 1024 * 1024)
 * loader.display("https://example.com/cat.png", imageView)
 * ```
 *
 * @param context Application context used for cache paths.
 * @param maxSize Maximum bytes for the in-memory bitmap LRU cache.
 * @param cacheName Optional disk cache folder name within the app cache dir.
 */
class ImageLoader @JvmOverloads constructor(context: Context, maxSize: Int, cacheName: String? = null) {
    /**
     * Set to null by shutdown and recreated by ensurePool, which display and loadWithCallback call
     * before they submit work.
     */
    private var executor: ExecutorService? = null
    private val activeCount = AtomicInteger()
    /**
     * Keyed by uri; display either joins a view to the existing job for that uri or inserts a new
     * one.
     */
    private val jobs: ConcurrentHashMap<String, ImageJob> = ConcurrentHashMap<String, ImageJob>()
    /**
     * One LoadRequest per uri for callback loads, reused by every later call for the same uri.
     */
    private val requests: ConcurrentHashMap<String, LoadRequest> = ConcurrentHashMap<String, LoadRequest>()
    /**
     * Gives each uri the index it had when first requested: the first uri gets 0 and the next new
     * one gets 1. It is used only in log text.
     */
    private val requestOrder: ConcurrentHashMap<String, Int> = ConcurrentHashMap<String, Int>()
    /**
     * Sized in bytes through BitmapLruCache.sizeOf and given the constructor's maxSize, which is a
     * different value from the maxSize property below.
     */
    private val ramCache = BitmapLruCache(maxSize)
    private val loggingEnabled = AppVersionInfo.SecurityChecks.isDebugBuild()

    private val diskCache = DiskCache(50, context.getCacheDir(), cacheName)
    /**
     * Longest side, in pixels, that decodeSampled scales bitmaps to. It stays -1 until setMaxSize
     * is called, which means full-size decoding.
     */
    private var maxSize = -1

    init {
        activeCount.set(MAX_CONCURRENT)
        executor = Executors.newFixedThreadPool(MAX_CONCURRENT)
    }

    // ---------------------------------------------------------
    // INTERNAL HELPERS
    // ---------------------------------------------------------
    private fun debugLog(message: String) {
        // Intentionally does nothing
    }

    private fun listJobs(label: String) {
        val snapshot: MutableCollection<ImageJob> = jobs.values
        debugLog(label + "\n" + snapshot.joinToString("\n") { describeJob(it) } + "\n")
    }

    /** Sets the bitmap on every view queued for the job. */
    private fun renderToViews(bitmap: Bitmap?, jobDescriptor: ImageJob?) {
        if (jobDescriptor == null) return

        // Each view is dequeued once. A null from pollView means a cleared weak reference, and the
        // loop keeps going while entries remain so those entries are skipped.
        var imageView = jobDescriptor.pollView()
        while (imageView != null || !jobDescriptor.hasNoViews()) {
            if (imageView == null) {
                debugLog("*** Image missing for " + jobDescriptor.url)
                imageView = jobDescriptor.pollView()
                continue
            }
            // With a null bitmap the views are still taken off the queue; they are just left
            // unchanged.
            if (bitmap != null) {
                debugLog(
                    "Rendering image (for " + imageView.tag + ") with " + jobDescriptor.url + " bitmap " + bitmap.width + "x" + bitmap.height
                )
                imageView.setImageBitmap(bitmap)
            }
            imageView = jobDescriptor.pollView()
        }
    }

    @Synchronized
    private fun putInRam(uriSpec: String, bitmap: Bitmap?) {
        // Null bitmaps are skipped because LruCache does not accept null values.
        if (bitmap != null) {
            ramCache.put(uriSpec, bitmap)
        }
    }

    @Synchronized
    private fun storeOnDisk(uri: String, file: File) {
        // Only non-empty files are registered, so an empty download leaves no entry and a later
        // diskCache lookup returns null.
        if (file.exists() && file.length() > 0) {
            diskCache.put(uri, file)
        }
    }

    @Throws(IOException::class)
    private fun loadFromDiskOrNetwork(uri: String): File {
        // On a miss the target file is derived from the uri, filled, and then registered. A
        // download failure throws an IOException to the caller. Each download fills a temporary
        // file of its own that then replaces the target whole, so a concurrent load of the same
        // uri never writes into it or reads it half written.
        var file = diskCache[uri]
        if (file == null) {
            file = diskCache.fileForUri(uri)
            // The temp file sits in the cache folder itself, so renameTo moves it within one
            // directory. Once the rename succeeds, the delete in finally finds nothing to remove.
            val partial = File.createTempFile("img", null, file.parentFile)
            try {
                Downloader.download(uri, partial)
                partial.renameTo(file)
            } finally {
                partial.delete()
            }
            debugLog("Uri: " + uri + " Downloaded to " + file)
            storeOnDisk(uri, file)
        } else {
            debugLog("Uri: " + uri + " found in the disk cache")
        }
        return file
    }

    /**
     * Loads the bitmap for the uri asynchronously. Returns it at once if it is in the RAM cache.
     */
    fun load(uriSpec: String?, onDone: ((String, Bitmap?) -> Unit)): Bitmap? {
        // The wrapper is a new BitmapCallback each time, so the lambda passed here is not the
        // object removeCallback would have to match.
        val callback = BitmapCallback { uri, bitmap -> onDone(uri, bitmap) }
        return loadWithCallback(uriSpec, callback)
    }

    @Synchronized
    fun display(uriSpec: String?, imageView: ImageView) {
        // Null or empty uris are ignored, and the view keeps whatever it showed.
        if (uriSpec == null || uriSpec.isEmpty()) return

        debugLog("Requesting $uriSpec for image ${imageView.tag}")
        ensurePool()

        // --- Unbind from any other URIs ---
        // ---Place this view into only this ones queue
        val detached = jobs.values.filter { it.url != uriSpec && it.removeView(imageView) }
        for (jobDescriptor in detached) {
            debugLog("Reassigning image view ${imageView.tag}: ${jobDescriptor.url} -> $uriSpec")
        }

        // --- RAM cache hit ---
        val cached = ramCache[uriSpec]
        if (cached != null) {
            debugLog("Uri: $uriSpec found in the RAM cache")
            imageView.setImageBitmap(cached)
            return
        }

        // --- Creating and queuing ImageJob ---
        // Join an existing job or create a new one
        val newJob = ImageJob(uriSpec, imageView)
        // putIfAbsent returns the job already queued, and the view is then added to it. A null
        // result means newJob was stored, and newJob already holds the view.
        var jobDescriptor = jobs.putIfAbsent(uriSpec, newJob)
        jobDescriptor?.addView(imageView)
        if (jobDescriptor == null) {
            jobDescriptor = jobs[uriSpec]
            if (jobDescriptor == null) return
        }

        debugLog("Added " + uriSpec + " to job. Job queue size is now " + jobDescriptor.getViewCount())
        listJobs("After adding " + uriSpec)

        // --- Schedule background work ---
        executor?.submit { runFetchJob(this, uriSpec, jobDescriptor) }
    }

    /**
     * ExecutorService.shutdown lets queued tasks finish but accepts no new ones; ensurePool
     * creates a fresh pool on the next request.
     */
    @Synchronized
    fun shutdown() {
        diskCache.clear()
        executor!!.shutdown()
        executor = null
    }

    /**
     * Wraps a callback so it can later be passed to removeDescriptor.
     */
    class CallbackHandle(private val onDone: BitmapCallback) {
        fun getCallback(): BitmapCallback {
            return onDone
        }
    }

    fun interface BitmapCallback {
        fun onBitmapReady(uri: String, bitmap: Bitmap?)
    }

    /**
     * Worker for callback loads: it gets the file, decodes it with decodeSampled, caches the
     * bitmap in RAM and delivers it to the request's callbacks.
     */
    private inner class FetchTask(private val request: LoadRequest) : Runnable {
        private fun tryDecode(): Boolean {
            // When every callback has been removed there is no one to deliver to, so the attempt
            // counts as done without loading anything.
            if (request.hasNoCallbacks()) return true
            try {
                val uri = request.getUri()
                val file = loadFromDiskOrNetwork(uri) ?: throw RuntimeException("file from " + uri + "is invalid")
                // Position of the uri in request order
                val order = requestOrder[uri]
                debugLog("For $order decoding")
                val bitmap = decodeSampled(file)
                if (!(bitmap != null)) {
                    // Drops the entry and deletes the file so the next attempt downloads it again
                    // instead of decoding the same bad file.
                    diskCache.remove(uri, true)
                    throw RuntimeException("Bitmap from file ${file.name} is empty")
                }
                putInRam(uri, bitmap)
                debugLog("Setting ready made bitmap for ${order!!}")
                request.deliver(bitmap)
            } catch (t: Throwable) {
                return false
            }
            return true
        }

        override fun run() {
            var done = false
            // Up to three attempts. If all of them fail, the callbacks still receive a null
            // bitmap.
            var retry = 3
            try {
                while (!done && retry > 0) {
                    done = tryDecode()
                    retry--
                }
                if (!done) {
                    request.deliver(null)
                }
            } catch (t: Throwable) {
                t.printStackTrace()
            }
            // Releasing the claim last lets a later loadWithCallback for this uri submit a fresh
            // task.
            request.release()
        }
    }

    companion object Downloader {
        private const val MAX_CONCURRENT: Int = 5

        private fun describeJob(jobDescriptor: ImageJob): String {
            return "For url " + jobDescriptor.url + ": " + jobDescriptor.getLiveViews()
                .joinToString(",")
        }

        private fun runFetchJob(loader: ImageLoader, uri: String, jobDescriptor: ImageJob) {
            try {
                loader.debugLog("Processing fetch job for $uri")
                // A job whose views were all moved to other uris has nothing to render.
                if (jobDescriptor.hasNoViews()) { return }
                // Only the worker that wins the claim does the fetch, and it holds the claim until
                // finishRender runs on the main thread.
                if (!jobDescriptor.tryClaim()) {
                    loader.debugLog("Single ownership for ${jobDescriptor.url}")
                    //already being owned, so quit
                    return
                }
                loader.loadFromDiskOrNetwork(uri)
                // The file is read back from the cache instead of taken from the return value, so
                // a download that came back empty ends in the else branch with the claim released.
                val file = loader.diskCache[uri]
                if (file != null) {
                    // Decoded at full size, because maxSize sampling applies only on the callback
                    // path.
                    val bitmap = BitmapFactory.decodeFile(file.absolutePath)
                    loader.putInRam(uri, bitmap)
                    // Render on the UI thread
                    Handler(Looper.getMainLooper()).post { finishRender(loader, bitmap, uri, jobDescriptor) }
                } else {
                    jobDescriptor.release()
                    loader.debugLog("Uri: " + uri + " DOWNLOADED BUT MISSING FROM THE CACHE!")
                }
            } catch (e: Exception) {
                loader.debugLog("Fetching and rendering for ImgView fails on $e")
                //End the claim
                jobDescriptor.release()
            }
        }

        private fun finishRender(
            loader: ImageLoader,
            bitmap: Bitmap?,
            uri: String,
            jobDescriptor: ImageJob,
        ) {
            // Renders to the job currently stored for the uri, which includes views that joined
            // while the download ran.
            loader.renderToViews(bitmap, loader.jobs[uri])
            jobDescriptor.release()
            loader.debugLog("Completed the work for " + uri)
        }

        @Throws(IOException::class)
        fun download(uri: String, file: File): File {
            // Copies the stream in 1024-byte chunks until read reports no more data.
            var buffer = ByteArray(1024)
            val instream: InputStream = URL(uri).openConnection().getInputStream()
            val out = FileOutputStream(file)
            var len = instream.read(buffer)
            while (len > 0) {
                out.write(buffer, 0, len)
                len = instream.read(buffer)
            }
            out.close()
            instream.close()
            return file
        }
    }

    /**
     * Per-uri queue of callbacks waiting for one bitmap, plus a claim flag that lets only one
     * FetchTask run for the uri at a time.
     */
    internal inner class LoadRequest(private val uri: String) {
        private val callbacks: ConcurrentLinkedQueue<BitmapCallback> =
            ConcurrentLinkedQueue<BitmapCallback>()

        private val claimed = AtomicBoolean(false)

        fun addCallback(onDone: BitmapCallback) {
            callbacks.add(onDone)
        }

        fun removeCallback(onDone: BitmapCallback) {
            callbacks.remove(onDone)
        }

        fun hasNoCallbacks(): Boolean {
            return callbacks.isEmpty()
        }

        fun getUri(): String {
            return uri
        }

        fun deliver(bmp: Bitmap?) {
            // Delivery is handed to JobManager.runMain, so callbacks run there and not on the
            // worker thread.
            JobManager.runMain { drainCallbacks(bmp) }
        }

        private fun drainCallbacks(bmp: Bitmap?) {
            // Polling removes each callback as it runs, so a callback is called at most once and
            // is not kept for later loads of the uri.
            while (!callbacks.isEmpty()) {
                val cb: BitmapCallback? = callbacks.poll()
                cb?.onBitmapReady(uri, bmp)
            }
        }

        fun tryClaim(): Boolean {
            return claimed.compareAndSet(false, true)
        }

        fun release() {
            claimed.set(false)
        }
    }

    private class BitmapLruCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
        override fun sizeOf(key: String, value: Bitmap?): Int {
            // Counting bytes turns the cache limit into a byte budget that matches the
            // constructor's maxSize.
            return value?.byteCount ?: 0
        }
    }

    /**
     * Views waiting for one uri, held weakly so a pending job does not keep a view reachable, plus
     * the claim flag that runFetchJob uses.
     */
    private class ImageJob(val url: String, imageView: ImageView) {
        private var views: ConcurrentLinkedQueue<WeakReference<ImageView>> =
            ConcurrentLinkedQueue<WeakReference<ImageView>>()

        private val claimed = AtomicBoolean(false)

        init {
            this.views.add(WeakReference(imageView))
        }

        @Synchronized
        fun addView(imageView: ImageView) {
            // Prevent duplicates
            for (reference in views) {
                // Views are compared by identity, so the same view queued twice is rendered only
                // once.
                if (imageView === reference.get()) return
            }
            views.add(WeakReference(imageView))
        }

        @Synchronized
        fun hasNoViews(): Boolean {
            // Cleared weak references still count, so a job whose views were all collected still
            // reads as non-empty.
            return views.isEmpty()
        }

        fun getLiveViews(): List<ImageView> {
            val result: MutableList<ImageView> = mutableListOf()
            for (reference in views) {
                val view: ImageView? = reference.get()
                if (view != null) {
                    result.add(view)
                }
            }
            return result
        }

        fun pollView(): ImageView? {
            val reference: WeakReference<ImageView>? = views.poll()
            return if (reference != null) reference.get() else null
        }

        fun getViewCount(): Int {
            return views.size
        }

        fun tryClaim(): Boolean {
            return claimed.compareAndSet(false, true)
        }

        fun release() {
            claimed.set(false)
        }

        @Synchronized
        fun removeView(imageView: ImageView): Boolean {
            // Remove every reference to this view
            var removed = false
            val iterator = views.iterator()
            while (iterator.hasNext()) {
                val reference = iterator.next()
                if (reference.get() === imageView) {
                    iterator.remove()
                    removed = true
                }
            }
            return removed
        }
    }

    @Synchronized
    private fun ensurePool() {
        // Recreates the pool after shutdown so the loader can be used again.
        if (executor == null) executor = Executors.newFixedThreadPool(
            MAX_CONCURRENT
        )
    }

    private fun decodeSampled(file: File): Bitmap? {
        // With no target size set, the file is decoded at full size.
        if (maxSize <= 0) return BitmapFactory.decodeFile(file.absolutePath)
        // The first pass reads only the dimensions into outWidth and outHeight.
        val options = BitmapFactory.Options().apply { this.inJustDecodeBounds = maxSize > 0 }
        BitmapFactory.decodeFile(file.absolutePath, options)
        // ratio is the longer side divided by maxSize; for example, 4000x3000 with maxSize 800
        // gives 5.
        val ratio: Float = if (options.outHeight > options.outWidth) options.outHeight.toFloat() / maxSize else options.outWidth.toFloat() / maxSize
        val inSample: BitmapFactory.Options = BitmapFactory.Options()
        var i = 1
        // Leaves inSampleSize at the largest power of two below ratio. For 5 the loop sets 1, 2
        // and then 4, and stops at 8, so the example decodes at about 1000x750. For a ratio of 1
        // or less the loop does not run.
        while (i < ratio) {
            inSample.inSampleSize = i
            i *= 2
        }
        // Decode with the sample size
        var decodedSized = BitmapFactory.decodeFile(file.absolutePath, inSample)
        // The sampled bitmap is then scaled to exactly the original size divided by ratio, 800x600
        // in the example, and the intermediate bitmap is recycled.
        if (ratio > 1f) {
            //Scale down
            val scaledToInRatio: Bitmap = Bitmap.createScaledBitmap(decodedSized, (options.outWidth / ratio).toInt(), (options.outHeight / ratio).toInt(), true)
            decodedSized.recycle()
            decodedSized = scaledToInRatio
        }
        return decodedSized
    }

    @Synchronized
    fun loadWithCallback(uriSpec: String?, onDone: BitmapCallback): Bitmap? {
        if (uriSpec == null || uriSpec.isBlank()) return null
        requestOrder.putIfAbsent(uriSpec, requestOrder.size)
        ensurePool()
        // --- RAM cache hit ---
        val cached = ramCache[uriSpec]
        if (cached != null) {
            // On a RAM hit the callback runs at once on the calling thread, inside this
            // synchronized method, and the bitmap is also returned.
            onDone.onBitmapReady(uriSpec, cached)
            return cached
        }

        // Join an existing job or create a new one
        requests.putIfAbsent(uriSpec, LoadRequest(uriSpec))
        debugLog("Requesting ${requestOrder[uriSpec]}")
        val request = requests[uriSpec]
        request?.addCallback(onDone)
        debugLog("Adding ${requestOrder[uriSpec]}")
        // --- Own it, claim it, start it ---
        if (request != null && request.tryClaim()) executor?.submit(FetchTask(request))
        return null
    }

    /**
     * Returns this so it can be chained after the constructor. It affects only bitmaps decoded by
     * later FetchTasks.
     */
    fun setMaxSize(largestVertex: Int): ImageLoader {
        maxSize = largestVertex
        return this
    }

    fun removeCallback(onDone: BitmapCallback?) {
        if (onDone == null) return
        for (r in requests.values) {
            // ConcurrentLinkedQueue.remove takes out one matching entry per request, so a callback
            // registered twice for the same uri leaves one copy behind.
            r.removeCallback(onDone)
        }
    }

    fun removeDescriptor(descriptor: CallbackHandle?): Boolean {
        // Returns false only for a null handle; otherwise the handle's callback is removed from
        // every pending request.
        if (descriptor == null) return false
        removeCallback(descriptor.getCallback())
        return true
    }
}
