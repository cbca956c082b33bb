/*
 * Mutable start and end indices that the text scanners advance in place.
 */
package app.text2

class MutableRange(var start: Int, var end: Int){
    override fun toString(): String {
        return "MutableRange(start=$start, end=$end)"
    }
}
