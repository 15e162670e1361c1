/*
 * One shared dispatcher that runs an operation's execute synchronously on the calling thread; any
 * threading is left to the operation itself.
 */
package im.getsocial.sdk.core.operation;

public class OperationHandler
{
    private static final OperationHandler instance = new OperationHandler();

    public static OperationHandler getInstance()
    {
        return instance;
    }

    public void execute(final OperationBase operation)
    {
        operation.execute();
    }
}
