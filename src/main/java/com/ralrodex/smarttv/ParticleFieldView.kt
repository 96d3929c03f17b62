/*
 * Draws a field of 30 softly pulsing white dots that drift upward and wrap around as an externally
 * supplied time value advances. The particles are created once, the first time the view has a
 * nonzero size, and later resizes keep them. setProgress drives each frame by storing the time and
 * asking for a redraw.
 */
package com.ralrodex.smarttv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.sin
import kotlin.random.Random

class ParticleFieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private data class Particle(
        val baseX: Float,
        val baseY: Float,
        val radius: Float,
        val speed: Float,
        val phase: Float,
        val baseAlpha: Int
    )

    private val particles = mutableListOf<Particle>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private var progressSeconds = 0f
    private var initialized = false

    private fun initParticles() {
        if (initialized || width == 0 || height == 0) return
        // The fixed seed gives the same layout on every run. Alpha starts in 50..159 and radius in
        // 1..3.6.
        val rng = Random(7)
        repeat(30) {
            particles += Particle(
                baseX = rng.nextFloat() * width,
                baseY = rng.nextFloat() * height,
                radius = 1f + rng.nextFloat() * 2.6f,
                speed = 14f + rng.nextFloat() * 26f,
                phase = rng.nextFloat() * 6.28f,
                baseAlpha = (50 + rng.nextFloat() * 110).toInt()
            )
        }
        initialized = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        initParticles()
    }

    fun setProgress(seconds: Float) {
        progressSeconds = seconds
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        initParticles()

        val h = height.toFloat()
        if (h <= 0f) return

        for (p in particles) {
            // Each dot moves up by speed px per second and wraps over a band of h+40. For example,
            // h=1000, baseY=100, speed=20 and t=10 give 100-200=-100, which is below -20, so y
            // becomes 940.
            val y = (p.baseY - (p.speed * progressSeconds) % (h + 40f))
                .let { if (it < -20f) it + h + 40f else it }

            // Scales alpha between 35% and 100% of baseAlpha, following a sine with a period of
            // about pi seconds.
            val pulse = 0.35f + 0.65f * ((sin((progressSeconds * 2f + p.phase).toDouble()) + 1.0) / 2.0).toFloat()
            paint.alpha = (p.baseAlpha * pulse).toInt().coerceIn(0, 255)
            canvas.drawCircle(p.baseX, y, p.radius, paint)
        }
    }
}
