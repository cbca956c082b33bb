/*
 * Contact with a list of member users and an auto-call flag.
 */
package com.pelberen.sdk.models.contacts

open class Group : Contact() {
    val usersList: ArrayList<User> = ArrayList()
    var autoCall = false

}
