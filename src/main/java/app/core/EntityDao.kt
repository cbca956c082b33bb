/*
 * Declares update, delete and insert for items of type T, with list variants for update and
 * insert.
 */
package app.core

interface EntityDao<T> {
    fun update(updateItem: T): Int
    fun updateAll(updateList: List<T>)
    fun delete(deleteItem: T): Int
    fun insert(item: T): Long
    fun insertAll(listItems: List<T>)
}
