/*
 * Stand-in for Firebase's client (FirebaseApp and FirebaseOptions of firebase-common), whose
 * messaging token needs Google Play services and Google's servers, neither of which is here. Only
 * the members PartnerNetwork calls: apps are kept in this process, the first one is the default.
 */
package com.google.firebase

import android.content.Context

class FirebaseOptions private constructor(
    val applicationId: String,
    val apiKey: String,
    val projectId: String,
    val gcmSenderId: String,
) {
    class Builder {
        private var applicationId = ""
        private var apiKey = ""
        private var projectId = ""
        private var gcmSenderId = ""

        fun setApplicationId(value: String) = apply { applicationId = value }
        fun setApiKey(value: String) = apply { apiKey = value }
        fun setProjectId(value: String) = apply { projectId = value }
        fun setGcmSenderId(value: String) = apply { gcmSenderId = value }
        fun build() = FirebaseOptions(applicationId, apiKey, projectId, gcmSenderId)
    }
}

class FirebaseApp private constructor(val context: Context, val options: FirebaseOptions) {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) { apps.toList() }

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp =
            synchronized(apps) { FirebaseApp(context.applicationContext, options).also { apps += it } }

        internal fun getInstance(): FirebaseApp = synchronized(apps) { apps.firstOrNull() }
            ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process")
    }
}
