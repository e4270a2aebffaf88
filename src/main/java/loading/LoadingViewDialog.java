/*
 * Shows a full-width, non-cancelable loading overlay held as one static dialog. getInstance builds
 * it lazily, and the constructor asserts that no other instance exists. The static loading flag is
 * kept apart from whether the dialog shows: callers set it, and back presses act only while it is
 * true. dismissLoading, an exception during it, or onStop resets the instance to null, so the next
 * getInstance builds a new dialog.
 */
package loading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Assert;

import display.DisplayUtils;
import connectivity.ConnectivityChecker;
import logging.Logger;

public final class LoadingViewDialog extends Dialog {
    /**
     * The live dialog. It is null before the first getInstance and after a reset, which lets the
     * constructor's assertion pass again.
     */
    public static LoadingViewDialog instance;
    public Context context;
    public int windowAnimations;
    public LoadingLayout contentView;
    /**
     * Static flag that callers toggle. It is independent of whether the dialog is visible.
     */
    public static boolean loading = false;

    public LoadingViewDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Throws an AssertionError if a dialog already exists, so creation must go through
        // getInstance or come after a reset to null.
        Assert.assertTrue("Duplication of singleton instance", instance == null);
        this.context = context;
        // Back presses do not cancel the dialog. The onBackPressed override decides what back
        // does.
        setCancelable(false);
        requestWindowFeature(1);
        WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
        // A width of -1 is the layout-params value for filling the parent, so the window spans the
        // screen.
        attributes.width = -1;
        this.getWindow().setAttributes(attributes);
        this.contentView = new LoadingLayout(this.context);
        this.setContentView(this.contentView);
    }

    /**
     * Returns the live dialog if there is one. Only when none exists is a new one built, so a
     * different context passed later is ignored.
     */
    public static final LoadingViewDialog getInstance(Context context) {
        if (LoadingViewDialog.instance == null) {
            LoadingViewDialog.instance = new LoadingViewDialog(context);
        }

        return LoadingViewDialog.instance;
    }

    public static boolean isLoading() {
        return loading;
    }

    public static void setLoading(final boolean value) {
        loading = value;
    }

    public static void dismissLoading() {
        // Clears the flag before anything else, so it is false even if the steps below throw.
        setLoading(false);

        try {
            if (instance != null) {
                Context ownerContext = instance.context;
                if (ownerContext != null) {
                    // Returns the existing dialog, since instance is non-null here.
                    LoadingViewDialog dialog = getInstance(ownerContext);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // The instance is dropped only when its context was non-null. An exception
                    // also drops it, and is logged only when it carries a message and the logger
                    // is enabled.
                    instance = null;
                }
            }
        } catch (Exception e) {
            instance = null;
            if (e.getMessage() != null) {
                if (Logger.getInstance() != null && Logger.getInstance().isEnabled()) {
                    Logger.getInstance().log("LoadingViewDialog CATCH Exception ! " + e.getMessage());
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // While loading, the press is passed to the owning context, cast to Activity, and then the
        // dialog is closed. Otherwise back does nothing.
        if (isLoading()) {
            Activity activity = (Activity) instance.context;
            if (activity != null) {
                activity.onBackPressed();
            }


            dismissLoading();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Applies the animation resource held in windowAnimations each time the dialog starts.
        this.getWindow().setWindowAnimations(this.windowAnimations);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the static instance whenever the dialog stops, so a later getInstance does not
        // return a stopped dialog.
        instance = null;
    }

    /**
     * Overlay view with a message text and a progress spinner, built once from the constructor.
     */
    public class LoadingLayout extends RelativeLayout {
        public Context context;
        public TextView messageView;
        public ProgressBar progressBar;

        public LoadingLayout(Context context) {
            super(context);
            this.context = context;
            this.buildLayout();
        }

        public final void buildLayout() {
            this.setLayoutParams(new LayoutParams(-1, -1));
            this.setGravity(17);
            this.setBackgroundColor(Color.parseColor("#98000000"));
            LayoutParams textParams = new LayoutParams(-2, -2);
            textParams.addRule(14);
            textParams.addRule(15);
            TextView textView = new TextView(this.context);
            // The id 10001 lets the spinner's layout rule below refer to this text view.
            textView.setId(10001);
            textView.setLayoutParams(textParams);
            textView.setText("Loading ...");
            textView.setTextColor(Color.WHITE);
            textView.setTypeface(null, 1);
            textView.setTextSize(15.0F);
            this.messageView = textView;
            this.addView(this.messageView);
            LayoutParams progressParams = new LayoutParams(-2, -2);
            // Anchors the spinner to the text view by its id 10001.
            progressParams.addRule(2, 10001);
            progressParams.addRule(14);
            // Sets a 25dp bottom margin on the spinner, converted to pixels for this context.
            progressParams.setMargins(0, 0, 0, (int) DisplayUtils.dpToPx(this.context, 25.0F));
            ProgressBar bar;
            // Smaller spinner on screens narrower than 360dp
            if (ConnectivityChecker.getScreenDimension(this.context, 1300) < 360.0F) {
                bar = new ProgressBar(this.context, null, android.R.attr.progressBarStyle);
            } else {
                bar = new ProgressBar(this.context, null, android.R.attr.progressBarStyleLarge);
            }

            bar.setLayoutParams(progressParams);
            this.progressBar = bar;
            this.addView(this.progressBar);
        }
    }
}
