/*
 * A RecyclerView that trades places with an optional empty view. Whenever its adapter reports a
 * change, insertion or removal, it shows the empty view and hides itself if the item count is
 * zero, and does the reverse otherwise.
 */
package my.com.elnefen.SSMobileUIComponent.widget.recyclerView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SSRecyclerView extends RecyclerView {

    public View emptyView;

    /**
     * Range-changed and moved notifications are not overridden, so they leave visibility as it
     * was.
     */
    public final AdapterDataObserver dataObserver = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };


    public SSRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateEmptyView() {
        // Does nothing until both an empty view and an adapter are set.
        if (emptyView != null && getAdapter() != null) {
            boolean  showEmptyView = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(showEmptyView ? VISIBLE : View.GONE);
            setVisibility(showEmptyView ? View.GONE : VISIBLE);
        }
    }
    @Override
    public void setAdapter(Adapter adapter) {
        // The observer moves from the old adapter to the new one, so only the current adapter
        // drives visibility.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(dataObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }

        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }
}
