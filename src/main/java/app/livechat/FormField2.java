/*
 * Models one pre-chat form field read from a Hashtable (field name, format, suggestion list,
 * skippable flag and an optional input card) and writes it back with toHashtable. The nested
 * InputCard does the same for the card's visibility, length limit, options, placeholder and type.
 * Both toString methods serialize their toHashtable result through DataSerializer.
 */
package app.livechat;

import app.utils.DataSerializer;

import java.util.ArrayList;
import java.util.Hashtable;

public class FormField2 {
    private String fieldName;
    private InputCard inputCard;
    private ArrayList suggestions;
    private String format;
    private boolean skippable;

    public FormField2(Hashtable data) {
        if(data.containsKey("input_card")) {
            inputCard = new InputCard((Hashtable) data.get("input_card"));
        }
        // The list is kept as given, without a copy, so changes made through getSuggestions show
        // up in the caller's table and in the toHashtable output.
        suggestions = (ArrayList) data.get("suggestions");
        format = (String) data.get("format");
        fieldName = (String) data.get("field_name");
        if(data.containsKey("skippable")) {
            // The cast unboxes, so the value must be a Boolean; a missing key leaves false.
            skippable = (boolean) data.get("skippable");
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    public InputCard getInputCard() {
        return inputCard;
    }

    public ArrayList getSuggestions() {
        return suggestions;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public Hashtable toHashtable() {
        Hashtable data = new Hashtable();
        if(format != null) {
            data.put("format",format);
        }
        // Written even when it was absent on input, so a round trip adds skippable=false;
        // maxlength in InputCard does the same with 0.
        data.put("skippable", skippable);
        if(fieldName != null) {
            data.put("field_name", fieldName);
        }
        if(inputCard != null) {
            data.put("input_card", inputCard.toHashtable());
        }
        if (suggestions != null) {
            data.put("suggestions", suggestions);
        }
        return  data;
    }
    public String toString() {
        return DataSerializer.serialize(toHashtable());
    }
    /**
     * As an inner class, each card holds a reference to its FormField2; the outer constructor
     * creates it and supplies that instance.
     */
    public class InputCard {
        private String visibility;
        private int  maxLength;
        private ArrayList options;
        private String placeholder;
        private String type;
        public InputCard(Hashtable data) {
            visibility = (String) data.get("visibility");
            if(data.containsKey("maxlength")) {
                // The value must be an Integer, because the unboxing cast throws otherwise; a
                // missing key leaves 0.
                maxLength = (int) data.get("maxlength");
            }
            options = (ArrayList) data.get("options");
            placeholder = (String) data.get("placeholder");
            type = (String) data.get("type");
        }

        public int getMaxLength() {
            return maxLength;
        }

        public String getType() {
            return type;
        }

        public Hashtable toHashtable() {
            Hashtable data = new Hashtable();
            if(visibility != null) {
                data.put("visibility", visibility);
            }
            data.put("maxlength", maxLength);
            if(options != null) {
                data.put("options", options);
            }
            if(placeholder != null) {
                data.put("placeholder", placeholder);
            }
            if(type != null) {
                data.put("type", type);
            }
            return  data;
        }
        public String toString() {
            return DataSerializer.serialize(toHashtable());
        }
    }
}
