/*
 * Called by AlertDialogManager with the pressed button and the stored theme id.
 */
package app.ui.dialog;

public interface AlertDialogCallback {
    public void onButtonClick(int buttonPressed, int iconId);
}
