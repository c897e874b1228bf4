// Stand-in for the Firebase Realtime Database (com.google.firebase.database), client and server,
// which no registry here serves: one database in memory for the whole process, with only the members
// that the app calls, plus goOffline(). Events are posted to the main looper as Firebase delivers
// them; a write is visible at once to the next read.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

/** Firebase's child order: keys that are 32-bit integers first, by value, then the others as strings. */
private val keyOrder = compareBy<String>({ it.toIntOrNull() == null }, { it.toIntOrNull() }, { it })

private fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

private fun node() = TreeMap<String, Any>(keyOrder)

class FirebaseDatabase private constructor() {
    private val root = node()
    private val listeners = mutableListOf<Pair<List<String>, ValueEventListener>>()
    private val disconnectRemovals = mutableListOf<List<String>>()
    private val main = Handler(Looper.getMainLooper())

    companion object {
        private val database = FirebaseDatabase()

        @JvmStatic fun getInstance() = database
    }

    fun getReference(path: String) = DatabaseReference(this, segments(path))

    fun goOnline() { write(listOf(".info", "connected"), true) }

    /** Closes the link: the server carries out the registered onDisconnect removals. */
    fun goOffline() {
        disconnectRemovals.toList().also { disconnectRemovals.clear() }.forEach { write(it, null) }
        write(listOf(".info", "connected"), false)
    }

    internal fun snapshot(path: List<String>): DataSnapshot =
        DataSnapshot(path.lastOrNull(), copy(path.fold(root as Any?) { n, k -> (n as? Map<*, *>)?.get(k) }))

    internal fun listen(path: List<String>, listener: ValueEventListener) {
        listeners += path to listener
        post(path, listener)
    }

    internal fun unlisten(path: List<String>, listener: ValueEventListener) { listeners -= path to listener }

    internal fun onDisconnectRemove(path: List<String>) { disconnectRemovals += path }

    @Suppress("UNCHECKED_CAST")
    internal fun write(path: List<String>, value: Any?): Task<Void> {
        val v = normalize(value)
        var n = root
        for (k in path.dropLast(1)) n = n[k] as? TreeMap<String, Any> ?: node().also { n[k] = it }
        if (v == null) n.remove(path.last()) else n[path.last()] = v
        prune(root, path)
        // Every listener at, under or above the written node hears of it.
        listeners.filter { (p, _) -> p.take(path.size) == path.take(p.size) }.forEach { (p, l) -> post(p, l) }
        return Tasks.forResult(null)
    }

    private fun post(path: List<String>, listener: ValueEventListener) {
        val s = snapshot(path)
        // A listener removed before the event runs hears nothing more.
        main.post { if (path to listener in listeners) listener.onDataChange(s) }
    }

    /** Parents left empty by a removal go with it. */
    @Suppress("UNCHECKED_CAST")
    private fun prune(n: MutableMap<String, Any>, path: List<String>) {
        val k = path.firstOrNull() ?: return
        val child = n[k] as? MutableMap<String, Any> ?: return
        prune(child, path.drop(1))
        if (child.isEmpty()) n.remove(k)
    }

    private fun normalize(v: Any?): Any? = when (v) {
        is Map<*, *> -> v.entries.mapNotNull { (k, x) -> normalize(x)?.let { k.toString() to it } }
            .toMap(node()).ifEmpty { null }
        is Int, is Long, is Short, is Byte -> (v as Number).toLong()
        is Float -> v.toDouble()
        else -> v
    }

    private fun copy(v: Any?): Any? =
        if (v is Map<*, *>) v.entries.associateTo(node()) { (k, x) -> k as String to copy(x)!! } else v
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun child(path: String) = DatabaseReference(db, this.path + segments(path))

    /**
     * Firebase completes this Task only once the server has acknowledged the write; here the Task
     * is complete at once.
     */
    fun setValue(value: Any?): Task<Void> = db.write(path, value)

    fun removeValue(): Task<Void> = db.write(path, null)

    /**
     * Firebase's get() completes later, from the server or the cache; this Task is already
     * complete, so its result can be read at once.
     */
    fun get(): Task<DataSnapshot> = Tasks.forResult(db.snapshot(path))

    fun addValueEventListener(listener: ValueEventListener) = listener.also { db.listen(path, it) }

    fun removeEventListener(listener: ValueEventListener) = db.unlisten(path, listener)

    /** Everything is local, so every node stays synced. */
    fun keepSynced(keep: Boolean) {}

    fun onDisconnect() = OnDisconnect(db, path)
}

class OnDisconnect internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun removeValue(): Task<Void> {
        db.onDisconnectRemove(path)
        return Tasks.forResult(null)
    }
}

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    fun exists() = value != null

    fun child(path: String): DataSnapshot {
        val p = segments(path)
        return DataSnapshot(p.last(), p.fold(value) { n, k -> (n as? Map<*, *>)?.get(k) })
    }

    fun hasChildren() = (value as? Map<*, *>)?.isNotEmpty() == true

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    /** Kotlin's Boolean::class.java and Long::class.java are primitive classes: they are boxed here. */
    fun <T : Any> getValue(type: Class<T>): T? = type.kotlin.javaObjectType.let { if (it.isInstance(value)) it.cast(value) else null }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    /**
     * This stub never calls onCancelled, whereas Firebase calls it when the server refuses a
     * listener, for example under its security rules.
     */
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val message: String)
