/*
 * Stand-in for Firebase Cloud Messaging's client (firebase-messaging): the real one gets its token
 * from Google's servers through Google Play services. This one issues a token for this app and the
 * default FirebaseApp's sender, unique to the process, as a real play-services Task.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(app: FirebaseApp) {
    var isAutoInitEnabled = true

    val token: Task<String> = Tasks.forResult(
        "${app.context.packageName}:${app.options.gcmSenderId}:${UUID.randomUUID()}",
    )

    companion object {
        private val instances = mutableMapOf<FirebaseApp, FirebaseMessaging>()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = synchronized(instances) {
            FirebaseApp.getInstance().let { instances.getOrPut(it) { FirebaseMessaging(it) } }
        }
    }
}
