/*
 * Holds a shared empty-string value for callers to reference.
 */
package app.helpers;

public class StringConstants {
    public static String EMPTY = "";
}
