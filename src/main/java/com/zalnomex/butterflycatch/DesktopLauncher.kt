package com.zalnomex.butterflycatch

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration

fun main() {
    val config = Lwjgl3ApplicationConfiguration()
    config.setTitle("Butterfly Catch")
    // The game counts its time in frames, so the frame rate is capped.
    config.setForegroundFPS(60)
    Lwjgl3Application(ButterflyCatchGame(), config)
}
