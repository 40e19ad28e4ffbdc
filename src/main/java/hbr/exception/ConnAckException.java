/*
 * Unchecked exception for MQTT connection acknowledgements. It can be built from a free-text
 * message, from nothing, or from an MQTT 5 reason code or MQTT 3 return code, whose toString()
 * text becomes the message.
 */
package hbr.exception;

import com.hivemq.client.mqtt.mqtt3.message.connect.connack.Mqtt3ConnAckReturnCode;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAckReasonCode;

import org.jetbrains.annotations.NotNull;

public class ConnAckException extends RuntimeException
{
    public ConnAckException(@NotNull final String message)
    {
        super(message);
    }

    public ConnAckException()
    {
        super();
    }

    public ConnAckException(@NotNull final Mqtt5ConnAckReasonCode reasonCode)
    {
        super(reasonCode.toString());
    }

    public ConnAckException(@NotNull final Mqtt3ConnAckReturnCode returnCode)
    {
        super(returnCode.toString());
    }
}
