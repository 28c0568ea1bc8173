/*
 * Drives ButterflyCatchGame through its create and render calls on the libGDX headless backend,
 * with GL, graphics, input and audio swapped for mocks so no window or sound device is needed.
 * start() must run before any other helper, since it builds the game that the reflection helpers
 * read from and write to. Tests read and replace private fields by name, push taps and key states
 * through TestInput, advance a set number of frames, and then check field values, sound plays and
 * draw calls.
 */
package com.zalnomex.butterflycatch

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.backends.headless.HeadlessApplication
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics
import com.badlogic.gdx.backends.headless.mock.input.MockInput
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.fail
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyFloat
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.atLeastOnce
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.never
import org.mockito.Mockito.spy
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import java.io.File
import java.nio.IntBuffer
import java.nio.file.Paths

class ButterflyCatchGameTest {

    /**
     * Each override returns a field the test sets directly, so the game sees exactly the touch and
     * key state the test chose for the next render.
     */
    private class TestInput : MockInput() {
        var just = false
        var down = false
        var tx = 0
        var ty = 0
        var keys = setOf<Int>()
        override fun justTouched() = just
        override fun isTouched() = down
        override fun getX() = tx
        override fun getY() = ty
        override fun isKeyPressed(key: Int) = key in keys
    }

    /**
     * Wiping this directory before each test makes every test start with no saved high score; a
     * single test can still call start() several times to see saved values carry over.
     */
    private val prefsDir = File("target/prefs")
    private val input = TestInput()
    private val up = mock(Sound::class.java)
    private val down = mock(Sound::class.java)
    private val music = mock(Music::class.java)
    private lateinit var game: ButterflyCatchGame

    @BeforeEach
    fun clearPrefs() {
        prefsDir.deleteRecursively()
    }

    // Starts the game the way the desktop start does, on the headless backend with a mocked GL.
    private fun start() {
        // The preferences path is made relative to the user's home, which the headless backend
        // uses as the base for external preference files, so the files land in target/prefs.
        val home = Paths.get(System.getProperty("user.home"))
        HeadlessApplication(object : ApplicationAdapter() {}, HeadlessApplicationConfiguration().apply {
            updatesPerSecond = -1
            preferencesDirectory = home.relativize(prefsDir.absoluteFile.toPath()).toString()
        })
        val gl = mock(GL20::class.java)
        // Shader and program creation return handle 1; every shader query reports 1, and program
        // queries report 1 only for link status and 0 for everything else, so the game's shaders
        // count as compiled and linked.
        doAnswer { 1 }.`when`(gl).glCreateShader(anyInt())
        doAnswer { 1 }.`when`(gl).glCreateProgram()
        doAnswer { it.getArgument<IntBuffer>(2).put(0, 1); null }.`when`(gl).glGetShaderiv(anyInt(), anyInt(), any())
        doAnswer {
            it.getArgument<IntBuffer>(2).put(0, if (it.getArgument<Int>(1) == GL20.GL_LINK_STATUS) 1 else 0); null
        }.`when`(gl).glGetProgramiv(anyInt(), anyInt(), any())
        Gdx.gl = gl
        Gdx.gl20 = gl
        // A fixed 800 by 600 screen is what the tests' coordinates rely on; for example, the tap
        // at 400, 300 lands in the centre.
        Gdx.graphics = object : MockGraphics() {
            override fun getWidth() = 800
            override fun getHeight() = 600
        }
        Gdx.input = input
        Gdx.audio = object : MockAudio() {
            // Each asset load asserts that the file exists; bounce_up.mp3 maps to the up mock and
            // any other sound maps to down.
            override fun newSound(file: FileHandle): Sound {
                assertTrue(file.exists(), file.path())
                return if (file.name() == "bounce_up.mp3") up else down
            }
            override fun newMusic(file: FileHandle): Music {
                assertTrue(file.exists(), file.path())
                return music
            }
        }
        game = ButterflyCatchGame()
        game.create()
    }

    /**
     * Field names must match the game's private fields exactly, or getDeclaredField throws.
     */
    private fun field(name: String) = ButterflyCatchGame::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Suppress("UNCHECKED_CAST")
    private fun <T> get(name: String): T = field(name).get(game) as T

    private fun set(name: String, value: Any) = field(name).set(game, value)

