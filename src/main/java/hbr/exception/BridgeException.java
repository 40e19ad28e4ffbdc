/*
 * Unchecked exception carrying only a caller-supplied message, which must not be null.
 */
package hbr.exception;

import org.jetbrains.annotations.NotNull;

public class BridgeException extends RuntimeException
{

    public BridgeException(@NotNull final String message)
    {
        super(message);
    }

}
