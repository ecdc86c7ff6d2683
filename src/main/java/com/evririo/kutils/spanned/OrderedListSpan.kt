/*
 * Running item counter for one ordered list, which only this module can increment.
 */
package com.evririo.kutils.spanned

class OrderedListSpan {
    var count = 0
        internal set
}
