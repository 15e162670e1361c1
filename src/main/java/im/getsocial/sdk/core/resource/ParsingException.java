/*
 * Checked exception that carries the underlying JSON-to-resource failure as its cause.
 */
package im.getsocial.sdk.core.resource;

public class ParsingException extends Exception {

    public ParsingException(Exception cause) {
        super(cause);
    }
}
