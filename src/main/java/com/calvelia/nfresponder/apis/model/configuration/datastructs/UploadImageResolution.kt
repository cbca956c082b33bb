/*
 * Pairs each image resolution code with a maximum upload size; fromCode maps null or unknown
 * codes, such as 7, to MEDIUM_RES.
 */
package com.calvelia.nfresponder.apis.model.configuration.datastructs

enum class UploadImageResolution (val code : Int, val maxSize: Int) {
    HIGH_RES(1,1024*1000),
    MEDIUM_RES(2,300*1024),
    LOW_RES(3,100*1024);
    companion object{
        fun fromCode(code: Int?): UploadImageResolution {
            return values().firstOrNull { it.code == code} ?: MEDIUM_RES
        }
    }
}
