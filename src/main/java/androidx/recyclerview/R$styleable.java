/*
 * Holds generated tables of attribute ids, one int array per styleable group, with int index
 * constants into the RecyclerView table. When attributes are read against such an array, the
 * results come back in the array's order, so each RecyclerView_ constant gives the position of its
 * attribute's value.
 */
package androidx.recyclerview;

public final class R$styleable {
    public static final int[] ColorStateListItem;
    public static final int[] FontFamily;
    public static final int[] FontFamilyFont;
    public static final int[] GradientColor;
    public static final int[] GradientColorItem;
    public static final int[] RecyclerView;
    /**
     * These positions must match the order of the RecyclerView array below. The three android_
     * entries take indices 0 to 2, and the rest follow from 3 to 11.
     */
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;

    static {
        // One local array reference is reused. Each new array is stored in its field before the
        // next one is built.
        int[] values = new int[]{16843173, 16843551, 16844359, 2130968628, 2130969163};
        ColorStateListItem = values;
        values = new int[]{2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063};
        FontFamily = values;
        values = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969055, 2130969064, 2130969065, 2130969066, 2130969763};
        FontFamilyFont = values;
        values = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        GradientColor = values;
        values = new int[]{16843173, 16844052};
        GradientColorItem = values;
        // Worked example: RecyclerView_spanCount is 10, so its id is the eleventh entry,
        // 2130969541. RecyclerView_layoutManager is 8, which gives 2130969172.
        values = new int[]{16842948, 16842987, 16842993, 2130969018, 2130969019, 2130969020, 2130969021, 2130969022, 2130969172, 2130969488, 2130969541, 2130969556};
        RecyclerView = values;
    }
}
