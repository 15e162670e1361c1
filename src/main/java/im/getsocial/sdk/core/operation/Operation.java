package im.getsocial.sdk.core.operation;

/**
 * Base of the operations that are not queued.
 */
public abstract class Operation extends OperationBase
{
}
