/*
 * Robolectric tests for property delegates and for the get, set and clearAll calls that keep typed
 * values in one shared-preferences file named after the app label. Each test builds fresh Settings
 * instances to show that values live in the file, not in the object. The raw file accessor checks
 * what was actually written.
 */
package com.github.miralix.kreference

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class KreferenceTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each access reopens the file under the name that the default label
     * gives in this test app.
     */
    private val file get() = context.getSharedPreferences("Kreference", Context.MODE_PRIVATE)

    /**
     * Property names double as keys: writing name stores a string under the key "name".
     */
    private class Settings(context: Context) {
        var name by Kreference.asString(context, "none")
        var count by Kreference.asInt(context, 1)
        var total by Kreference.asLong(context, 2L)
        var ratio by Kreference.asFloat(context, 0.5f)
        var enabled by Kreference.asBoolean(context, true)
        // No default is given here, so reading an empty key yields Date(0L).
        var since by Kreference.asDate(context)
        var until by Kreference.asDate(context, Date(42L))
    }

    @Test
    fun delegatesReadDefaultsThenStoredValues() {
        val first = Settings(context)
        assertEquals(listOf("none", 1, 2L, 0.5f, true), listOf(first.name, first.count, first.total, first.ratio, first.enabled))

        first.name = "a"
        first.count = 3
        first.total = 4L
        first.ratio = 1.5f
        first.enabled = false

        val second = Settings(context)
        assertEquals(listOf("a", 3, 4L, 1.5f, false), listOf(second.name, second.count, second.total, second.ratio, second.enabled))
        assertEquals("a", file.getString("name", null))
    }

    @Test
    fun dateIsStoredAsEpochMillis() {
        val settings = Settings(context)
        assertEquals(Date(0L), settings.since)
        assertEquals(Date(42L), settings.until)

        settings.since = Date(1234L)

        assertEquals(Date(1234L), Settings(context).since)
        // A local delegate named since reads the same key as a Long, which shows the date was
        // stored as 1234 milliseconds.
        val since by Kreference.asLong(context)
        assertEquals(1234L, since)
    }

    @Test
    fun getReadsStoredValueTypedByDefault() {
        Settings(context).count = 5

        assertEquals(5, Kreference.get<Int>(context, "count", 0))
        assertEquals("x", Kreference.get(context, "missing", "x"))
    }

    @Test
    fun setStoresEachTypeForGetAndDelegates() {
        Kreference.set(context, "name", "b")
        Kreference.set(context, "count", 7)
        Kreference.set(context, "total", 8L)
        Kreference.set(context, "ratio", 2.5f)
        Kreference.set(context, "enabled", false)
        Kreference.set(context, "since", Date(99L))

        val settings = Settings(context)
        assertEquals(listOf("b", 7, 8L, 2.5f, false, Date(99L)),
            listOf(settings.name, settings.count, settings.total, settings.ratio, settings.enabled, settings.since))
        assertEquals(99L, Kreference.get(context, "since", 0L))
    }

    @Test
    fun clearAllRestoresDefaults() {
        Kreference.set(context, "count", 7)

        Kreference.clearAll(context)

        // The delegate falls back to its own default of 1, while get returns the caller's 0, so
        // the key was removed rather than reset.
        assertEquals(1, Settings(context).count)
        assertEquals(0, Kreference.get<Int>(context, "count", 0))
    }

    @Test
    fun defaultNameIsTheAppLabelAndNamesTheFile() {
        assertEquals("Kreference", context.getDefaultKreferenceName())

        Kreference.set(context, "name", "c")

        assertEquals("c", file.getString("name", null))

        // Switching to French must not change the name, or stored values would end up in another
        // file.
        RuntimeEnvironment.setQualifiers("fr")
        assertEquals("Kreference", context.getDefaultKreferenceName())

        // Clearing labelRes and setting a plain label takes the branch that returns that label
        // first.
        context.applicationInfo.labelRes = 0
        context.applicationInfo.nonLocalizedLabel = "Plain"
        assertEquals("Plain", context.getDefaultKreferenceName())
    }

    @Test
    fun unsupportedAndMismatchedTypesFail() {
        // A null default of type Any? gives no storable type, so the call throws.
        assertThrows(IllegalStateException::class.java) { Kreference.get<Any?>(context, "k", null) }

        Kreference.set(context, "k", "text")
        // A string stored under k, read with an Int default, throws instead of converting.
        assertThrows(ClassCastException::class.java) { Kreference.get(context, "k", 0) }

        // Double is not a supported type, and nothing may be written for it.
        Kreference.set(context, "d", 1.0)
        assertFalse(file.contains("d"))
    }
}