    /**
     * The spy is written back into the field, so only calls the game makes after this point are
     * recorded and can be verified.
     */
    private fun <T : Any> spyOn(name: String): T = spy(get<T>(name)).also { set(name, it) }

    private fun bubbles() = get<MutableList<Bubble>>("bubbles")

    private fun player() = get<Player>("player")

    private fun frames(n: Int) = repeat(n) { game.render() }

    /**
     * The touch counts as just pressed for one render only, so later frames never see it as a
     * second tap; the held-touch flag is not changed.
     */
    private fun tap(x: Int, y: Int) {
        input.just = true
        input.tx = x
        input.ty = y
        game.render()
        input.just = false
    }

    private fun play() = tap(400, 300)

    // Renders until a butterfly spawns; that frame sets the spawn delay.
    private fun renderUntilSpawn() {
        val n = bubbles().size
        // Stops on the first frame in which the list grows, and fails after 1000 frames without a
        // spawn.
        repeat(1000) {
            game.render()
            if (bubbles().size > n) return
        }
        fail("no butterfly spawned")
    }

    // A butterfly whose drawn x, at the next frame's clock, is x + sway.
    private fun addButterfly(x: Float, y: Float, sway: Float = 0f) =
        Bubble(x - sway, y, 2 * (get<Float>("clock") + 1), sway, 0).also { bubbles().add(it) }

    /**
     * Placed at the basket's x, one unit above half the basket's height over the player's y.
     */
    private fun catchOne() = addButterfly(player().x, player().y + player().h / 2 + 1)

    private fun missOne() = addButterfly(100f, player().y + 1)

    @Test
    fun startShowsMenuWithDemoButterflies() {
        start()
        verify(music).setLooping(true)
        verify(music).play()
        val font = spyOn<BitmapFont>("fontScore")
        renderUntilSpawn()
        // At score 0, the frame that spawns a butterfly sets last to 40.
        assertEquals(40, get<Int>("last"))
        frames(300)
        verify(font, atLeastOnce()).draw(any(), eq("SCORE : 0"), anyFloat(), anyFloat())
        verify(font, atLeastOnce()).draw(any(), eq("HIGH : 0"), anyFloat(), anyFloat())
        assertFalse(get<Boolean>("playing"))
        verify(up, never()).play(anyFloat())
        verify(down, never()).play(anyFloat())
    }

    @Test
    fun tapStrictlyInsidePlayStartsRound() {
        start()
        bubbles().add(Bubble(300f, 300f, 10f, 0f, 0))
        // A tap at y 360 does not start the round but one at 359 does, which pins the edge of the
        // play area between them.
        tap(400, 360)
        assertFalse(get<Boolean>("playing"))
        val batch = spyOn<SpriteBatch>("batch")
        tap(400, 359)
        assertTrue(get<Boolean>("playing"))
        assertEquals(3, get<Int>("lives"))
        assertEquals(0, get<Int>("score"))
        assertEquals(400f, player().x)
        assertTrue(bubbles().all { it.y > 500 })
        verify(batch).draw(get<Texture>("imgGrass"), 0f, 0f, 800f, 600f)
        verify(batch, never()).draw(eq(get<Texture>("imgGrassLogo")), anyFloat(), anyFloat(), anyFloat(), anyFloat())
        // Four basket draws are expected with three lives; butterflyBelowBasketCostsALife expects
        // three with two lives.
        verify(batch, times(4)).draw(eq(get<Texture>("imgBasket")), anyFloat(), anyFloat(), anyFloat(), anyFloat())
    }

    @Test
    fun touchAndArrowKeysSteerBasketWithinScreen() {
        start()
        play()
        input.down = true
        input.tx = 300
        input.keys = setOf(Input.Keys.RIGHT)
        frames(1)
        // While the screen is held, the touch x sets the basket directly and the RIGHT key has no
        // effect.
        assertEquals(300f, player().x)
        input.tx = 5
        frames(1)
        // A touch at x 5 is clamped to 80, and a touch at 799 is clamped to 720.
        assertEquals(80f, player().x)
        input.tx = 799
        frames(1)
        assertEquals(720f, player().x)
        input.down = false
        frames(1)
        assertEquals(720f, player().x)
        input.keys = setOf(Input.Keys.LEFT)
        frames(2)
        // With no touch, two frames of LEFT move the basket from 720 to 700, so it moves 10 per
        // frame.
        assertEquals(700f, player().x)
        input.keys = setOf(Input.Keys.RIGHT)
        frames(1)
        assertEquals(710f, player().x)
    }

