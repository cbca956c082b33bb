package image.loader

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Two loads of one uncached address, one still downloading, each end with the whole file. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ImageLoaderTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @After
    fun stop() = server.stop(0)

    @Test
    fun aSecondLoadDuringADownloadGetsTheWholeFile() {
        val image = ByteArray(4096) { (it % 251).toByte() }
        val calls = AtomicInteger()
        val rest = CountDownLatch(1)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            // The first download stops halfway until the test lets it go on.
            val first = calls.incrementAndGet() == 1
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use {
                it.write(image, 0, 2048)
                it.flush()
                if (first) rest.await(10, TimeUnit.SECONDS)
                it.write(image, 2048, 2048)
            }
        }
        server.start()
        val uri = "http://127.0.0.1:${server.address.port}/logo.png"
        val context = RuntimeEnvironment.getApplication()
        val loader = ImageLoader(context, 1024, "ImageLoaderTest")
        val load = ImageLoader::class.java.getDeclaredMethod("loadFromDiskOrNetwork", String::class.java)
        load.isAccessible = true

        val firstLoad = Thread { load.invoke(loader, uri) }
        firstLoad.start()
        val cacheDir = File(context.cacheDir, "ImageLoaderTest")
        val deadline = System.currentTimeMillis() + 10000
        while (cacheDir.listFiles().orEmpty().none { it.length() > 0 } && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
        }
        val secondLoad = (load.invoke(loader, uri) as File).readBytes()
        rest.countDown()
        firstLoad.join(10000)

        assertArrayEquals(image, secondLoad)
    }
}
