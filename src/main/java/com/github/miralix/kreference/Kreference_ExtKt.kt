@file:JvmName("Kreference_ExtKt")

package com.github.miralix.kreference

import android.content.Context

/**
 * Relabelling the app changes the file name, so earlier values stop being read.
 */
fun Context.getDefaultKreferenceName(): String {
    return this.applicationContext.getString(this.applicationContext.applicationInfo.labelRes)
}
