/*
 * Adds nothing to WipCounterBase; QueueDrainObserver inherits the wip counter through it.
 */
package reactive.operators;

public class QueueDrainBase extends WipCounterBase {
}
