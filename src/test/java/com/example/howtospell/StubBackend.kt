package com.example.howtospell

import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import org.junit.After
import org.junit.Before
import stubs.StubServer

/**
 * Starts the stub backend once per Robolectric sandbox and points ServerConfig at it, before the
 * app's classes first read ServerConfig. Every test that reaches the app's network extends this.
 */
abstract class StubBackedTest {
    protected val stub: StubServer get() = StubBackend.server

    /** FileProvider caches its roots statically, but every Robolectric test has its own data dir. */
    @Before fun startStub() {
        StubBackend.server
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Lets the app's background work (speech threads, calls in flight) end inside this test: what
     * such a thread posts to the main looper later would run while the next test sets up. Glide,
     * a process-wide singleton, starts again with empty caches, as in a new app process.
     */
    @After fun letBackgroundWorkEnd() {
        waitUntil {
            Thread.getAllStackTraces().none { (t, stack) ->
                t != Thread.currentThread() && stack.any { it.className.startsWith("com.example.howtospell.") }
            }
        }
        Glide.tearDown()
    }
}

object StubBackend {
    val server: StubServer by lazy {
        retrofitOnMainThreadAsOnAndroid()
        StubServer.start(0).also { System.setProperty("howtospell.server", it.hostPort) }
    }

    /**
     * Retrofit picks its platform once, from java.vm.name: only on "Dalvik" do enqueue() callbacks
     * run on the main looper, as the app's callbacks (which touch views and show toasts) expect.
     */
    private fun retrofitOnMainThreadAsOnAndroid() {
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try { Class.forName("retrofit2.Platform", true, StubBackend::class.java.classLoader) } finally { System.setProperty("java.vm.name", vm) }
    }
}
