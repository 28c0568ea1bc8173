/*
 * Runs a libGDX catch game in which a basket slides along the bottom of the screen to catch
 * butterflies that fall from the top while swaying sideways. Once per frame, render calls
 * handleInput, logic and draw in that order, so a move made this frame is seen by the catch test
 * before drawing. The three methods share state through fields. A butterfly that reaches the
 * basket inside its span scores a point, and one that falls past it costs a life; at zero lives
 * play stops and a better score is saved to preferences. create must run first because it loads
 * every texture, font and sound and lays out the button boxes.
 */
package com.zalnomex.butterflycatch

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import kotlin.math.sin

class ButterflyCatchGame : ApplicationAdapter() {

    /**
     * The comparisons are strict, so a touch exactly on an edge misses. Both points must use the
     * same y-up space, so callers flip input y before calling.
     */
    private fun isBtnClicked(btn: ButtonPos, x: Float, y: Float): Boolean {
        return x > btn.x && x < btn.x + btn.w && y > btn.y && y < btn.y + btn.h
    }

    private val ABOUTSTR = "~^Created by Playthrough Games"
    private var about: Boolean = false

    private var screenw = 0f
    private var screenh = 0f

    /**
     * Counts frames, not seconds, and drives the sideways sway of each butterfly.
     */
    private var clock = 0f
    /**
     * Horizontal cloud scroll in pixels, kept in the range [0, screenw).
     */
    private var offCloud = 0f

    private var speedScale = 1f
    /**
     * Caps how much the score adds to both the fall speed and the spawn rate.
     */
    private val maxSpeed = 20

    private var playing: Boolean = false
    private var score = 0
    private var hiscore = 0
    private lateinit var settings: Preferences
    /**
     * Frames left before the next spawn attempt; it counts down in logic.
     */
    private var last = 0
    private var delaystart = 0
    private var lives = 0

    private var player = Player()
    private var bubblescale = BubbleScale()
    private var bubbles: MutableList<Bubble> = mutableListOf()

    private lateinit var renderer: ShapeRenderer
    private lateinit var batch: SpriteBatch
    private lateinit var imgBasket: Texture
    private lateinit var imgSky: Texture
    private lateinit var imgClouds: Texture
    private lateinit var imgGrass: Texture
    private lateinit var imgGrassLogo: Texture
    private var imgButterflys: MutableList<Texture> = mutableListOf()
    private lateinit var imgAbout: Texture
    private lateinit var btnPlay: Texture
    private lateinit var btnBlank: Texture
    private lateinit var sndUp: Sound
    private lateinit var sndDown: Sound
    private lateinit var sndBkg: Music
    private lateinit var fontLayout: GlyphLayout
    private lateinit var fontScore: BitmapFont
    private lateinit var fontAbout: BitmapFont

    private var posPlay = ButtonPos()
    private var posScore = ButtonPos()
    private var posHigh = ButtonPos()
    private var posLogo = ButtonPos()

