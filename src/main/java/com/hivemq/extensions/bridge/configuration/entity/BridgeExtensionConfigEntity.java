/*
 * Root of the extension's XML configuration: JAXB reads the internal options, message-log
 * settings, bridge list and hop-count-removal settings into it. Each field starts with an empty
 * default object, so a missing section still gives a usable non-null value. After the document is
 * read, afterUnmarshal prunes the bridge list, so callers of getBridgeEntities see only enabled
 * bridges.
 */
package com.hivemq.extensions.bridge.configuration.entity;

import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "hivemq-bridge-extension")
public class BridgeExtensionConfigEntity {

    @XmlElement(name="internal")
    @NotNull
    private GeneralInternalEntity generalInternalEntity = new GeneralInternalEntity();

    @XmlElement(name = "message-log")
    @NotNull
    private MessageLogEntity messageLogEntity = new MessageLogEntity();

    @XmlElementWrapper(name = "bridges")
    @XmlElement(name = "bridge")
    @NotNull
    private List<BridgeEntity> bridgesEntity = new ArrayList<>();

    @XmlElement(name = "hmq-hop-count-removal")
    @NotNull
    private HmqHopCountRemovalEntity hopCountRemovalEntity = new HmqHopCountRemovalEntity();

    public BridgeExtensionConfigEntity(){

    }
    @NotNull
    public MessageLogEntity getMessageLogEntity() {
        return messageLogEntity;
    }

    @NotNull
    public List<BridgeEntity> getBridgeEntities() {
        return bridgesEntity;
    }

    @NotNull
    public GeneralInternalEntity getGeneralInternalEntity() {
        return generalInternalEntity;
    }

    @NotNull
    public HmqHopCountRemovalEntity getHopCountRemovalEntity() {
        return hopCountRemovalEntity;
    }

    void afterUnmarshal(@Nullable final Unmarshaller unmarshaller, @Nullable final Object parent) {
        // Removes entries in place from the list JAXB filled. A bridge with no enabled element
        // counts as enabled because BridgeEntity defaults that flag to true.
        bridgesEntity.removeIf(bridge -> !bridge.isEnabled());
    }
}
