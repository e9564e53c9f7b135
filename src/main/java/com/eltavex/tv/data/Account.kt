/*
 * Links a TV to a phone user through Firebase. The TV signs in anonymously and writes a random
 * code document under pairing that holds its uid. It then watches that document until an ownerUid
 * field appears, and uses that uid to read the playlist address from users. deletePairing removes
 * the code document.
 */
package com.eltavex.tv.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.security.SecureRandom
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class Account {
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseFirestore.getInstance()
    private val random = SecureRandom()
    // ללא 0/O/1/I.
    private val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** מחזיר uid של משתמש — נכנס ב-anonymous אם עוד לא מחובר. */
    suspend fun ensureSignedIn(): String {
        // An existing session is reused, so repeated calls keep the same uid.
        auth.currentUser?.uid?.let { return it }
        return auth.signInAnonymously().await().user!!.uid
    }

    /**
     * יוצר רשומת צימוד חדשה. ה-id הוא הקוד עצמו; מנסה עד 5 קודים שונים.
     */
    suspend fun createPairing(): String {
        val uid = ensureSignedIn()
        repeat(5) {
            // Six picks from a 32-letter alphabet give 32^6, about 1.07 billion possible codes.
            val code = (1..6).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
            try {
                db.collection("pairing").document(code)
                    .set(mapOf("tvUid" to uid,
                               "createdAt" to FieldValue.serverTimestamp()))
                    .await()
                return code
            } catch (e: Exception) {
                // Failures on attempts 0 to 3 are dropped and a fresh code is tried; the fifth
                // failure is rethrown.
                if (it == 4) throw e
            }
        }
        error("unreachable")
    }

    /** מאזין לצימוד ופולט את ה-uid ברגע שהטלפון נצמד. */
    fun watchPairing(code: String): Flow<String> = callbackFlow {
        // Listener errors are ignored, and every snapshot that carries ownerUid emits it, so the
        // flow can emit more than once.
        val reg = db.collection("pairing").document(code).addSnapshotListener { snap, _ ->
            snap?.getString("ownerUid")?.let { trySend(it) }
        }
        awaitClose { reg.remove() }
    }

    suspend fun deletePairing(code: String) {
        runCatching { db.collection("pairing").document(code).delete().await() }
    }

    /** כתובת הפלייליסט של המשתמש. */
    suspend fun playlistUrl(ownerUid: String): String? {
        ensureSignedIn()
        val doc = db.collection("users").document(ownerUid).get().await()
        return doc.getString("playlistUrl")
    }

    companion object {
        const val PAIR_SITE = "tvpair.example/tv"
        fun pairUrl(code: String): String = "https://$PAIR_SITE/?c=$code"
    }
}
