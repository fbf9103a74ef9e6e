/*
 * Maps StreamEngine onto a media3 Player, where stop only pauses, so start can resume the same
 * stream.
 */
package com.syranix

import androidx.media3.common.Player

/** Plays, pauses and releases one player. */
class ExoPlayerStreamEngine(private val player: Player) : StreamEngine {
    override fun start() = player.play()
    override fun stop() = player.pause()
    override fun release() = player.release()
}
