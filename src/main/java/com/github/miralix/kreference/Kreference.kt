/*
 * Stores typed values in Android SharedPreferences, either through property delegates keyed by the
 * property's name or through get and set calls keyed by an explicit string. Both paths open the
 * preference file named by context.getDefaultKreferenceName() and pick the typed getter or putter
 * from the runtime type of the default or value. Dates are stored as Long millisecond timestamps.
 * Writes are queued on an editor and then saved with apply().
 */
package com.github.miralix.kreference

import android.content.Context
import android.content.SharedPreferences
import java.util.Date
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Each factory wraps a PreferenceDelegate, and the default's type decides which typed accessor the
 * delegate uses.
 */
object Kreference {

    fun asString(
        context: Context,
        default: String = ""
    ): ReadWriteProperty<Any?, String> {
        return PreferenceDelegate(context, default)
    }

    fun asLong(
        context: Context,
        default: Long = 0L
    ): ReadWriteProperty<Any?, Long> {
        return PreferenceDelegate(context, default)
    }

    fun asInt(
        context: Context,
        default: Int = 0
    ): ReadWriteProperty<Any?, Int> {
        return PreferenceDelegate(context, default)
    }

    fun asFloat(
        context: Context,
        default: Float = 0f
    ): ReadWriteProperty<Any?, Float> {
        return PreferenceDelegate(context, default)
    }

    fun asBoolean(
        context: Context,
        default: Boolean = false
    ): ReadWriteProperty<Any?, Boolean> {
        return PreferenceDelegate(context, default)
    }

    /**
     * The default Date(0) is the epoch, so a missing key reads back as a Date with time 0.
     */
    fun asDate(
        context: Context,
        default: Date = Date(0)
    ): ReadWriteProperty<Any?, Date> {
        return PreferenceDelegate(context, default)
    }

    /**
     * The stored type comes from defaultValue: get(ctx, "count", 5) calls getInt, and a missing
     * key returns 5.
     */
    fun <T> get(context: Context, key: String, defaultValue: T): T {
        val sharedPreferences: SharedPreferences = getPreference(context, context.getDefaultKreferenceName())

        return getPrefValue(sharedPreferences, key, defaultValue)
    }

    fun <T> set(context: Context, key: String, value: T) {
        val sharedPreferences: SharedPreferences = getPreference(context, context.getDefaultKreferenceName())
        val editor = sharedPreferences.edit()

        // setPrefValue only fills the editor, so apply() must follow to save the change.
        return setPrefValue(editor, key, value).also { editor.apply() }
    }

    /**
     * clear() removes every key in the default-named file, not just keys written through set.
     */
    fun clearAll(context: Context) {
        val sharedPreferences: SharedPreferences = getPreference(context, context.getDefaultKreferenceName())
        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.clear()
        editor.apply()
    }

    private fun getPreference(context: Context, name: String): SharedPreferences {
        return context
            .applicationContext
            .getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    /**
     * The when yields Any?, and the unchecked cast to T holds because the matching branch returns
     * the same type as defaultValue.
     */
    private fun <T> getPrefValue(preference: SharedPreferences, name: String, defaultValue: T): T {
        @Suppress("UNCHECKED_CAST")
        return when (defaultValue) {
            is String -> preference.getString(name, defaultValue)
            is Float -> preference.getFloat(name, defaultValue)
            is Int -> preference.getInt(name, defaultValue)
            is Boolean -> preference.getBoolean(name, defaultValue)
            is Long -> preference.getLong(name, defaultValue)
            is Date -> {
                val timestamp = preference.getLong(name, defaultValue.time)
                Date(timestamp)
            }
            else -> throw IllegalStateException("Not supported Preference type.")
        } as T
    }

    /**
     * Nothing is saved here; callers must apply the editor afterwards.
     */
    private fun <T> setPrefValue(editor: SharedPreferences.Editor, name: String, value: T) {
        when (value) {
            is String -> editor.putString(name, value)
            is Float -> editor.putFloat(name, value)
            is Int -> editor.putInt(name, value)
            is Boolean -> editor.putBoolean(name, value)
            is Long -> editor.putLong(name, value)
            is Date -> editor.putLong(name, value.time)
            else -> {
                // no-op
            }
        }
    }

    /**
     * The key is property.name, so two delegated properties with the same name read and write one
     * entry.
     */
    private class PreferenceDelegate<T>(context: Context, val defaultValue: T) : ReadWriteProperty<Any?, T> {

        private var value: T = defaultValue
        /**
         * LazyThreadSafetyMode.NONE skips locking, and the name is computed on first access.
         */
        val prefName: String by lazy(LazyThreadSafetyMode.NONE) { context.getDefaultKreferenceName() }
        val sharedPreferences: SharedPreferences by lazy(LazyThreadSafetyMode.NONE) {
            context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        }

        override fun getValue(thisRef: Any?, property: KProperty<*>): T {
            // Each read goes back to SharedPreferences, so changes made through set with the same
            // key are visible.
            return getPrefValue(sharedPreferences, property.name, defaultValue).also { value = it }
        }

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            val editor = sharedPreferences.edit()
            setPrefValue(editor, property.name, value).also { this.value = value }
            editor.apply()
        }
    }
}
