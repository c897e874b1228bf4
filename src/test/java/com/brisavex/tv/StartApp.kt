/*
 * Runs each nonblank line of the file named by -Dsteps as a TvHost step, printing the line and
 * then the screen; video files resolve beside the steps file.
 */
package com.brisavex.tv

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start command (README): runs the app under Robolectric through the steps in the file -Dsteps names. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val steps = File(System.getProperty("steps"))
        val host = TvHost(steps.absoluteFile.parentFile)
        steps.readLines().filter { it.isNotBlank() }.forEach { line ->
            println("\n> $line")
            host.step(line)
            println(host.screen())
        }
    }
}
