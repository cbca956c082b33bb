/*
 * Wraps one chat message parsed from a Hashtable with the keys msg, dname and an optional meta,
 * and can write itself back to the same keys. When meta is present it becomes a FormField2, and
 * resolveLabel picks a string resource for it: a field label chosen by the input card type, or the
 * department label when the form offers only suggestions.
 */
package app.livechat;

import app.utils.DataSerializer;

import com.zoho.livechat.android.R;

import java.util.Hashtable;

public class ChatMessage2 {
    private String text;
    private String senderName;
    private FormField2 meta;
    private boolean resolved = false;
    private Integer labelResId;
    /**
     * Values are cast, so msg and dname must be strings and meta a Hashtable, or a
     * ClassCastException is thrown.
     */
    public ChatMessage2(Hashtable data) {
        text = (String) data.get("msg");
        senderName = (String) data.get("dname");
        if(data.containsKey("meta")) {
            meta = new FormField2((Hashtable) data.get("meta"));
            resolveLabel();
        }
    }

    public String getSenderName() {
        return senderName;
    }

    public String getText() {
        return text;
    }

    public FormField2 getMeta() {
        return meta;
    }

    public Integer getLabelResId() {
        return labelResId;
    }
    /**
     * Type names are compared ignoring case; an unknown type, or a meta with neither a card nor
     * suggestions, leaves labelResId null.
     */
    public void resolveLabel() {
        if(meta != null) {
            if(meta.getInputCard() != null) {
                String type = meta.getInputCard().getType();
                if(type.equalsIgnoreCase("visitor_name")) {
                    labelResId = R.string.livechat_messages_prechatform_conversation_name;
                } else if(type.equalsIgnoreCase("visitor_email")) {
                    labelResId = R.string.livechat_messages_prechatform_conversation_email;
                } else if(type.equalsIgnoreCase("visitor_phone")) {
                    labelResId = R.string.livechat_messages_prechatform_conversation_phone;
                } else if(type.equalsIgnoreCase("campaign")) {
                    labelResId = R.string.livechat_messages_prechatform_conversation_campaign;
                }

            } else {
                if(meta.getSuggestions() != null) {
                    labelResId = R.string.livechat_messages_prechatform_conversation_dept;
                }
            }
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Null fields are left out, so a table missing a key produces a table missing it too; the
     * label is derived from meta and is not stored.
     */
    public Hashtable toHashtable() {
        Hashtable data = new Hashtable();
        if(text != null) {
            data.put("msg",text);
        }
        if(senderName != null) {
            data.put("dname",senderName);
        }
        if(meta != null) {
            data.put("meta",meta.toHashtable());
        }
        return  data;
    }
    public String toString() {
        return DataSerializer.serialize(toHashtable());
    }
}
