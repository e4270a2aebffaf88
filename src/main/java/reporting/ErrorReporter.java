package reporting;

/**
 * Where a scanner's errors are reported (ScannerState.reporter).
 */
public interface ErrorReporter {
}