    override fun create() {

        screenw = Gdx.graphics.width.toFloat()
        screenh = Gdx.graphics.height.toFloat()

        settings = Gdx.app.getPreferences("ButterflyCatch-Settings")
        hiscore = settings.getInteger("hi-score")

        renderer = ShapeRenderer()
        batch = SpriteBatch()

        imgBasket = Texture("nes/basket.png")
        imgSky = Texture("nes/sky.png")
        imgClouds = Texture("nes/clouds.png")
        imgGrass = Texture("nes/grass.png")
        imgGrassLogo = Texture("nes/grass_logo.png")
        imgAbout = Texture("nes/about.png")
        btnPlay = Texture("nes/buttons/btn_play.png")
        btnBlank = Texture("nes/buttons/btn_blank.png")

        for (i in 1..8) {
            imgButterflys.add( Texture("nes/butterflies/butterfly_" + (i) + ".png") )
        }

        fontLayout = GlyphLayout()

        var fontParam = FreeTypeFontGenerator.FreeTypeFontParameter()
        // Font size follows the screen height, e.g. 1080 / 22 gives 49 px.
        fontParam.size = (screenh / 22).toInt()
        fontParam.color = Color.WHITE
        fontParam.minFilter = Texture.TextureFilter.Nearest
        fontParam.magFilter = Texture.TextureFilter.Linear
        fontParam.shadowColor = Color(0.5f,0.5f,0.5f,0.5f)
        fontParam.shadowOffsetX = 2
        fontParam.shadowOffsetY = 2
        fontParam.borderColor = Color.BLACK
        fontParam.borderWidth = 0f
        fontParam.borderStraight = false
        fontParam.flip = false

        // Score & Button font
        var fontGen = FreeTypeFontGenerator(Gdx.files.internal("fonts/OpenSans-Bold.ttf"))
        fontGen.scaleForPixelHeight(fontParam.size)
        fontScore = fontGen.generateFont(fontParam)
        fontGen.dispose()

        // About font
        fontGen = FreeTypeFontGenerator(Gdx.files.internal("fonts/OpenSans-Bold.ttf"))
        fontGen.scaleForPixelHeight(fontParam.size)
        // The same parameter object is reused, so shadow, filters and flip carry over; only the
        // size and colours set here differ from the score font.
        fontParam.size = (screenh / 16).toInt()
        fontParam.color = Color.BLACK
        fontParam.borderColor = Color.WHITE
        fontParam.borderWidth = 0f
        fontAbout = fontGen.generateFont(fontParam)
        fontGen.dispose()

        // Scale falling speed to the screen height
        speedScale = screenh / 1000f

        // x is the basket's centre and y its bottom edge. The width keeps the texture's aspect
        // ratio.
        player.h = screenh / 5
        player.w = player.h * imgBasket.width / imgBasket.height
        player.x = screenw / 2
        player.wh = player.w / 2
        player.y = player.h / 2

        bubblescale.h = screenh / 8
        // Every butterfly is drawn at this size, which takes its aspect ratio from the first
        // texture only.
        bubblescale.w = bubblescale.h * imgButterflys[0].width / imgButterflys[0].height

        sndUp = Gdx.audio.newSound(Gdx.files.internal("snd/bounce_up.mp3"))
        sndDown = Gdx.audio.newSound(Gdx.files.internal("snd/bounce_down.mp3"))
        sndBkg = Gdx.audio.newMusic(Gdx.files.internal("snd/bkg-biggestsmile.mp3"))
        sndBkg.setLooping(true)
        sndBkg.play()

        // Centres a play box one third of the screen wide and one fifth tall.
        posPlay.w = screenw / 3
        posPlay.h = screenh / 5
        posPlay.x = (screenw / 2) - (posPlay.w / 2)
        posPlay.y = (screenh / 2) - (posPlay.h / 2)

        posScore.w = screenw / 4
        posScore.h = screenh / 14
        posScore.x = (screenw / 4) - (posScore.w / 2)
        // Places the box 10 px below the top edge; the y axis points up.
        posScore.y = screenh - 10 - posScore.h

        posHigh.w = screenw / 4
        posHigh.h = screenh / 14
        posHigh.x = screenw - (screenw / 4) - (posScore.w / 2)
        posHigh.y = screenh - 10 - posScore.h

        posLogo.w = screenw / 8
        posLogo.h = screenh / 8
        // Puts the logo hit box in the bottom-right corner, 32 px in from the right and 4 px up.
        posLogo.x = screenw - posLogo.w - 32
        posLogo.y = 4f

    }

    /**
     * The screen size is read again each frame, but the boxes laid out in create are not
     * recomputed.
     */
    override fun render() {

        screenw = Gdx.graphics.width.toFloat()
        screenh = Gdx.graphics.height.toFloat()
        clock += 1f

        handleInput()
        logic()
        draw()

    }

    /**
     * While the about screen is open it takes all input, and any tap closes it.
     */
    private fun handleInput() {

        // About input
        if ( about ) {
            if ( Gdx.input.justTouched() ) {
                about = false
            }
            return
        }

        // Gameplay input
        if ( playing ) {
            if ( Gdx.input.isTouched ) {
                val x = Gdx.input.x.toFloat()
                // libGDX gives touch x from the left edge, so it is used as is. The clamp keeps
                // the basket on screen: with screenw 800 and wh 60, x stays in [60, 740].
                player.x = Math.min(Math.max(player.wh, x), screenw - player.wh)
            } else if ( Gdx.input.isKeyPressed(Input.Keys.RIGHT) ) {
                // Arrow keys move the basket 10 px per frame; a touch takes precedence over them.
                player.x = Math.min(Math.max(player.wh, player.x + 10f), screenw - player.wh)
            } else if ( Gdx.input.isKeyPressed(Input.Keys.LEFT) ) {
                player.x = Math.min(Math.max(player.wh, player.x - 10f), screenw - player.wh)
            }

        // Menu input
        } else {
            if ( Gdx.input.justTouched() ) {
                val x = Gdx.input.x.toFloat()
                // libGDX touch y grows downward, so it is flipped to match the y-up boxes.
                val y = screenh - Gdx.input.y
                if ( isBtnClicked(posPlay , x, y) ) {
                    // Starting a run resets the lives, the score, the basket position and any
                    // butterflies left over from the menu.
                    lives = 3
                    score = 0
                    player.x = screenw / 2
                    bubbles.clear()
                    playing = true
                } else if ( isBtnClicked(posLogo, x, y) ) {
                    println("ABOUT")
                    about = true
                }
            }
        }

    }

