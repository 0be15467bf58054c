/*
 * Six pad axes: each stick's X and Y, plus two triggers.
 */
package app.alveria

enum class PadAxis {
    LEFT_X,
    LEFT_Y,
    RIGHT_X,
    RIGHT_Y,
    LEFT_TRIGGER,
    RIGHT_TRIGGER,
}
