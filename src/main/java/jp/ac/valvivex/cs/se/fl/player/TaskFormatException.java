package jp.ac.valvivex.cs.se.fl.player;

/**
 * Exception for incorrect task xml files
 */
public class TaskFormatException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so parsing callers need not declare it; the cause is kept.
     */
    public TaskFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
