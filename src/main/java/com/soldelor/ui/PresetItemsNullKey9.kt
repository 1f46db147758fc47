/*
 * Returns null for every item, exactly like PresetItemsNullKey5; the argument is never read.
 */
package com.soldelor.ui

internal val PresetItemsNullKey9: (item: Any?) -> Any? =
            { null }
