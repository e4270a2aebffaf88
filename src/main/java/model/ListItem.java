/*
 * Holds the display data for one list entry: names, links, a CardType, rank and count, and two
 * flags. Fields start at Java defaults, so strings and the type are null, numbers are zero and
 * both flags are false.
 */
package model;

import payment.CardType;

public class ListItem {
    public String link;
    public int count;
    public String thumbnail;
    public CardType type;
    /**
     * Subtitle and brand have setters but no getters here, so they are read from the public
     * fields.
     */
    public String subtitle;
    public String tag;
    public int rank;
    public String brand;
    public String url;
    public String name;
    public boolean visible;
    public boolean enabled;

    public String getName() {
        return name;
    }

    public CardType getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    /**
     * Boxes the primitive flag, so the result is never null; it is false until setEnabled(true).
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public int getRank() {
        return rank;
    }

    public int getCount() {
        return count;
    }

    /**
     * url and link are separate fields with separate accessors; setting one leaves the other
     * unchanged.
     */
    public String getUrl() {
        return url;
    }

    public String getLink() {
        return link;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setName(String value) {
        name = value;
    }

    public void setType(CardType value) {
        type = value;
    }

    public void setTag(String value) {
        tag = value;
    }

    public void setThumbnail(String value) {
        thumbnail = value;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setSubtitle(String value) {
        subtitle = value;
    }

    public void setRank(int value) {
        rank = value;
    }

    public void setCount(int value) {
        count = value;
    }

    public void setBrand(String value) {
        brand = value;
    }

    public void setVisible(boolean value) {
        visible = value;
    }

    public void setUrl(String value) {
        url = value;
    }

    public void setLink(String value) {
        link = value;
    }
}
