package valmeMex.valmeMex.util;

/**
 * A unit of work that may throw.
 */
public interface RunnableEx {
    /**
     * Unlike Runnable, run may throw checked exceptions, and the caller has to handle them.
     */
    void run() throws Exception;
}
