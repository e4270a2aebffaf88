/*
 * Binds two rows through a small adapter and checks which user actions reach it: a click on a
 * plain row and a toggle change on a switch row. It also checks that setting the switch during
 * binding reports nothing. Callbacks are recorded as strings in order, so the final assertion also
 * checks that there are no extra events.
 */
package ui.viewholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.SwitchCompat;
import org.robolectric.RuntimeEnvironment;

import com.baiduri.tap2pay.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adapter.BaseRecyclerAdapter;
import app.list.RowViewHolder;
import my.com.elnefen.mpos.common.Enums.RecyclerViewSelectionRowButton;
import my.com.elnefen.mpos.model.vo.SingleRowModelVO;

/**
 * A toggle row reports the user's toggles and clicks to its adapter, but not the toggle that bind
 * itself sets.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleRowViewHolderTest {

    /**
     * JUnit makes a new instance for each test, so this list starts empty each time.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Row 0 has an arrow and row 1 has a switch; the last argument of row 1 is true, and the test
     * expects its switch to be checked after binding.
     */
    private final BaseRecyclerAdapter<SingleRowModelVO> adapter = new BaseRecyclerAdapter<SingleRowModelVO>(Arrays.asList(
            new SingleRowModelVO(false, RecyclerViewSelectionRowButton.RightArrowButton, null, "first", 0, false),
            new SingleRowModelVO(false, RecyclerViewSelectionRowButton.ToggleButton, null, "second", 0, true))) {
        @Override
        public RowViewHolder<SingleRowModelVO> createRowViewHolder(ViewGroup parent, int viewType) {
            return new SingleRowViewHolder(this, parent, true);
        }

        @Override
        public void onRowClicked(SingleRowModelVO rowObject) {
            // Events are recorded with the row index, so "click 0" comes from the first row and
            // "toggle 1 false" from the second.
            events.add("click " + rowObject.getRowIndex());
        }

        @Override
        public void onRowSelectionChanged(SingleRowModelVO rowObject, boolean selected) {
            events.add("toggle " + rowObject.getRowIndex() + " " + selected);
        }
    };

    private RowViewHolder<SingleRowModelVO> bindRow(int position) {
        // Each bind gets its own parent layout, so every holder is created and bound in isolation.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        RowViewHolder<SingleRowModelVO> holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void togglesFromBindStayQuietAndUserTogglesAndClicksReachTheAdapter() {
        RowViewHolder<SingleRowModelVO> arrowRow = bindRow(0);
        arrowRow.itemView.performClick();

        RowViewHolder<SingleRowModelVO> toggleRow = bindRow(1);
        SwitchCompat toggle = toggleRow.itemView.findViewById(R.id.switch_toggle);
        // Binding set the switch to checked; the expected event list below shows this produced no
        // callback.
        assertTrue(toggle.isChecked());
        // This is the only change expected to reach the adapter, as "toggle 1 false".
        toggle.setChecked(false);

        assertEquals(Arrays.asList("click 0", "toggle 1 false"), events);
    }
}
