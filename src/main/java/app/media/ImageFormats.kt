/*
 * Lists file extensions, in upper case; only JPG is listed.
 */
package app.media

val extensions = arrayOf("JPG")
