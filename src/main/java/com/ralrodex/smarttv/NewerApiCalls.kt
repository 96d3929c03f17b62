/*
 * Gathers static wrappers around platform calls that only newer SDK levels have, so each
 * version-gated call sits in one function and callers run their own SDK check before invoking it.
 */
package com.ralrodex.smarttv

import android.app.Activity
import android.app.NotificationChannel

internal class NewerApiCalls {
    companion object {
        /**
         * Wraps the NotificationChannel constructor, which exists only from API 26, so callers
         * must check the SDK level first.
         */
        @JvmStatic
        inline fun notificationChannel(
            id: String,
            name: CharSequence,
            importance: Int,
        ): NotificationChannel = NotificationChannel(id, name, importance)

        @JvmStatic
        inline fun m() = Unit

        /**
         * Forwards to Activity.overrideActivityTransition, which was added in API 34, and sets the
         * open transition only.
         */
        @JvmStatic
        inline fun overrideOpenTransition(
            activity: SplashActivity,
            enterAnim: Int,
            exitAnim: Int,
            backgroundColor: Int,
        ): Unit = activity.overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, enterAnim, exitAnim, backgroundColor)
    }
}
