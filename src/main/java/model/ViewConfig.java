/*
 * Holds display settings for a view: five int values and five text fields. The constructor sets
 * subtitle, tag, note and hint to "-", while title stays null and every int starts at zero.
 */
package model;

public class ViewConfig {
    public String subtitle;
    public int priority;
    public String tag;
    public int count;
    public String hint;
    public int weight;
    public String title;
    public int rank;
    public String note;
    public int position;

    /**
     * Only four of the five text fields get the "-" placeholder; title is left null, so getTitle
     * returns null until setTitle runs.
     */
    public ViewConfig() {
        subtitle = "-";
        tag = "-";
        note = "-";
        hint = "-";
    }

    public int getPosition() {
        return position;
    }

    public int getRank() {
        return rank;
    }

    public int getCount() {
        return count;
    }

    public int getWeight() {
        return weight;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Null unless set, unlike the other text getters, which return "-" by default.
     */
    public String getTitle() {
        return title;
    }

    public String getHint() {
        return hint;
    }

    public String getTag() {
        return tag;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getNote() {
        return note;
    }

    public void setPosition(int value) {
        position = value;
    }

    public void setRank(int value) {
        rank = value;
    }

    public void setCount(int value) {
        count = value;
    }

    public void setWeight(int value) {
        weight = value;
    }

    public void setPriority(int value) {
        priority = value;
    }

    public void setTitle(String value) {
        title = value;
    }

    /**
     * Setters accept null and replace the "-" default with it.
     */
    public void setHint(String value) {
        hint = value;
    }

    public void setTag(String value) {
        tag = value;
    }

    public void setSubtitle(String value) {
        subtitle = value;
    }

    public void setNote(String value) {
        note = value;
    }
}
