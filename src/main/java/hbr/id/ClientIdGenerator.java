package hbr.id;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives the random part of generated client ids. It is made once and kept in the extension home
 * folder, so the ids, and the remote sessions behind them, stay the same after a restart.
 */
@Singleton
public class ClientIdGenerator {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(ClientIdGenerator.class);

    private final @NotNull Path idFile;
    private @Nullable String id;

    @Inject
    public ClientIdGenerator(final @Named("extension-home") @NotNull Path extensionHome) {
        this.idFile = extensionHome.resolve("client-id");
    }

    /**
     * A 36-character UUID: the one kept in the file, or a new one that is then written there.
     */
    public synchronized @NotNull String generate() {
        if (id == null) {
            try {
                if (Files.isRegularFile(idFile)) {
                    final String kept = Files.readString(idFile, StandardCharsets.UTF_8).trim();
                    if (kept.length() == 36) {
                        id = kept;
                        return id;
                    }
                }
                id = UUID.randomUUID().toString();
                Files.writeString(idFile, id, StandardCharsets.UTF_8);
            } catch (final IOException e) {
                LOG.warn("Bridge Extension: Could not keep the client id in \"{}\", generated client ids change after a restart. Reason: {}", idFile, e.getMessage());
                if (id == null) {
                    id = UUID.randomUUID().toString();
                }
            }
        }
        return id;
    }
}
