/*
 * Ignores the item it receives and always returns null.
 */
package com.soldelor.ui

internal val PresetItemsNullKey: (item: Any?) -> Any? =
            { null }
