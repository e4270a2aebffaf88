/*
 * Shows one alert dialog at a time through a lazily created shared instance. Its fields hold the
 * current dialog's type, theme id, context, callback, builder and dialog. showDialog, or show3,
 * stores these values, then buildAndShow configures a builder and creates and shows the dialog on
 * the UI thread of the context, which must be an Activity. Button clicks reach the callback
 * according to the type, then dismiss the dialog. The dismiss listener clears the stored state
 * only if the dismissed dialog is still the current one.
 */
package app.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import org.junit.Assert;

public final class AlertDialogManager {

    public static AlertDialogManager instance;
    public AlertDialog dialog;//used for create dialog
    public AlertDialog.Builder builder;//used for setting values to the dialog
    /**
     * Handed back to the callback as its second argument; show3 stores its iconId here.
     */
    public int themeResId = 0;
    /**
     * Must be an Activity, because showing and dismissing cast it to post onto the UI thread; it
     * is cleared when the current dialog is dismissed.
     */
    public Context context;

    public AlertDialogCallback callback = null;

    public AlertDialogType type;


    public AlertDialogManager() {
        // JUnit's assertTrue throws AssertionError if a shared instance already exists, so only
        // getSharedInstance should construct this class.
        Assert.assertTrue("Duplication of singleton instance", instance == null);
    }


