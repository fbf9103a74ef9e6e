/*
 * PlaybackSession, per its test, calls nothing here after release.
 */
package com.syranix

/** What PlaybackSession drives: start and stop follow the activity, release ends the stream. */
interface StreamEngine {
    fun start()
    fun stop()
    fun release()
}
