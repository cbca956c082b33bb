/*
 * Converts between stored values and the SDK's contact models. Location strings pass through
 * LocationUtils, and contact types go to and from integers through ContactType.fromValue and
 * get().
 */
package app.contacts

import app.helpers.LocationUtils
import com.pelberen.sdk.models.contacts.ContactType
import com.pelberen.sdk.models.location.ExtendLocation

class ContactMapper {

    fun parseLocation(stringLocation: String?) : ExtendLocation? {
        return LocationUtils.parseLocation(stringLocation);
    }

    fun formatLocation(location: ExtendLocation?) : String? {
        return LocationUtils.formatLocation(location);
    }

    fun toContactType(intType: Int) : ContactType {
        return ContactType.fromValue(intType)
    }

    fun toValue(type: ContactType) : Int {
        return type.get()
    }
}
