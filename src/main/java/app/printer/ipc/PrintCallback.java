package app.printer.ipc;

import android.os.IInterface;

/**
 * Callback through which the printer service reports the outcome of a print call. IPrinter sends
 * its binder along with each call, or a null binder when none is given.
 */
public interface PrintCallback extends IInterface {
}
