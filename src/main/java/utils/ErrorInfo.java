package utils;

/**
 * The message of an error entry: a title and the stack trace as text.
 */
public class ErrorInfo {
    private String title;
    private String exception;

    public String getTitle() {
        return title;
    }

    /**
     * Returns this, so the title and the exception can be set in one chained expression.
     */
    public ErrorInfo setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getException() {
        return exception;
    }

    public ErrorInfo setException(String exception) {
        this.exception = exception;
        return this;
    }
}
