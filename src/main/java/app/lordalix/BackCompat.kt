/*
 * The value returned is the registered callback typed as Any, so callers never name API 33
 * classes, and null means nothing was registered. Only the nested Api33 object touches
 * OnBackInvokedDispatcher, and it runs only after the version check.
 */
package app.lordalix

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.annotation.RequiresApi

/** Registers back callbacks through the platform dispatcher on API 33+; returns null on older versions. */
internal object BackCompat {
    fun register(activity: Activity, handler: () -> Unit): Any? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Api33.register(activity.onBackInvokedDispatcher, handler)
        } else null

    fun register(dialog: Dialog, handler: () -> Unit): Any? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Api33.register(dialog.onBackInvokedDispatcher, handler)
        } else null

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private object Api33 {
        /**
         * Each handler is wrapped in a new callback at default priority.
         */
        fun register(dispatcher: OnBackInvokedDispatcher, handler: () -> Unit): Any {
            val callback = OnBackInvokedCallback { handler() }
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
            return callback
        }
    }
}
