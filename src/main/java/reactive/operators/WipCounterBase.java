/*
 * Supplies the wip AtomicInteger, starting at zero, that QueueDrainObserver uses to serialize
 * emission.
 */
package reactive.operators;

import java.util.concurrent.atomic.AtomicInteger;

public class WipCounterBase {
   public final AtomicInteger wip = new AtomicInteger();
}
