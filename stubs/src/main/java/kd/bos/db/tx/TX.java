// Stands in for the platform's transactions: one per thread, joined by the handles opened inside it.
package kd.bos.db.tx;

public class TX {

    static final ThreadLocal<TXHandle.Transaction> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        TXHandle.Transaction transaction = CURRENT.get();
        if (transaction != null) {
            return new TXHandle(transaction, false);
        }
        transaction = new TXHandle.Transaction();
        CURRENT.set(transaction);
        return new TXHandle(transaction, true);
    }

    /** Records how to undo a write made in the thread's open transaction, if there is one. */
    public static void onRollback(Runnable undo) {
        TXHandle.Transaction transaction = CURRENT.get();
        if (transaction != null) {
            transaction.undo.push(undo);
        }
    }
}
