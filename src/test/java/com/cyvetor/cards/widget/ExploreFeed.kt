/*
 * Runs the Explore feed stand-in (stubs/explore_feed/server.py) on a free local port and points
 * ExploreRepository at it through its setting; [data] replaces the stand-in's own feed.json.
 */
package com.cyvetor.cards.widget

import java.io.File

class ExploreFeed(data: File? = null) : AutoCloseable {
    private val log = File.createTempFile("explore-feed", ".log")
    private val process: Process
    val url: String

    init {
        val command = mutableListOf("python3", "stubs/explore_feed/server.py", "--port", "0")
        data?.let { command += listOf("--data", it.path) }
        process = ProcessBuilder(command).redirectError(log).start()
        url = process.inputStream.bufferedReader().readLine()
        System.setProperty(ExploreRepository.API_URL_PROPERTY, url)
    }

    /** How many times the list itself was asked for. */
    fun feedRequests(): Int = log.readLines().count { "GET /app-users/widget" in it }

    override fun close() {
        process.destroy()
        process.waitFor()
        System.clearProperty(ExploreRepository.API_URL_PROPERTY)
        log.delete()
    }
}
