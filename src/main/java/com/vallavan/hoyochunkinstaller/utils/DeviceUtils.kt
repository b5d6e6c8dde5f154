/*
 * Returns the number of processors currently available to the JVM.
 */
package com.vallavan.hoyochunkinstaller.utils

public fun getCpuCoreCount(): Int {
    return Runtime.getRuntime().availableProcessors()
}
