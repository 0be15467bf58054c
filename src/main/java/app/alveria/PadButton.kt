/*
 * Fifteen pad buttons: four compass-named face buttons, back, guide, start, sticks, shoulders,
 * d-pad.
 */
package app.alveria

enum class PadButton {
    SOUTH,
    EAST,
    WEST,
    NORTH,
    BACK,
    GUIDE,
    START,
    LEFT_STICK,
    RIGHT_STICK,
    LEFT_SHOULDER,
    RIGHT_SHOULDER,
    DPAD_UP,
    DPAD_DOWN,
    DPAD_LEFT,
    DPAD_RIGHT,
}
