/*
 * Lists the four visibility levels a Callable2 can report; its visibility property may also be
 * null.
 */
package app.reflect

enum class Visibility {
    PUBLIC, PROTECTED, INTERNAL, PRIVATE
}
