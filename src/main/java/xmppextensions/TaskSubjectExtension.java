package xmppextensions;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelberen.sdk.models.entities.TaskEntity;

import org.jivesoftware.smack.packet.Message;

/**
 * Reads a task sent as the JSON subject of a message.
 */
public final class TaskSubjectExtension {
    private TaskSubjectExtension() {
    }

    /**
     * The task in the subject, or null when there is no subject or it is not a task's JSON.
     */
    public static TaskEntity getTask(Message.Subject subject) {
        if (subject == null || subject.getSubject() == null) {
            return null;
        }
        try {
            return new Gson().fromJson(subject.getSubject(), TaskEntity.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
