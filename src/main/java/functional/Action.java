/*
 * Callback that takes no arguments and returns nothing, invoked through run.
 */
package functional;

public interface Action {
    void run();
}
