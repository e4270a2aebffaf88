/*
 * Holds a list of Dimensions and a separate count; the count is not derived from the list, so the
 * two can differ.
 */
package model;

import java.util.ArrayList;
import java.util.List;

public class ItemGroup {
    public List<Dimensions> items = new ArrayList<Dimensions>();
    public int count;

    public List<Dimensions> getItems() {
        return items;
    }

    public int getCount() {
        return count;
    }

    public void setItems(List<Dimensions> value) {
        items = value;
    }

    public void setCount(int value) {
        count = value;
    }
}
