/*
 * Single-method contract that hands back a ReaderException as its result.
 */
package app.codec;

import error.ReaderException;

public interface ResultProvider {
    ReaderException getResult();
}
