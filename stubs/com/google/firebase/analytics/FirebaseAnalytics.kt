// Stand-in for Firebase Analytics, which no registry here serves. Analytics is a remote service
// that is not rebuilt: this only lets TimeAnalyze get its instance; nothing is recorded or sent.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = FirebaseAnalytics()
    }
}
