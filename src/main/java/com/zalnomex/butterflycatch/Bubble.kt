/*
 * Mutable record of four floats and one Int, all zero by default.
 */
package com.zalnomex.butterflycatch

data class Bubble (
    var x: Float = 0f,
    var y: Float = 0f,
    var f: Float = 0f,
    var m: Float = 0f,
    var t: Int = 0
)
