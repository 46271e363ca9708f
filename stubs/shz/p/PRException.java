// Stand-in for the shz library's PRException, which no registry serves: an unchecked exception,
// written from its callers in this project.
package shz.p;

public class PRException extends RuntimeException {
    private PRException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * A PRException is handed on as it is; anything else is wrapped with its own message.
     */
    public static PRException of(Throwable cause) {
        return cause instanceof PRException ? (PRException) cause : new PRException(cause.getMessage(), cause);
    }

    public static PRException of(Message message) {
        return new PRException(message.getText(), null);
    }
}
