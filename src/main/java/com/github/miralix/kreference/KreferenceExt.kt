/*
 * Builds a preferences file name from the app label. A plain-text label is used when present;
 * otherwise the label resource is resolved under the root locale.
 */
@file:JvmName("Kreference_ExtKt")

package com.github.miralix.kreference

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Relabelling the app changes the file name, so earlier values stop being read. The label is read
 * in the default locale, so changing the device language keeps the same file.
 */
fun Context.getDefaultKreferenceName(): String {
    // A label set as plain text wins, and no resource lookup happens.
    this.applicationContext.applicationInfo.nonLocalizedLabel?.let { return it.toString() }
    val root = Configuration().apply { setLocale(Locale.ROOT) }
    return this.applicationContext.createConfigurationContext(root).getString(this.applicationContext.applicationInfo.labelRes)
}
