/*
 * Runtime-retained annotation carrying a menu name, readable through reflection.
 */
package debugmenu

@Retention(AnnotationRetention.RUNTIME)
annotation class DebugMenuEntry(
    val menuName: String
)
