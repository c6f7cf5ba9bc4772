package app.compat

import android.graphics.Bitmap
import android.view.View
import androidx.core.view.m0_2
import card.CardDelegate
import card.CardShadow
import card.RoundedCard
import card.RoundedDrawable
import coil.memory.h_2
import coil.memory.j_2
import coil.memory.o_2
import com.google.android.gms.internal.measurement.j0_2
import com.google.android.gms.internal.measurement.l8
import com.google.android.gms.internal.measurement.y7_2
import com.google.android.gms.measurement.internal.s2_2
import com.google.android.gms.measurement.internal.u2_2
import com.google.android.play.core.assetpacks.x0_2
import common.Callback
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.l_2

open class ProtocolUtils : m0_2, o_2, s2_2, Callback, l_2 {
    fun applyElevation(target: CardDelegate, elevation: Float) {
        val holder = target as RoundedCard.Delegate
        val state = holder.drawable as RoundedDrawable

        val compatPadding: Boolean = holder.outer.useCompatPadding
        val preventCornerOverlap: Boolean = holder.outer.preventCornerOverlap

        // Bounds are rebuilt and the drawable redrawn only when elevation or one of the two flags
        // actually changed.
        if (elevation != state.elevation || state.useCompatPadding != compatPadding || state.preventCornerOverlap != preventCornerOverlap) {
            state.elevation = elevation
            state.useCompatPadding = compatPadding
            state.preventCornerOverlap = preventCornerOverlap
            state.updateBounds(null)
            state.invalidateSelf()
        }
        // Padding is reapplied every time, even when nothing above changed.
        applyPadding(holder)
    }

    fun applyPadding(target: CardDelegate) {
        val holder = target as RoundedCard.Delegate
        // Without compat padding, the card gets no shadow inset at all.
        if (!holder.outer.useCompatPadding) {
            holder.setShadowPadding(0, 0, 0, 0)
            return
        }
        val drawable = holder.drawable as RoundedDrawable
        
        val elevation: Float = drawable.elevation
        val radius: Float = drawable.radius
        val outer: RoundedCard = holder.outer
        
        val hPadding: Float = when {
            // Adds the part of the radius not covered by CORNER_RATIO. For example, radius 8 and
            // elevation 4 give 4 + (1 - CORNER_RATIO) * 8.
            outer.preventCornerOverlap -> ((1.0 - CardShadow.CORNER_RATIO) * radius + elevation).toFloat()
            else -> elevation
        }
        
        val vPadding: Float = CardShadow.calculateVerticalPadding(elevation, radius, outer.preventCornerOverlap)

        // Values are rounded up so the inset covers the whole fractional shadow, for example 4.2
        // becomes 5.
        holder.setShadowPadding(
            Math.ceil(hPadding.toDouble()).toInt(),
            Math.ceil(vPadding.toDouble()).toInt(),
            Math.ceil(hPadding.toDouble()).toInt(),
            Math.ceil(vPadding.toDouble()).toInt()
        )
    }

    override fun a(i: Int) { }

    override fun c(key: h_2): j_2.a_2? = null

    override fun d(hostname: String): List<InetAddress> {
        return try {
            val addresses = InetAddress.getAllByName(hostname)
            addresses.toList()
        } catch (e: NullPointerException) {
            throw UnknownHostException("Broken system behaviour for dns lookup of $hostname").apply {
                initCause(e)
            }
        }
    }

    override fun e(view: View) { }
    override fun f(key: h_2, bitmap: Bitmap, flag: Boolean) { }
    override fun g() { }

    override fun zza(): Any? {
        val list = u2_2.a
        return l8.v.zza().zza()
    }

    companion object {
        /**
         * Accepts both cases, so 'b' and 'B' both give 11. Any other character throws.
         */
        @JvmStatic
        fun hexDigitValue(c: Char): Int = when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            in 'A'..'F' -> c - 'A' + 10
            else -> throw IllegalArgumentException("Unexpected hex digit: $c")
        }

        @JvmField
        val FIRST_INSTANCE = ProtocolUtils()

        @JvmField
        val SECOND_INSTANCE = ProtocolUtils()

        @JvmField
        val RESERVED_USER_PROPERTY_NAMES = arrayOf(
            "firebase_last_notification", "first_open_time", "first_visit_time",
            "last_deep_link_referrer", "user_id", "last_advertising_id_reset",
            "first_open_after_install", "lifetime_user_engagement", "session_user_engagement",
            "non_personalized_ads", "ga_session_number", "ga_session_id",
            "last_gclid", "session_number", "session_id"
        )

        /**
         * Entry i appears to abbreviate RESERVED_USER_PROPERTY_NAMES[i] (user_id and _id are both
         * at index 4). Keep both arrays the same length and order. _sno and _sid each appear twice
         * because two long names line up with each.
         */
        @JvmField
        val RESERVED_PARAM_NAMES = arrayOf(
            "_ln", "_fot", "_fvt", "_ldl", "_id", "_lair", "_fi", "_lte", "_se", "_npa",
            "_sno", "_sid", "_lgclid", "_sno", "_sid"
        )

