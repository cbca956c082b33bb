/*
 * Declares a source of contact ids that can be refreshed.
 */
package app.data.calllog

public interface ContactSource {
    public fun getContactIds(): List<String>

    public fun refresh()
}
