package app.alveria.ui

/**
 * The colour families of the buttons, each with its face, light, dark and
 * glow colours.
 */
enum class Tone(
  val face: Int,
  val light: Int,
  val dark: Int,
  val glow: Int,
) {
  /**
   * Literals with the top bit set are Long in Kotlin, so toInt() keeps the ARGB bits as a negative
   * Int colour.
   */
  GREY(0xFF8E8E8E.toInt(), 0xFFE3E3E3.toInt(), 0xFF282828.toInt(), 0xFFE1B16A.toInt()),
  GREEN(0xFF5EB663.toInt(), 0xFF95DF99.toInt(), 0xFF163218.toInt(), 0xFF87D88B.toInt()),
  ORANGE(0xFFE39C40.toInt(), 0xFFF7CC8F.toInt(), 0xFF5C3D12.toInt(), 0xFFE1B16A.toInt()),
  RED(0xFFE8605A.toInt(), 0xFFF5A29E.toInt(), 0xFF4A1514.toInt(), 0xFFFE5A5A.toInt()),
}
