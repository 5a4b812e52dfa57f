package valmeMex.valmeMex.generic;

/**
 * A Runnable that reads a parameter set before it runs.
 *
 * @param <T> type of the parameter
 */
public abstract class RunnableWithParam<T> implements Runnable {
    /**
     * Null until setParam is called; run sees the last value set.
     */
    protected T mParam;

    public void setParam(T param) {
        mParam = param;
    }
}
