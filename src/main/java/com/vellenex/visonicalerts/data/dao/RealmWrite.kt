package com.vellenex.visonicalerts.data.dao

import io.realm.Realm

/** Runs the block in one transaction on the default Realm. */
internal fun writeRealm(block: (Realm) -> Unit) =
    Realm.getDefaultInstance().use { realm -> realm.executeTransaction { block(it) } }
