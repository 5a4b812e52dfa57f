package valmeMex.valmeMex.generic;

/**
 * Outcome of an operation.
 */
public enum Status {
    Success,
    Failure;

    /**
     * Failure is the only other constant, so false always means Failure.
     */
    public boolean isSuccess() {
        return this == Success;
    }
}
