package com.welnoren.qr_rec;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

/**
 * A queue of T that generates new values if there are no more available ones to be consumed.
 *
 * @param <T> the type of objects contained in the queue
 */
public class GeneratingQueue<T> extends ConcurrentLinkedQueue<T> {
    // a lock to guard against concurrent structural changes of the queue
    private final Object lock = new Object();
    // a delegate that generates objects that we store in this queue
    private Supplier<T> supplier;

    /**
     * Constraction asks for a supplier that is delegated a responsibility to create instances
     * that we store in the queue whenever any more are needed.
     *
     * @param supplier creates objects that we store in the queue whenever there are no more
     */
    public GeneratingQueue(Supplier<T> supplier) {
        // Generated objects are not stored; they enter the queue only when the caller adds them
        // back, so it grows to the most objects taken out at once.
        this.supplier = supplier;
    }

    /**
     * Removes objects one by one from the head of the queue if it is not empty.
     * When the queue is empty, it starts to delegate the job to the supplier.
     * So consider it an alternative to poll, but that never allows for the queue to be empty.
     *
     * @return the next element from the removed from the queue head or a new one if the queue is empty
     */
    @Override
    public T remove() {
        // make sure that queue check and the retrieval from it is synchronized
        synchronized(lock) {
            // Check and removal both hold the lock, so no other remove() can empty the queue in
            // between and super.remove() does not throw; add() takes no lock and can only make the
            // queue larger.
            if(isEmpty()) {
                return supplier.get();
            }
            return super.remove();
        }
    }
}
