/*
 * Unchecked exception type with no members, so only the implicit no-argument constructor exists.
 */
package hbr.exception;

public class BridgeRuntimeException extends RuntimeException
{

}
