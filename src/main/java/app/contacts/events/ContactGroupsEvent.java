package app.contacts.events;

import com.pelberen.sdk.models.contacts.Camera;
import com.pelberen.sdk.models.contacts.Group;
import com.pelberen.sdk.models.contacts.User;
import java.util.List;

/**
 * The full lists of contacts, posted sticky whenever they are saved.
 */
public class ContactGroupsEvent {
    /** The users. */
    public final List<User> firstGroup;
    /** The groups. */
    public final List<Group> secondGroup;
    /** The cameras. */
    public final List<Camera> thirdGroup;

    public ContactGroupsEvent(List<User> firstGroup, List<Group> secondGroup, List<Camera> thirdGroup) {
        this.firstGroup = firstGroup;
        this.secondGroup = secondGroup;
        this.thirdGroup = thirdGroup;
    }

    public List<User> getFirstGroup() {
        return firstGroup;
    }

    public List<Group> getSecondGroup() {
        return secondGroup;
    }

    public List<Camera> getThirdGroup() {
        return thirdGroup;
    }

    @Override
    public String toString() {
        return "ContactGroupsEvent{" + "firstGroup=" + firstGroup + ", " + "secondGroup=" + secondGroup + ", " + "thirdGroup=" + thirdGroup + "}";
    }
}
