@file:JvmName("StageKt")

package app.alveria.stage

import kotlin.math.floor

/**
 * The fractional part, always in [0,1). For example, frac(-0.25) is 0.75.
 */
fun frac(x: Double) = x - floor(x)
