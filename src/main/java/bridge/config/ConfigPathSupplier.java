/*
 * Supplies the path of the configuration file below a given extension home folder; each get()
 * resolves conf/config.xml again, with no check that the file exists.
 */
package bridge.config;

import java.nio.file.Path;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Names the configuration file of an extension home folder: conf/config.xml.
 */
public class ConfigPathSupplier implements Supplier<Path> {

    private final @NotNull Path extensionHome;

    public ConfigPathSupplier(final @NotNull Path extensionHome) {
        this.extensionHome = extensionHome;
    }

    @Override
    public @NotNull Path get() {
        return extensionHome.resolve("conf").resolve("config.xml");
    }
}
