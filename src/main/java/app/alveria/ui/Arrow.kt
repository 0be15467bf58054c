/*
 * Which side of a button, if any, ends in a pointed tip.
 */
package app.alveria.ui

enum class Arrow { NONE, LEFT, RIGHT }
