/*
 * Parses a pre-chat form from a Hashtable: the question, form type, department name, title, and a
 * msglist whose entries each become a ChatMessage2. toHashtable writes the non-null fields back
 * under the same keys, and toString serializes that table with DataSerializer.
 */
package app.livechat;

import app.utils.DataSerializer;

import java.util.ArrayList;
import java.util.Hashtable;

public class PreChatForm {
    private String visitorQuestion;
    private String formType;
    private String departmentName;
    private String title;
    private ArrayList<ChatMessage2> messages;
    public PreChatForm(Hashtable data) {
        visitorQuestion = (String) data.get("visitor_question");
        formType = (String) data.get("form_type");
        departmentName = (String) data.get("dname");
        title = (String) data.get("title");
        // Each msglist entry must be a Hashtable. A missing msglist leaves messages null, while an
        // empty one gives an empty list, so callers of getMessages must handle both cases.
        ArrayList msglist = (ArrayList) data.get("msglist");
        if(msglist != null) {
            messages = new ArrayList<>();
            for(int i=0; i<msglist.size(); i++) {
                Hashtable map = (Hashtable) msglist.get(i);
                ChatMessage2 chatMessage = new ChatMessage2(map);
                messages.add(chatMessage);
            }
        }
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getFormType() {
        return formType;
    }

    public ArrayList<ChatMessage2> getMessages() {
        return messages;
    }

    public String getTitle() {
        return title;
    }
    /**
     * Keys are written only for non-null fields; visitorQuestion has no getter and is visible only
     * through this table.
     */
    public Hashtable toHashtable() {
        Hashtable data = new Hashtable();
        if(visitorQuestion != null) {
            data.put("visitor_question",visitorQuestion);
        }
        if(formType != null) {
            data.put("form_type",formType);
        }
        if(departmentName != null) {
            data.put("dname",departmentName);
        }
        if(title != null) {
            data.put("title",title);
        }
        if(messages != null) {
            data.put("msglist", messages);
        }
        return  data;
    }
    public String toString() {
        return DataSerializer.serialize(toHashtable());
    }


}
