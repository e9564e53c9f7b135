// Stand-in for Firebase Auth (not served here): an in-process account service whose anonymous
// sign-in makes a random uid that lasts for the process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseAuth private constructor() {
    /** The signed-in user, null until [signInAnonymously]. */
    @get:Synchronized
    var currentUser: FirebaseUser? = null
        private set

    /** Signs in with a new random uid, or keeps the user already signed in. */
    @Synchronized
    fun signInAnonymously(): Task<AuthResult> {
        val user = currentUser ?: FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28))
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
