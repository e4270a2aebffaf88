/*
 * Linked queue in which producers never block. offer swaps the producer reference to a new node
 * with one atomic getAndSet and then links the previous node to it. poll takes the value of the
 * node after the consumer node and makes that node the new consumer, so the consumer node is
 * always an emptied sentinel. The queue is empty when both references point to one node. poll
 * advances with a lazy write, not a compare-and-set, so it assumes one consuming thread.
 */
package queue;

import java.util.concurrent.atomic.AtomicReference;

import app.collections2.PollableQueue;

public final class NonBlockingQueue<T> implements PollableQueue<T> {

    public final AtomicReference<QueueNode<T>> producerNode;
    public final AtomicReference<QueueNode<T>> consumerNode;

    /**
     * Creates the empty data structure.
     */
    public NonBlockingQueue() {
        this.producerNode = new AtomicReference<>();
        this.consumerNode = new AtomicReference<>();

        // One shared sentinel starts both ends, so a new queue passes isEmpty.
        QueueNode<T> node = new QueueNode<>();
        setConsumerNode(node);
        swapProducerNode(node);
    }

    /**
     * Returns the consumer node.
     * @return the consumer node
     */
    public QueueNode<T> getConsumerNode() {
        return this.consumerNode.get();
    }

    /**
     * Returns the consumer node.
     * @return the consumer node
     */
    public QueueNode<T> getConsumerNodeCopy() {
        return this.consumerNode.get();
    }

    /**
     * The loop stops when poll returns null, or when a successful poll leaves the queue empty.
     * Elements offered while it runs may remain.
     */
    @Override
    public void clear() {
        while (this.poll() != null && !this.isEmpty());
    }

    /**
     * Returns the producer node.
     * @return the producer node
     */
    public QueueNode<T> getProducerNode() {
        return this.producerNode.get();
    }

    /**
     * Sets the consumer node to the new node.
     * @param node a new consumer node
     */
    public void setConsumerNode(QueueNode<T> node) {
        this.consumerNode.lazySet(node);
    }

    public QueueNode<T> swapProducerNode(QueueNode<T> node) {
        return this.producerNode.getAndSet(node);
    }

    @Override
    public boolean isEmpty() {
        return this.getConsumerNodeCopy() == this.getProducerNode();
    }

    @Override
    public boolean offer(T e) {
        // Null is reserved because poll returns null to mean the queue is empty.
        if (e == null) {
            throw new NullPointerException("Null is not a valid element");
        }

        QueueNode<T> newNode = new QueueNode<>(e);
        // Between the swap and setNext, the old producer node has no next link yet. poll detects
        // this gap when the producer differs from the consumer, and spins until the link appears.
        this.swapProducerNode(newNode).setNext(newNode);
        return true;
    }

    @Override
    public T poll() {
        QueueNode<T> currConsumerNode = this.getConsumerNode();
        QueueNode<T> nextNode = currConsumerNode.getNext();

        if (nextNode != null) {
            T value = nextNode.takeValue();
            // Trace: start with an empty queue on sentinel S. offer(a) makes node A the producer
            // and links S to A. poll returns a and makes A, now without a value, the consumer. A
            // equals the producer, so the queue is empty again.
            this.setConsumerNode(nextNode);
            return value;
        } else if (currConsumerNode != this.getProducerNode()) {
            // a producer has swapped the node but not yet linked it
            while ((nextNode = currConsumerNode.getNext()) == null);
            T value = nextNode.takeValue();
            this.setConsumerNode(nextNode);
            return value;
        } else {
            return null;
        }
    }

    /**
     * The node's own AtomicReference slot holds its next link.
     */
    public static final class QueueNode<E> extends AtomicReference<QueueNode<E>> {

        public E value;

        /**
         * The value field is cleared after reading, so a node kept as the sentinel no longer holds
         * the polled element.
         */
        public E takeValue() {
            final E val = this.getValue();
            this.setValue(null);
            return val;
        }

        public E getValue() {
            return this.value;
        }

        public QueueNode() {}

        public QueueNode<E> getNext() {
            return this.get();
        }

        public void setNext(QueueNode<E> qNode) {
            this.lazySet(qNode);
        }

        public void setValue(E value) {
            this.value = value;
        }

        public QueueNode(E value) {
            this.setValue(value);
        }
    }

}
