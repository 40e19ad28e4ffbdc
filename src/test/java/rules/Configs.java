package rules;

import com.hivemq.extensions.bridge.configuration.entity.BridgeEntity;
import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;
import jakarta.xml.bind.JAXBContext;

import java.io.StringReader;

/** Builds configuration entities from small XML snippets, the way the extension reads them. */
final class Configs {

    static final String CONNECTION = "<connection><static><host>localhost</host></static></connection>";

    private Configs() {
    }

    /** Parses the children of the root element. */
    static BridgeExtensionConfigEntity parse(final String inner) {
        try {
            return (BridgeExtensionConfigEntity) JAXBContext.newInstance(BridgeExtensionConfigEntity.class)
                    .createUnmarshaller()
                    .unmarshal(new StringReader("<hivemq-bridge-extension>" + inner + "</hivemq-bridge-extension>"));
        } catch (final Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static BridgeExtensionConfigEntity bridges(final String... bridges) {
        return parse("<bridges>" + String.join("", bridges) + "</bridges>");
    }

    /** A bridge; null name or topics leave the element out; the remote gets a connection unless it has one. */
    static String bridge(final String name, final String remote, final String topics) {
        return "<bridge>" + (name == null ? "" : "<name>" + name + "</name>")
                + "<remote-broker>" + (remote.contains("<connection>") ? "" : CONNECTION) + remote + "</remote-broker>"
                + (topics == null ? "" : "<topics>" + topics + "</topics>") + "</bridge>";
    }

    static String topic(final String mode, final String filter, final String more) {
        return "<topic><mode>" + mode + "</mode><filter>" + filter + "</filter>" + more + "</topic>";
    }

    /** The only bridge of a configuration holding the given bridge XML. */
    static BridgeEntity single(final String bridgeXml) {
        return bridges(bridgeXml).getBridgeEntities().get(0);
    }

    static BridgeEntity single(final String remote, final String topics) {
        return single(bridge("b", remote, topics));
    }
}
