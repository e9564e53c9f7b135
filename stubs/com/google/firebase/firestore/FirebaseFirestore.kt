// Stand-in for Firebase Firestore (not served here): one in-memory document store per process,
// whose writes reach snapshot listeners at once, on the writing thread.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Date

/** A field value resolved when written; [serverTimestamp] stores the write time as a [Date]. */
class FieldValue private constructor() {
    companion object {
        private val timestamp = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = timestamp
    }
}

/** One document as read: its fields, or none when it does not exist. */
class DocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any?>?) {
    fun getString(field: String): String? = fields?.get(field) as? String
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, Map<String, Any?>>()
    private val listeners = HashMap<String, MutableList<(DocumentSnapshot?, Exception?) -> Unit>>()

    fun collection(name: String): CollectionReference = CollectionReference(this, name)

    internal fun snapshot(path: String, id: String) = synchronized(this) { DocumentSnapshot(id, documents[path]) }

    /** Stores [fields] (or deletes when null) and tells the document's listeners, under the lock. */
    internal fun write(path: String, id: String, fields: Map<String, Any?>?) = synchronized(this) {
        if (fields == null) documents.remove(path) else documents[path] = fields
        val snap = DocumentSnapshot(id, fields)
        listeners[path]?.toList()?.forEach { it(snap, null) }
    }

    internal fun listen(
        path: String,
        id: String,
        listener: (DocumentSnapshot?, Exception?) -> Unit,
    ): ListenerRegistration = synchronized(this) {
        listeners.getOrPut(path) { mutableListOf() }.add(listener)
        documents[path]?.let { listener(DocumentSnapshot(id, it), null) }
        ListenerRegistration { synchronized(this) { listeners[path]?.remove(listener) } }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance
    }
}

class CollectionReference internal constructor(private val store: FirebaseFirestore, val id: String) {
    fun document(id: String): DocumentReference = DocumentReference(store, "${this.id}/$id", id)
}

class DocumentReference internal constructor(
    private val store: FirebaseFirestore,
    val path: String,
    val id: String,
) {
    /** Replaces the document with [data]. */
    fun set(data: Map<String, Any?>): Task<Void> {
        val now = Date()
        store.write(path, id, data.mapValues { (_, v) -> if (v is FieldValue) now else v })
        return Tasks.forResult(null)
    }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(store.snapshot(path, id))

    fun delete(): Task<Void> {
        store.write(path, id, null)
        return Tasks.forResult(null)
    }

    /** [listener] hears every later write, and at once the current document if there is one. */
    fun addSnapshotListener(listener: (DocumentSnapshot?, Exception?) -> Unit): ListenerRegistration =
        store.listen(path, id, listener)
}
