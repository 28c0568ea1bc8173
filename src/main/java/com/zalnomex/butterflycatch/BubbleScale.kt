/*
 * Mutable record of two floats, both zero unless given at construction.
 */
package com.zalnomex.butterflycatch

data class BubbleScale (
    var w: Float = 0f,
    var h: Float = 0f,
)
