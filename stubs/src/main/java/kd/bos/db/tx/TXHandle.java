// Stands in for the platform's transaction handle: writes made while it is open are undone on close
// once it is marked for rollback. A handle opened inside another joins the outer transaction.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TXHandle implements AutoCloseable {

    /** The writes of one transaction, to undo on rollback, last first. */
    static class Transaction {
        final Deque<Runnable> undo = new ArrayDeque<>();
        boolean rollback;
    }

    private final Transaction transaction;
    private final boolean outermost;

    TXHandle(Transaction transaction, boolean outermost) {
        this.transaction = transaction;
        this.outermost = outermost;
    }

    public void markRollback() {
        transaction.rollback = true;
    }

    @Override
    public void close() {
        if (!outermost) {
            return;
        }
        TX.CURRENT.remove();
        if (transaction.rollback) {
            while (!transaction.undo.isEmpty()) {
                transaction.undo.pop().run();
            }
        }
    }
}
