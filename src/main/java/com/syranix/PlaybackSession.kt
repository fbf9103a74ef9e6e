package com.syranix

/** Forwards lifecycle calls to the engine until closed; close releases the engine once. */
class PlaybackSession(private val engine: StreamEngine) {
    /**
     * After close, start and stop are skipped, and release runs at most once.
     */
    private var closed = false
    fun foreground() = if (!closed) engine.start() else Unit
    fun background() = if (!closed) engine.stop() else Unit
    fun close() { if (!closed) { closed = true; engine.release() } }
}
