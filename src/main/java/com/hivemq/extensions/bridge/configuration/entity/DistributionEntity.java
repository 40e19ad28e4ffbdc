/*
 * Carries a vendor, an optional name and an optional version read by JAXB. It has no setters and
 * no constructor that fills it, so its fields are set only by unmarshalling.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import com.hivemq.extensions.bridge.configuration.entity.entityTypes.distribution.Name;
import com.hivemq.extensions.bridge.configuration.entity.entityTypes.distribution.Vendor;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
public class DistributionEntity {

    /**
     * Marked required in the XML mapping, whereas name and version may be omitted and then stay
     * null.
     */
    @NotNull
    @XmlElement(name = "vendor", required = true)
    private Vendor vendor;

    @NotNull
    @XmlElement(name = "name", required = false)
    private Name name;

    @NotNull
    @XmlElement(name = "version", required = false)
    private String version;

    @NotNull
    public Vendor getVendor() {
        return vendor;
    }

    @Nullable
    public Name getName() {
        return name;
    }

    @Nullable
    public String getVersion() {
        return version;
    }
}
