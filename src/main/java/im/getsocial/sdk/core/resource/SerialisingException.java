/*
 * Checked exception with no message, cause or fields of its own.
 */
package im.getsocial.sdk.core.resource;

public class SerialisingException extends Exception {
}
