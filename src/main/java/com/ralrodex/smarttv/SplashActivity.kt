/*
 * Shows a splash screen: one timed entrance animation for the logo, its shine, the app name and an
 * accent line, played over a particle field that updates every frame and two pulse rings that keep
 * looping. onCreate sets the starting poses, starts the particle loop and rings, then plays a
 * single AnimatorSet. When that set ends, startIrisTransition runs 420 ms later, and the end of
 * its circular reveal calls goToMain, which opens MainActivity. Two flags are shared:
 * particleLoopRunning lets the frame loop and ring restarts keep going, and navigated keeps the
 * reveal and the launch from happening more than once.
 */
package com.ralrodex.smarttv

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.PathInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlin.math.hypot

class SplashActivity : AppCompatActivity() {

    /**
     * Cubic Bezier curves: snapOut climbs almost at once and spends most of its time settling,
     * while fastOutSlowIn eases in and out.
     */
    private val snapOut = PathInterpolator(0.16f, 1f, 0.3f, 1f)
    private val fastOutSlowIn = PathInterpolator(0.4f, 0f, 0.2f, 1f)

    private lateinit var particleField: ParticleFieldView
    private lateinit var pulseRing1: View
    private lateinit var pulseRing2: View
    private lateinit var logoContainer: View
    private lateinit var revealOverlay: View
    /**
     * Read by the frame runnable and by the ring end listener. Set to false in goToMain and
     * onDestroy, which ends both loops.
     */
    private var particleLoopRunning = true
    /**
     * Set once in goToMain and checked by both startIrisTransition and goToMain.
     */
    private var navigated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_SmartTV_Splash)
        setContentView(R.layout.activity_splash)

        val glowView = findViewById<View>(R.id.glowView)
        val logoImage = findViewById<ImageView>(R.id.logoImage)
        val shineView = findViewById<View>(R.id.shineView)
        val appNameText = findViewById<TextView>(R.id.appNameText)
        val accentLine = findViewById<View>(R.id.accentLine)
        val flashSweep = findViewById<View>(R.id.flashSweep)
        particleField = findViewById(R.id.particleField)
        pulseRing1 = findViewById(R.id.pulseRing1)
        pulseRing2 = findViewById(R.id.pulseRing2)
        logoContainer = findViewById(R.id.logoContainer)
        revealOverlay = findViewById(R.id.revealOverlay)

        // snap-in initial values
        logoImage.scaleX = 1.35f
        // These match the first value of each delayed animator below, so views already sit at
        // their start pose during their start delays and don't jump when they begin.
        logoImage.scaleY = 1.35f
        shineView.translationX = -220f
        shineView.alpha = 0f
        appNameText.translationX = -26f
        flashSweep.translationX = -1400f

        startParticleLoop()
        startPulseRing(pulseRing1, 0)
        // 800 ms is half of the 1600 ms ring cycle, so the two rings expand in alternation.
        startPulseRing(pulseRing2, 800)

        // staggered timeline, all played together with start delays
        val anims = mutableListOf<Animator>()
        // 0) quick horizontal flash sweep across logo
        anims += ObjectAnimator.ofFloat(flashSweep, View.ALPHA, 0f, 1f, 0f).apply { duration = 260 }
        // The ALPHA keyframes 0, 1, 0 peak at the midpoint, around 130 ms, when the sweep crosses
        // the centre.
        anims += ObjectAnimator.ofFloat(flashSweep, View.TRANSLATION_X, -1400f, 1400f).apply { duration = 260; interpolator = fastOutSlowIn }
        // 1) glow
        anims += ObjectAnimator.ofFloat(glowView, View.ALPHA, 0f, 1f).apply { duration = 200 }
        anims += ObjectAnimator.ofFloat(glowView, View.SCALE_X, 0.75f, 1f).apply { duration = 280; interpolator = fastOutSlowIn }
        anims += ObjectAnimator.ofFloat(glowView, View.SCALE_Y, 0.75f, 1f).apply { duration = 280; interpolator = fastOutSlowIn }
        // 2) logo snap-in
        anims += ObjectAnimator.ofFloat(logoImage, View.ALPHA, 0f, 1f).apply { startDelay = 60; duration = 140 }
        anims += ObjectAnimator.ofFloat(logoImage, View.SCALE_X, 1.35f, 1f).apply { startDelay = 60; duration = 260; interpolator = snapOut }
        anims += ObjectAnimator.ofFloat(logoImage, View.SCALE_Y, 1.35f, 1f).apply { startDelay = 60; duration = 260; interpolator = snapOut }
        // 3) shine sweep
        anims += ObjectAnimator.ofFloat(shineView, View.ALPHA, 0f, 1f, 0f).apply { startDelay = 220; duration = 320 }
        anims += ObjectAnimator.ofFloat(shineView, View.TRANSLATION_X, -220f, 220f).apply { startDelay = 220; duration = 320; interpolator = fastOutSlowIn }
        // 4) app name fade + drift
        anims += ObjectAnimator.ofFloat(appNameText, View.ALPHA, 0f, 1f).apply { startDelay = 280; duration = 180 }
        anims += ObjectAnimator.ofFloat(appNameText, View.TRANSLATION_X, -26f, 0f).apply { startDelay = 280; duration = 220; interpolator = snapOut }
        // 5) accent underline grow
        anims += ObjectAnimator.ofFloat(accentLine, View.ALPHA, 0f, 1f).apply { startDelay = 370; duration = 140 }
        anims += ObjectAnimator.ofFloat(accentLine, View.SCALE_X, 0f, 1f).apply { startDelay = 370; duration = 260; interpolator = snapOut }

        // The set ends when its longest child ends: the accent scale finishes at 370 + 260 = 630
        // ms, so the iris starts at about 630 + 420 = 1050 ms.
        AnimatorSet().apply {
            playTogether(anims)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    accentLine.postDelayed({ startIrisTransition() }, 420)
                }
            })
            start()
        }
    }

    private fun startParticleLoop() {
        val startNs = System.nanoTime()
        val tick = object : Runnable {
            override fun run() {
                if (!particleLoopRunning) return
                // Seconds since the loop began, as a float. For example, 1_500_000_000 ns elapsed
                // gives 1.5f.
                val t = (System.nanoTime() - startNs) / 1_000_000_000f
                particleField.setProgress(t)
                // Reposts itself for the next frame, so the loop runs until the flag is cleared.
                particleField.postOnAnimation(this)
            }
        }
        particleField.postOnAnimation(tick)
    }

    private fun startPulseRing(ring: View, delayMs: Long) {
        val group = AnimatorSet()
        val sx = ObjectAnimator.ofFloat(ring, View.SCALE_X, 0.55f, 1.9f).apply { duration = 1600; interpolator = fastOutSlowIn }
        val sy = ObjectAnimator.ofFloat(ring, View.SCALE_Y, 0.55f, 1.9f).apply { duration = 1600; interpolator = fastOutSlowIn }
        val a = ObjectAnimator.ofFloat(ring, View.ALPHA, 0.75f, 0f).apply { duration = 1600; interpolator = fastOutSlowIn }
        group.playTogether(sx, sy, a)
        group.startDelay = delayMs
        group.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Only restarts while the loop flag is set. Scale is reset to the first keyframe
                // before the next cycle, with no delay, since the ring's offset was already
                // applied on the first run.
                if (particleLoopRunning) {
                    ring.scaleX = 0.55f
                    ring.scaleY = 0.55f
                    startPulseRing(ring, 0)
                }
            }
        })
        group.start()
    }

    fun startIrisTransition() {
        if (navigated) return
        // Centre of logoContainer, taken as the midpoint of its edges. For example, left 400 and
        // right 600 give 500.
        val cx = (logoContainer.left + logoContainer.right) / 2
        val cy = (logoContainer.top + logoContainer.bottom) / 2
        // From any point inside the overlay, the farthest corner is no further away than its
        // diagonal, so this radius covers it fully. For example, 1920×1080 gives about 2203.
        val maxRadius = hypot(revealOverlay.width.toDouble(), revealOverlay.height.toDouble()).toFloat()

        // The overlay must be visible for the reveal to show.
        revealOverlay.visibility = View.VISIBLE
        val reveal = ViewAnimationUtils.createCircularReveal(revealOverlay, cx, cy, 0f, maxRadius)
        reveal.duration = 460
        reveal.interpolator = fastOutSlowIn
        reveal.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                goToMain()
            }
        })
        reveal.start()
    }

    private fun goToMain() {
        // Guards against a second call from a repeated reveal end.
        if (navigated) return
        navigated = true
        // Stops the particle ticks and stops the pulse rings from restarting.
        particleLoopRunning = false
        // A zero enter/exit animation, given with the launch itself, keeps a system transition from
        // playing after the circular reveal has already covered the screen.
        startActivity(Intent(this, MainActivity::class.java), ActivityOptions.makeCustomAnimation(this, 0, 0).toBundle())
        // Removes the splash from the back stack, so Back doesn't return to it.
        finish()
    }

    override fun onDestroy() {
        // Also ends both loops when the activity is destroyed before it navigates.
        particleLoopRunning = false
        super.onDestroy()
    }
}
