/*
 * Points to a client keystore file and its two passwords, bound from XML by JAXB, with each field
 * left null when its element is absent. getKeystoreType works out the store format from the file
 * name alone, so callers learn JKS, P12 or WRONG without opening the file.
 */
package com.hivemq.extensions.bridge.configuration.entity.tls;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@XmlAccessorType(XmlAccessType.NONE)
public class KeystoreEntity {

    @XmlElement(name = "path")
    private @Nullable String path;

    @XmlElement(name = "private-key-password")
    private @Nullable String privateKeyPassword;

    @XmlElement(name = "password")
    private @Nullable String keystorePassword;

    public KeystoreEntity() {
    }

    public KeystoreEntity(final @Nullable String path, final @Nullable String privateKeyPassword, final @Nullable String keystorePassword) {
        this.path = path;
        this.privateKeyPassword = privateKeyPassword;
        this.keystorePassword = keystorePassword;
    }

    public @Nullable String getPath() {
        return path;
    }

    public @Nullable String getPrivateKeyPassword() {
        return privateKeyPassword;
    }

    public @Nullable String getKeystorePassword() {
        return keystorePassword;
    }

    /**
     * The trimmed path is checked for a .jks or .p12 suffix, and the check is case-sensitive. For
     * example, " client.p12 " gives P12, while "client.pem", "client.JKS" or a null path give
     * WRONG.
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
        // Only the path is printed; the passwords are left out.
        return "KeystoreEntity{" +
                "path='" + path + '\'' + '}';
    }
}