    public final static AlertDialogManager getInstance() {
        return getSharedInstance();
    }
    public final static void show3(Context context,
                                   AlertDialogCallback callback,
                                   AlertDialogType type, int iconId, String title,
                                   String message, String positiveBtnName, String negativeBtnName) {


        // Passes iconId in the themeResId slot and -1 as the icon, so no theme wrapper is applied
        // and iconId only comes back to the callback; for example, show3(..., 7, ...) stores 7 and
        // builds a plain dialog.
        showDialog(context, callback, type, iconId, title, message, positiveBtnName, negativeBtnName, -1);
    }
    public final static void dismiss2() {
        dismissOnUiThread();
    }
    /**
     * False until the UI-thread runnable in buildAndShow has created the dialog, and false again
     * after dismissal nulls it.
     */
    public final static boolean isShowing() {
        boolean isShowing = false;
        if (null != getSharedInstance().dialog) {
            isShowing = getSharedInstance().dialog.isShowing();
        }

        return isShowing;


    }
    /**
     * Does nothing unless a dialog exists and is showing; the runnable re-reads the dialog when it
     * runs, and any exception from dismiss, including a dialog already nulled by then, simply
     * clears the reference.
     */
    public static void dismissOnUiThread() {
        if (null != getSharedInstance().dialog && getSharedInstance().dialog.isShowing()) {
            ((Activity) getSharedInstance().context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        getDialog(getInstance()).dismiss();
                    } catch (Exception e) {
                        setDialog(getInstance(), null);
                    }
                }
            });
        }
    }
    /**
     * These static accessors take the instance explicitly; the anonymous listeners call them with
     * AlertDialogManager.this.
     */
    public static void setDialog(AlertDialogManager alertDialogManager, AlertDialog dialog) {
        alertDialogManager.dialog = dialog;
    }
    public static AlertDialog getDialog(AlertDialogManager alertDialogManager) {
        return alertDialogManager.dialog;
    }
    public static AlertDialogCallback getCallback(AlertDialogManager alertDialogManager) {
        return alertDialogManager.callback;
    }
    public static AlertDialog.Builder getBuilder(AlertDialogManager alertDialogManager) {
        return alertDialogManager.builder;
    }
    public static AlertDialogType getType(AlertDialogManager alertDialogManager) {
        return alertDialogManager.type;
    }
    public static int getThemeResId(AlertDialogManager alertDialogManager) {
        return alertDialogManager.themeResId;
    }

    public final static void showDialog(Context context,
                                         AlertDialogCallback callback,
                                         AlertDialogType type, int themeResId,
                                         String title, String messageToDisplay, String positiveButtonName,
                                         String negativeButtonName, int iconId) {

        AlertDialogManager sharedInstance = AlertDialogManager.getSharedInstance();
        sharedInstance.type = type;
        sharedInstance.themeResId = themeResId;
        sharedInstance.context = context;

        // No-action dialogs drop any callback, so their single button only dismisses.
        if (type == AlertDialogType.AlertDialogTypeNoAction) {
            sharedInstance.callback = null;
        } else {
            sharedInstance.callback = callback;
        }

        // Switching on a null type throws NullPointerException, so a type is required.
        switch (type) {
            case AlertDialogTypeSingleAction:
            case AlertDialogTypeNoAction:
                // Single-button types pass no negative label, so buildAndShow adds only a positive
                // button.
                sharedInstance.buildAndShow(context, title, messageToDisplay, positiveButtonName, null, iconId);
                break;

            case AlertDialogTypeTwoButtonsSingleAction:
            case AlertDialogTypeTwoButtonsTwoActions:
                sharedInstance.buildAndShow(context, title, messageToDisplay, positiveButtonName, negativeButtonName, iconId);
                break;
        }
    }

    public static AlertDialogManager getSharedInstance() {
        if (null == instance) {
            instance = new AlertDialogManager();
        }
        return instance;
    }




    /**
     * The type and callback are read when the click happens, not when the listener is created;
     * which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public final DialogInterface.OnClickListener createClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (getType(AlertDialogManager.this)) {
                    case AlertDialogTypeSingleAction:
                        if (null != getCallback(AlertDialogManager.this)) {
                            getCallback(AlertDialogManager.this).onButtonClick(which, getThemeResId(AlertDialogManager.this));
                        }
                        break;

                    case AlertDialogTypeTwoButtonsSingleAction:
                        //handle only the negative button
                        if (null != getCallback(AlertDialogManager.this) && which == DialogInterface.BUTTON_NEGATIVE) {
                            getCallback(AlertDialogManager.this).onButtonClick(which, getThemeResId(AlertDialogManager.this));
                        }
                        break;

                    case AlertDialogTypeTwoButtonsTwoActions:
                        if (null != getCallback(AlertDialogManager.this)) {
                            getCallback(AlertDialogManager.this).onButtonClick(which, getThemeResId(AlertDialogManager.this));
                        }
                        break;

                }
                // Dismissing after the callback lets the callback still see the manager's state;
                // the dismiss listener clears it afterwards.
                dialog.dismiss();
            }
        };
    }

    public final void buildAndShow(Context context, String title, String messageToDisplay, String positiveButtonName, String negativeButtonName, int iconId) {
        // -1 means use the context as is; any other value is applied as a theme resource through
        // ContextThemeWrapper.
        if (iconId != -1) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(context, iconId));
        } else {
            builder = new AlertDialog.Builder(context);
        }

        builder.setTitle(title);
        builder.setMessage(messageToDisplay);
        // The standard alert icon is always used, whatever iconId holds.
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        // Not cancelable, so back presses and outside touches do not close it; only a button or
        // dismissOnUiThread does.
        builder.setCancelable(false);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dismissed) {
                // Identity check: if an older dialog is dismissed after a newer one was stored,
                // the newer dialog's state is kept.
                if (dismissed == getDialog(AlertDialogManager.this)) {
                    AlertDialogManager.this.context = null;
                    callback = null;
                    builder = null;
                    setDialog(AlertDialogManager.this, null);
                }
            }
        });

        //the "which" argument contains the position of the selected item on the list or a flag to determine which button was pressed:
        switch (AlertDialogManager.getSharedInstance().type) {
            case AlertDialogTypeNoAction:
            case AlertDialogTypeSingleAction:
                builder.setPositiveButton(positiveButtonName, createClickListener());
                break;

            // Both two-button types get both buttons; which clicks reach the callback is decided
            // in createClickListener.
            case AlertDialogTypeTwoButtonsSingleAction:
            case AlertDialogTypeTwoButtonsTwoActions:
                builder.setPositiveButton(positiveButtonName, createClickListener());
                builder.setNegativeButton(negativeButtonName, createClickListener());
                break;

        }

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The dialog field is assigned only when this runnable runs, so until then
                // isShowing and dismissOnUiThread see no dialog.
                setDialog(AlertDialogManager.this, getBuilder(AlertDialogManager.this).create());
                getDialog(AlertDialogManager.this).show();
            }
        });
    }
}
