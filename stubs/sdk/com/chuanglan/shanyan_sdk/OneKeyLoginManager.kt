// Stand-in for the one-click login SDK (carrier number sign-in): its auth page is agreed to at once
// and hands back a carrier token, which the app's backend exchanges for the user.
package com.chuanglan.shanyan_sdk

import android.content.Context
import android.os.Handler
import android.os.Looper

object OneKeyLoginManager {
    fun openLoginAuth(context: Context, onToken: (String) -> Unit) {
        Handler(context.mainLooper).post { onToken("carrier-" + System.nanoTime()) }
    }
}
