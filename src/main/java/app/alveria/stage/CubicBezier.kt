package app.alveria.stage

// The cubic-bezier(x1,y1,x2,y2) CSS timing function: control points P1=(x1,y1) P2=(x2,y2),
// anchored at (0,0) and (1,1). The easing is Newton-solving the curve's x for t, then sampling y.
class CubicBezier(private val x1: Float, private val y1: Float, private val x2: Float, private val y2: Float) {

	/**
	 * Inputs at or outside 0 and 1 return the end points exactly, without solving.
	 */
	operator fun invoke(x: Float): Float {
		if (x <= 0F) return 0F
		if (x >= 1F) return 1F
		// The first guess for t is x itself.
		var t = x
		repeat(8) {
			val slope = slope(t, x1, x2)
			// Newton step on x(t) = x. A zero slope skips the step to avoid dividing by zero, and
			// the clamp keeps t on the curve.
			if (slope != 0F) t = (t - (curve(t, x1, x2) - x) / slope).coerceIn(0F, 1F)
		}
		return curve(t, y1, y2)
	}

	// Bernstein form with the implicit end points (0 and 1).
	private fun curve(t: Float, p1: Float, p2: Float): Float {
		val u = 1F - t
		return 3F * u * u * t * p1 + 3F * u * t * t * p2 + t * t * t
	}

	private fun slope(t: Float, p1: Float, p2: Float): Float {
		val u = 1F - t
		// The derivative of curve() with respect to t.
		return 3F * u * u * p1 + 6F * u * t * (p2 - p1) + 3F * t * t * (1F - p2)
	}

	companion object {
		// The CSS ease-out and ease-in-out curves.
		val EASE_OUT = CubicBezier(0F, 0F, 0.58F, 1F)
		val EASE_IN_OUT = CubicBezier(0.42F, 0F, 0.58F, 1F)
	}
}
