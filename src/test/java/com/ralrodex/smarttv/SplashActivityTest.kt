/*
 * Checks that the splash screen opens the main screen and finishes itself once its timing elapses,
 * and that the NewerApiCalls transition wrapper passes its arguments to the open transition.
 */
package com.ralrodex.smarttv

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    // 스플래시 애니메이션이 끝나면 메인 화면을 열고 스플래시는 닫힌다
    @Test
    fun splashOpensMainScreenAndFinishes() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 1600 ms of simulated time is enough for the splash screen's delayed hand-off to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
    }

    // 전환 래퍼: 들어오는/나가는 애니메이션과 배경색이 여는 전환에 그대로 들어간다
    @Test
    fun transitionWrapperGivesItsAnimationsAndColourToTheOpenTransition() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        NewerApiCalls.overrideOpenTransition(splash, android.R.anim.fade_in, android.R.anim.fade_out, Color.BLACK)

        // Robolectric records overridden transitions by type, so the open transition can be read
        // back.
        val applied = shadowOf(splash).getOverriddenActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN)!!
        assertEquals(android.R.anim.fade_in, applied.enterAnim)
        assertEquals(android.R.anim.fade_out, applied.exitAnim)
        assertEquals(Color.BLACK, applied.backgroundColor)
    }
}
