// Stand-in for the MQTT client API the bridge calls: an MQTT 5 UNSUBACK; works over Eclipse Paho.
package com.hivemq.client.mqtt.mqtt5.message.unsubscribe.unsuback;

public class Mqtt5UnsubAck {
}