    private fun logic() {

        // Clouds move 1 px per frame on every screen, including the about screen.
        ++offCloud
        if ( offCloud >= screenw )
            offCloud -= screenw

        // About logic
        if ( about ) {
            return;
        }

        // Spawn a new butterfly - a higher score shortens the delay between spawns
        if ( --last < 0 ) {
            if ( Math.random() < 0.10f ) {
                // During play the delay shrinks as the score rises: score 7 gives 86 frames, and
                // any score of 20 or more gives 60. On the menu butterflies still fall every 40
                // frames or so.
                last = if (playing) 100 - Math.min(score, maxSpeed) * 2 else 40
                // This index picks one of the eight textures loaded in create.
                val t = (0..7).random()
                // Keeps the spawn point two butterfly widths away from each side, e.g. screenw 800
                // and width 100 give x in [200, 600].
                val x = ((bubblescale.w * 2) + (Math.random() * (screenw - (bubblescale.w * 2) * 2))).toFloat()
                val y = screenh - bubblescale.h
                bubbles.add(
                    Bubble(
                        x, y,
                        (10f + (Math.random() * 100f)).toFloat(),
                        (score + 30f + (Math.random() * 60f)).toFloat(),
                        t
                    )
                )
            }
        }


        // Move bubbles
        for ( bubble in bubbles ) {
            // Per-frame fall is speedScale * (3 + min(score / 2, 20)) with integer division. Score
            // 5 gives 5 * speedScale, and the cap gives 23 * speedScale.
            bubble.y -= speedScale * (3f + Math.min(score / 2, maxSpeed))
            // The swayed x, bubble.x + bubble.m * sin(PI * clock / bubble.f), matches the x used
            // in draw, so catches line up with what is drawn.
            val x = bubble.x + (( bubble.m * sin(Math.PI * clock / bubble.f) ).toFloat())

            // Hit a bubble
            if ( bubble.y < player.y + player.h/2 ) {
                if ( playing && player.x - player.wh < x && player.x + player.wh > x ) {
                    // A y of 0 marks the butterfly for the cleanup that removes every entry with y
                    // below 1.
                    bubble.y = 0f
                    ++score
                    sndUp.play(1.0f)

                // Missed a bubble
                } else if ( 0f < bubble.y && bubble.y < player.y ) {
                    bubble.y = -1f
                    if (playing) {
                        sndDown.play(1.0f)
                        --lives
                        if (lives <= 0) {
                            playing = false
                            // Other butterflies keep falling into the menu that follows.
                            bubble.y = 0f
                            if (hiscore < score) {
                                hiscore = score;
                                settings.putInteger("hi-score", hiscore)
                                settings.flush()
                            }
                        }
                    }
                }

            }
        }

        // Bubble clean up
        bubbles.removeAll() { it.y < 1f }

    }