    @Test
    fun butterflyInsideBasketAtItsDrawnXIsCaught() {
        start()
        play()
        val font = spyOn<BitmapFont>("fontScore")
        val y = player().y + player().h / 2 + 1
        addButterfly(400f, y, sway = 100f)
        // The first butterfly is drawn at 500 and the second at 400 from a base of -200, so only
        // the second matches the basket and the score becomes 1; one of the two is still low on
        // the screen afterwards.
        addButterfly(400f - 300f, y, sway = 300f)
        frames(1)
        assertEquals(1, get<Int>("score"))
        verify(up).play(1.0f)
        verify(font).draw(any(), eq("SCORE : 1"), anyFloat(), anyFloat())
        assertEquals(1, bubbles().count { it.y < 120 })
    }

    @Test
    fun higherScoreMakesButterfliesFallFasterAndComeSooner() {
        start()
        play()
        val slow = addButterfly(100f, 500f)
        frames(1)
        // At score 0, one frame lowers a butterfly by 3 times 0.6, which is 1.8.
        assertEquals(500f - 3 * 0.6f, slow.y, 0.001f)
        set("score", 50)
        bubbles().clear()
        renderUntilSpawn()
        // At score 50 the spawn frame sets last to 60, and a fall takes 23 times 0.6, which is
        // 13.8, per frame.
        assertEquals(60, get<Int>("last"))
        val fast = addButterfly(100f, 500f)
        frames(1)
        assertEquals(500f - 23 * 0.6f, fast.y, 0.001f)
    }

    @Test
    fun butterflyBelowBasketCostsALife() {
        start()
        play()
        missOne()
        val batch = spyOn<SpriteBatch>("batch")
        frames(1)
        // A missed butterfly drops lives from 3 to 2 and plays the down sound at full volume in
        // the same frame.
        assertEquals(2, get<Int>("lives"))
        verify(down).play(1.0f)
        verify(batch, times(3)).draw(eq(get<Texture>("imgBasket")), anyFloat(), anyFloat(), anyFloat(), anyFloat())
    }

    @Test
    fun gameOverKeepsHighScoreAcrossStarts() {
        start()
        play()
        // Two catches and three misses end the round with 2 points, which are written to the
        // ButterflyCatch-Settings file.
        repeat(2) { catchOne(); frames(1) }
        repeat(3) { missOne(); frames(1) }
        assertFalse(get<Boolean>("playing"))
        assertTrue(File(prefsDir, "ButterflyCatch-Settings").exists())

        start()
        assertEquals(2, get<Int>("hiscore"))
        val font = spyOn<BitmapFont>("fontScore")
        frames(1)
        verify(font).draw(any(), eq("HIGH : 2"), anyFloat(), anyFloat())
        play()
        catchOne()
        frames(1)
        repeat(3) { missOne(); frames(1) }
        assertFalse(get<Boolean>("playing"))

        start()
        // A later round that scores only 1 leaves the saved high score at 2.
        assertEquals(2, get<Int>("hiscore"))
    }

    @Test
    fun logoOpensAboutWithCreditLineAndNextTapClosesIt() {
        start()
        renderUntilSpawn()
        val font = spyOn<BitmapFont>("fontAbout")
        val ys = bubbles().map { it.y }
        val cloud = get<Float>("offCloud")
        // A tap at 700, 560 opens the about screen; over that frame and the next the butterflies
        // do not move, but offCloud still grows by 2.
        tap(700, 560)
        frames(1)
        assertTrue(get<Boolean>("about"))
        assertEquals(ys, bubbles().map { it.y })
        assertEquals(cloud + 2, get<Float>("offCloud"))
        val text = "Created by Playthrough Games"
        val x = 400f - GlyphLayout(font, text).width / 2
        // The credit line is drawn centred at x 400, minus half its width, once in each of the two
        // frames.
        verify(font, times(2)).draw(any(), eq(text), eq(x), anyFloat())
        // The same centre tap that starts a round from the menu only closes the about screen here.
        tap(400, 300)
        frames(1)
        assertFalse(get<Boolean>("about"))
        assertFalse(get<Boolean>("playing"))
    }
}
