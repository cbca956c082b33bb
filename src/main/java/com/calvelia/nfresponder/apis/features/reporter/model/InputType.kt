/*
 * Three input kinds, each with an integer value; NONE is zero.
 */
package com.calvelia.nfresponder.apis.features.reporter.model

enum class InputType(val value : Int){

    TEXT(0x00000001) , NUMBER(0x00000002), NONE(0x00000000)
}
