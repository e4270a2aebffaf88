/*
 * Holds text details for one item plus two string-to-string maps. Both maps start as empty
 * HashMaps, while the strings start null. The map setters swap in the caller's map rather than
 * merging entries into the existing one.
 */
package model;

import java.util.HashMap;

public class ItemDetails {
    public String summary;
    public String label;
    public HashMap<String, String> attributes = new HashMap<String, String>();
    public HashMap<String, String> extras = new HashMap<String, String>();
    public String category;
    public String title;
    /**
     * Creator has a setter but no getter in this class.
     */
    public String creator;
    public String code;

    public String getLabel() {
        return label;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Returns the live map, so entries put through it change this object; extras has no getter.
     */
    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public String getCode() {
        return code;
    }

    public void setLabel(String value) {
        label = value;
    }

    public void setSummary(String value) {
        summary = value;
    }

    public void setTitle(String value) {
        title = value;
    }

    public void setCategory(String value) {
        category = value;
    }

    public void setExtras(HashMap<String, String> value) {
        extras = value;
    }

    public void setAttributes(HashMap<String, String> value) {
        attributes = value;
    }

    public void setCreator(String value) {
        creator = value;
    }

    public void setCode(String value) {
        code = value;
    }
}
