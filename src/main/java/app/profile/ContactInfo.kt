/*
 * Holds a contact's name, email and phone, loaded from and written to JSON with matching keys; the
 * fields are read-only outside the class.
 */
package app.profile

import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import app.util.StringUtils
import org.json.JSONObject

class ContactInfo: JsonSerializable {

    var firstName =  ""
        private set
    var lastName = ""
        private set
    var email = ""
        private set
    private var phoneNumber1 = ""
    val phoneNumber: String
        get() = phoneNumber1

    override fun fromJson(jsonParser: JsonParser2): ContactInfo {
        // Each read passes the current value as the second argument, and a null result becomes an
        // empty string.
        firstName = jsonParser.getRawString("FirstName", firstName)?:""
        lastName = jsonParser.getRawString("LastName", lastName)?:""
        email = jsonParser.getRawString("Email", email)?:""
        phoneNumber1 = jsonParser.getRawString("PhoneNumber1", phoneNumber1)?:""
        return this
    }

    /**
     * Complete only when all four fields pass the noneEmpty checks, which are made as two pairs.
     */
    fun isComplete() : Boolean {
        return StringUtils.noneEmpty(firstName, lastName) &&
                StringUtils.noneEmpty(email, phoneNumber1)
    }

    override fun toJson(): JSONObject {
        // Writes the same four keys that fromJson reads, PhoneNumber1 included.
        return JsonBuilder()
            .putString(key = "FirstName", value = firstName)
            .putString(key = "LastName", value = lastName)
            .putString(key = "Email", value = email)
            .putString(key = "PhoneNumber1", value = phoneNumber1)
            .json
    }

}