    /**
     * Draws from back to front, so the order of the batch calls sets the layering.
     */
    private fun draw() {

        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        batch.begin();


        // Draw background
        batch.draw(imgSky, 0f, 0f, screenw, screenh);
        if (0f == offCloud) {
            batch.draw(imgClouds, 0f, 0f, screenw, screenh);

        } else {
            val w = imgClouds.width
            val h = imgClouds.height
            // Converts the screen offset to texture pixels, e.g. texture width 1024, screenw 800
            // and offCloud 200 give 256.
            val off = (offCloud * w / screenw).toInt()
            // The left part of the texture fills the screen from offCloud to the right edge.
            batch.draw(imgClouds, offCloud,0f,0f,0f, screenw - offCloud, screenh, 1f,1f,0f, 0,0,w-off,h,false,false)
            // The texture's last off columns fill 0..offCloud, so the two pieces join and the
            // clouds scroll right.
            batch.draw(imgClouds, 0f,0f,0f,0f, offCloud, screenh, 1f,1f,0f, w-off,0,off,h,false,false)
        }


        // Draw About Screen and exit
        if (about) {
            // The about image is centred at its native pixel size, not scaled to the screen.
            val aw = imgAbout.width.toFloat()
            val ah = imgAbout.height.toFloat()
            batch.draw(imgAbout, screenw / 2 - aw / 2, screenh / 2 - ah / 2, aw, ah);
            // The leading prefix characters make drawText centre this line both ways.
            drawText(batch, ABOUTSTR)
            batch.end();
            return;
        }


        // Draw grass
        if ( playing ) {
            // Grass is drawn before the butterflies, so butterflies appear over it.
            batch.draw(imgGrass, 0f, 0f, screenw, screenh);
        } else {
            batch.draw(imgGrassLogo, 0f, 0f, screenw, screenh);
        }
        


        // Draw bubbles
        for ( bubble in bubbles ) {
            val bw = bubblescale.w
            val bh = bubblescale.h
            val bw2 = bw / 2
            val bh2 = bh / 2
            // Draws the butterfly centred on its swayed position.
            val bx = bubble.x + (( bubble.m * sin(Math.PI * clock / bubble.f) ).toFloat()) - bw2
            val by = bubble.y - bh2
            batch.draw(imgButterflys[bubble.t],bx,by,bw,bh)
        }



        // Draw basket
        if ( playing ) {
            batch.draw(imgBasket, player.x - player.wh, player.y, player.w, player.h)

            // Life icons are screenh / 18 wide and keep the basket's aspect ratio. They sit 64 px
            // from the left with 5 px gaps, and the range is empty at zero lives.
            var box = screenh / 18
            var boxh = player.h * box / player.w
            for (i in 0..lives - 1) {
                batch.draw(imgBasket, 64f + (i * box) + (i * 5f), 10f, box, boxh)
            }
        }

        




        // Draw Score Button
        var bTxt = "SCORE : " + score
        // Measures the text so it can be centred in the box. BitmapFont draws from the text's top,
        // so adding the height and half the spare room centres it vertically.
        fontLayout.setText(fontScore, bTxt)
        batch.draw(btnBlank,posScore.x, posScore.y, posScore.w, posScore.h)
        var tx = (posScore.x + (posScore.w/2)) - fontLayout.width / 2
        fontScore.draw(batch, bTxt, tx, posScore.y + fontLayout.height + (posScore.h - fontLayout.height) / 2)


        // Draw Hi-Score Button
        bTxt = "HIGH : " + hiscore
        fontLayout.setText(fontScore, bTxt)
        batch.draw(btnBlank,posHigh.x, posHigh.y, posHigh.w, posHigh.h)
        tx = (posHigh.x + (posHigh.w/2)) - fontLayout.width / 2
        fontScore.draw(batch, bTxt, tx, posHigh.y + fontLayout.height + (posHigh.h - fontLayout.height) / 2)



        // The play button shows only outside play, which matches handleInput testing it only in
        // the menu.
        if (!playing) {
            // Draw play button
            batch.draw(btnPlay,posPlay.x, posPlay.y, posPlay.w, posPlay.h)
        }

        batch.end();

    }

    /**
     * Releases every GPU and audio resource made in create; the fonts are generated textures and
     * need their own dispose.
     */
    override fun dispose() {
        batch.dispose()
        renderer.dispose()
        for (img in listOf(imgBasket, imgSky, imgClouds, imgGrass, imgGrassLogo, imgAbout, btnPlay, btnBlank) + imgButterflys) {
            img.dispose()
        }
        fontScore.dispose()
        fontAbout.dispose()
        sndUp.dispose()
        sndDown.dispose()
        sndBkg.dispose()
    }

    /**
     * Draws each line of str. Leading prefixes change the layout of a line: '~' centres it
     * horizontally, '^' centres it vertically, and each '|' pushes it down by two line heights. y
     * is measured downward from the top.
     */
    private fun drawText(batch: SpriteBatch, str: String) {
        var y = 0f

        for ( one: String in str.split("\n") ) {

            var str = one
            var x = 20f
            // An empty line only adds a 20 px gap.
            if (str.length <= 0) {
                y += 20f
                continue
            }

            var px = false
            var py = false
            var pc = 0
            val charToNum = mapOf('~' to 1, '^' to 2, '|' to 3)

            // Strips prefix characters until the first one that is not in the map.
            while ( str.length > 0 && (charToNum[str[0]] ?: 0) != 0 ) {
                when ( charToNum[str[0]] ?: 0 ) {
                    1 -> px = true
                    2 -> py = true
                    3 -> pc += 1
                }
                str = str.substring(1)
            }

            // Draw string here...
            fontLayout.setText(fontAbout, str);
            if ( px ) {
                x = (screenw / 2) - (fontLayout.width / 2);
            }
            if ( py ) {
                // Vertical centring replaces the y built up by earlier lines; it does not add to
                // it.
                y = (screenh / 2) - (fontLayout.height / 2);
            }
            if ( pc > 0 ) {
                y += pc * fontLayout.height * 2f;
            }
            // Converts the downward y to libGDX's y-up space, with a 10 px top margin.
            fontAbout.draw(batch, str, x, screenh - 10 - y)

            // Moves the next line down by two line heights.
            y += fontLayout.height
            y += fontLayout.height


        }

    }


}
