/*
 * Holds one game entry as mutable data that both kotlinx.serialization and Java object
 * serialization can handle.
 */
package cyou.joiplay.commons.models

import java.io.Serializable

import kotlinx.serialization.Serializable as KSerializable

/**
 * The kotlinx annotation is aliased because java.io.Serializable already uses the plain name, and
 * the optional fields fall back to null, empty or zero when omitted.
 */
@KSerializable
data class Game(var title: String,
                var id: String,
                var folder: String,
                var execFile: String? = null,
                var icon: String? = null,
                var version: String? = "",
                var type: String,
                var scoped: Boolean? = false,
                var date: Long? = 0,
                var playCount: Int? = 0) : Serializable
