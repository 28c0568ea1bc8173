/*
 * Mutable record of four floats, zero by default; data-class equality compares all four.
 */
package com.zalnomex.butterflycatch

data class ButtonPos (
    var x: Float = 0f,
    var y: Float = 0f,
    var w: Float = 0f,
    var h: Float = 0f,
)
