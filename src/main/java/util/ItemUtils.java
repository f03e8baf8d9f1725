package util;

/**
 * Carries out pending items; PendingQueue.getItem hands each one here.
 */
public abstract class ItemUtils {
    /**
     * A pending item is the pending work itself, a Runnable.
     */
    public static void process(Object item) {
        ((Runnable) item).run();
    }
}
