/*
 * Holds two outbound flow-control integers read by JAXB from send-maximum and
 * outbound-publish-rate-limit. Each is 0 when its element is absent, and only unmarshalling sets
 * them.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.NONE)
public class FlowControlEntity {

    @XmlElement(name = "send-maximum")
    private int sendMaximum = 0;

    @XmlElement(name = "outbound-publish-rate-limit")
    private int publishRateMaximum = 0;

    public FlowControlEntity() {
    }

    public int getSendMaximum() {
        return sendMaximum;
    }

    public int getPublishRateMaximum() {
        return publishRateMaximum;
    }
}