        /**
         * The comparison is case-sensitive, so "get" counts as unsafe.
         */
        @JvmStatic
        fun isUnsafeMethod(method: String): Boolean = method != "GET" && method != "HEAD"

        /**
         * Maps 0, 1, 2, 3 to 0, -1, 1, -2. The low bit carries the sign.
         */
        @JvmStatic
        fun decodeZigZag32(n: Int): Int = (n ushr 1) xor -(n and 1)

        @JvmField
        val EVENT_POOL = j0_2(4)

        @JvmField
        val TASK_POOL = x0_2(1)

        @JvmField
        val RESUME_TOKEN = kotlinx.coroutines.internal.s_2("RESUME_TOKEN")

        @JvmField
        val NO_DECISION = kotlinx.coroutines.internal.s_2("NO_DECISION")

        @JvmField
        val RETRY_ATOMIC = kotlinx.coroutines.internal.s_2("RETRY_ATOMIC")

        init {
            // Created but not kept
            kotlinx.coroutines.internal.s_2("LOCK_FAIL")
        }

        @JvmField
        val UNLOCK_FAIL = kotlinx.coroutines.internal.s_2("UNLOCK_FAIL")

        @JvmField
        val LOCKED = kotlinx.coroutines.internal.s_2("LOCKED")

        @JvmField
        val UNLOCKED = kotlinx.coroutines.internal.s_2("UNLOCKED")

        @JvmField
        val LOCKED_REF = kotlinx.coroutines.sync.a_2(LOCKED)

        @JvmField
        val UNLOCKED_REF = kotlinx.coroutines.sync.a_2(UNLOCKED)

        /**
         * Checks bytes[start, endExclusive). An empty range returns true.
         */
        @JvmStatic
        fun isValidUtf8(start: Int, bytes: ByteArray, endExclusive: Int): Boolean {
            var i: Int = start

            // Fast path: skip the leading run of ASCII bytes (high bit clear)
            while (i < endExclusive) {
                if (bytes[i].toInt() >= 0) {
                    ++i
                } else {
                    break
                }
            }

            while (i < endExclusive) {
                // Validate one sequence per iteration, starting at its lead byte
                val byte1 = bytes[i++].toInt()
                // An ASCII byte after the fast path is a complete one-byte sequence on its own.
                if (byte1 >= 0) continue

                // Lead bytes up to 0xDF fall here. Stray continuation bytes 0x80..0xBF fall here
                // too and fail the 0xC2 check below.
                if (byte1 < -0x20) { // 1101 1111
                    // Need at least one more byte
                    if (i >= endExclusive) return byte1 == 0

                    // Reject overlong 2-byte sequences (byte1 < 0xC2)
                    if (byte1 < -0x3E) return false // 0xC2 == -0x3E

                    // Must have valid continuation
                    val byte2 = bytes[i++].toInt()
                    // As signed bytes, continuation bytes 0x80..0xBF are -128..-65, so any larger
                    // value fails.
                    if (byte2 > -0x41) return false
                } else if (byte1 < -0x10) { // 1110 1111
                    // Need two more bytes possibly
                    if (i >= endExclusive - 1) {
                        // The truncated tail is passed to y7_2.a, and only a result of 0 is
                        // accepted.
                        return y7_2.a(i, bytes, endExclusive) == 0
                    }

                    val byte2 = bytes[i++].toInt()
                    // First continuation
                    if (byte2 > -0x41) return false

                    val byte3 = bytes[i++].toInt()
                    // Second continuation
                    if (byte3 > -0x41) return false

                    // Reject overlongs (0xE0 range) and surrogates (0xED range -> [0xA0..0xBF])
                    if (byte1 == -0x20 && byte2 < -0x60) return false
                    if (byte1 == -0x13 && byte2 >= -0x60) return false // 0xED == -0x13
                } else { // 1111 xxxx
                    // Need three more bytes possibly
                    if (i >= endExclusive - 2) {
                        return y7_2.a(i, bytes, endExclusive) == 0
                    }

                    val byte2 = bytes[i++].toInt()
                    if (byte2 > -0x41) return false

                    val byte3 = bytes[i++].toInt()
                    if (byte3 > -0x41) return false

                    val byte4 = bytes[i++].toInt()
                    // Reject overlong 4-byte forms and code points above U+10FFFF
                    if (((byte1 shl 28) + (byte2 + 0x70)) shr 30 != 0) return false
                    if (byte3 > -0x41 || byte4 > -0x41) return false
                }
            }
            return true
        }

        /**
         * The 64-bit form of the same mapping: 3L becomes -2L.
         */
        @JvmStatic
        fun decodeZigZag64(n: Long): Long = (n ushr 1) xor -(n and 1L)

        /**
         * The index equals the nibble value. This table is the lowercase inverse of hexDigitValue.
         */
        @JvmField
        val HEX_DIGITS = charArrayOf(
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        )
    }
}
