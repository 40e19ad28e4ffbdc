/*
 * Points to a truststore file and its optional password, bound from XML by JAXB. getKeystoreType
 * classifies the file by its suffix in the same way as KeystoreEntity.
 */
package com.hivemq.extensions.bridge.configuration.entity.tls;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
public class TruststoreEntity {

    @XmlElement(name = "path", required = true)
    private @Nullable String path;

    @XmlElement(name = "password", required = false)
    private @Nullable String password;

    public TruststoreEntity() {
    }

    public TruststoreEntity(final @NotNull String path, final @NotNull String password) {
        this.path = path;
        this.password = password;
    }

    public @Nullable String getPath() {
        return path;
    }

    public @Nullable String getPassword() {
        return password;
    }

    /**
     * A trimmed path ending in .jks gives JKS and one ending in .p12 gives P12. Any other suffix,
     * a different letter case or a null path gives WRONG.
     */
    public @NotNull KeystoreType getKeystoreType() {
        if (path != null && path.trim().endsWith(".jks")) {
            return KeystoreType.JKS;
        } else if (path != null && path.trim().endsWith(".p12")) {
            return KeystoreType.P12;
        }
        return KeystoreType.WRONG;
    }

    @Override
    public @NotNull String toString() {
        // Prints the path under the label server-certificate-path and leaves out the password.
        return "TruststoreEntity{" +
                "server-certificate-path='" + path + '\'' +
                '}';
    }
}
