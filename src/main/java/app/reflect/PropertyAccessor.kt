package app.reflect

import kotlin.reflect.j_2

/**
 * set takes only a nullable Int, while get returns Any?, so callers must cast what they read.
 */
interface PropertyAccessor<T, V> {
	fun set(property: j_2, value: Int?)
	fun get(property: j_2): Any?
}
