/*
 * Dialog kinds that set the button count and which clicks reach the callback; getAllTypes returns
 * a new array of all four in declaration order.
 */
package app.ui.dialog;

public enum AlertDialogType {

    AlertDialogTypeNoAction,
    AlertDialogTypeSingleAction,
    AlertDialogTypeTwoButtonsSingleAction,
    AlertDialogTypeTwoButtonsTwoActions;

    public static AlertDialogType[] getAllTypes() {
        return new AlertDialogType[] {
                AlertDialogTypeNoAction,
                AlertDialogTypeSingleAction,
                AlertDialogTypeTwoButtonsSingleAction,
                AlertDialogTypeTwoButtonsTwoActions
        };
    }
}
