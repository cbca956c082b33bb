package com.calvelia.nfresponder.apis.utils.resource

/**
 * A wrapper class used to labels data based in its status.
 *
 * @constructor The constructor of a Resource of type T.
 * @param status a status label to broadcast the data state.
 * @param data an object of data to hold and to pass around
 * @param message an optional message.
 * @param messageRes an optional message resource id.
 */
class Resource<T>(val status: Status, val data: T, val message: String? = null, val messageRes: Int? = null) {

    /**
     * Only SUCCESS counts; EMPTY, LOADING and the other statuses all read as false here.
     */
    val isSuccess: Boolean
        get () = status == Status.SUCCESS

    /**
     * All four fields take part, so equal data with a different status or message is unequal; keep
     * in step with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Resource<*>) return false

        if (status != other.status) return false
        if (data != other.data) return false
        if (message != other.message) return false
        if (messageRes != other.messageRes) return false

        return true
    }

    override fun hashCode(): Int {
        var result = status.hashCode()
        // A null field contributes 0, matching equals where two nulls compare equal.
        result = 31 * result + (data?.hashCode() ?: 0)
        result = 31 * result + (message?.hashCode() ?: 0)
        result = 31 * result + (messageRes?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Resource(status=$status, data=$data, message=$message, messageRes=$messageRes)"
    }


    /**
     * This enum has all the statuses that a resource can hold allowing to indicate to any interested party the state of the data.
     */
    enum class Status {
        SUCCESS, ERROR, LOADING, INVALID, ABORT, EMPTY
    }

    /**
     * Factory methods creating a Resource with a predefined status.
     */
    public companion object Builder {
        public fun <T>abort(msg: String?, data: T): Resource<T> {
            return Resource(Status.ABORT, data, msg)
        }

        public fun <T>empty(data: T): Resource<T> {
            // Unlike success and loading, the message here is never null.
            return Resource(Status.EMPTY, data, "")
        }

        public fun <T>errorRes(msg: Int, data: T): Resource<T> {
            // Sets only messageRes; message stays null.
            return Resource(Status.ERROR, data, messageRes=msg)
        }

        public fun <T>error(msg: String?, data: T): Resource<T> {
            // The message is never null for this factory; a null msg gets the fixed fallback text.
            return Resource(Status.ERROR, data, msg ?: "Undefined exception")
        }

        public fun <T>invalid(msg: String?, data: T): Resource<T> {
            return Resource(Status.INVALID, data, msg)
        }

        public fun <T>loading(data: T): Resource<T> {
            return Resource(Status.LOADING, data)
        }

        public fun <T>success(data: T): Resource<T> {
            return Resource(Status.SUCCESS, data)
        }
    }
}
