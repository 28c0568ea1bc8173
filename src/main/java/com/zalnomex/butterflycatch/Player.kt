/*
 * Mutable record of five floats, all zero by default, compared by value.
 */
package com.zalnomex.butterflycatch

data class Player (
    var x: Float = 0f,
    var y: Float = 0f,
    var w: Float = 0f,
    var wh: Float = 0f,
    var h: Float = 0f
)
