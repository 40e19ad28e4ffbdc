/*
 * Attaches an outbound publish interceptor that strips the bridge hop-count user property to each
 * connecting client that passes three checks. The client must use MQTT 5, hop-count removal must
 * be enabled in the bridge configuration, and the client identifier must match none of the
 * excluded patterns. The same injected remover is registered on every qualifying client context.
 */
package bridge.hopcount;

import com.hivemq.extension.sdk.api.client.ClientContext;
import com.hivemq.extension.sdk.api.client.parameter.InitializerInput;
import com.hivemq.extension.sdk.api.packets.general.MqttVersion;
import com.hivemq.extension.sdk.api.services.intializer.ClientInitializer;
import com.hivemq.extensions.bridge.configuration.entity.BridgeExtensionConfigEntity;
import com.hivemq.extensions.bridge.configuration.entity.HmqHopCountRemovalEntity;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;

public class HopCountClientInitializer implements ClientInitializer {

    private final @NotNull BridgeExtensionConfigEntity config;
    private final @NotNull PublishHopCountRemover remover;

    @Inject
    public HopCountClientInitializer(
            final @NotNull BridgeExtensionConfigEntity config,
            final @NotNull PublishHopCountRemover remover) {
        this.config = config;
        this.remover = remover;
    }

    @Override
    public void initialize(
            final @NotNull InitializerInput initializerInput,
            final @NotNull ClientContext clientContext) {
        // User properties exist only in MQTT 5, so clients on older protocol versions get no
        // interceptor.
        if (initializerInput.getConnectionInformation().getMqttVersion() != MqttVersion.V_5) {
            return;
        }
        final HmqHopCountRemovalEntity entity = config.getHopCountRemovalEntity();
        if (!entity.isEnabled()) {
            return;
        }
        final String clientId = initializerInput.getClientInformation().getClientId();
        // Entries with a null pattern are skipped. The first full match returns early, so that
        // client keeps the property. matches() needs the whole identifier to fit the pattern, not
        // just a substring. An empty exclusion list means every MQTT 5 client gets the
        // interceptor.
        for (final HmqHopCountRemovalEntity.ExcludedClientEntity clientEntity : entity.getExcludedClientsEntities()) {
            final var pattern = clientEntity.getClientIdPattern();
            if (pattern != null && pattern.matcher(clientId).matches()) {
                return;
            }
        }
        clientContext.addPublishOutboundInterceptor(remover);
    }
}
