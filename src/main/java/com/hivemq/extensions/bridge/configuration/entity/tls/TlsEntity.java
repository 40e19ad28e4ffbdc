/*
 * Collects the TLS settings of a remote broker connection: an on/off flag, an optional keystore
 * and truststore, and optional lists of cipher suites and protocols, all bound from XML by JAXB.
 * Only annotated fields are bound. The flag starts as false, while the other fields stay null
 * until their elements appear. The getters return the nested objects and lists directly, so
 * callers must check for null before using them.
 */
package com.hivemq.extensions.bridge.configuration.entity.tls;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.VisibleForTesting;

@XmlAccessorType(XmlAccessType.NONE)
public class TlsEntity {

    @XmlElement(name = "enabled")
    private @NotNull Boolean enabled = false;

    @XmlElement(name = "keystore")
    private @Nullable KeystoreEntity keyStore;

    @XmlElement(name = "truststore")
    private @Nullable TruststoreEntity trustStore;

    /**
     * Each cipher-suite element inside the cipher-suites wrapper becomes one entry, and without
     * the wrapper the list stays null.
     */
    @XmlElementWrapper(name = "cipher-suites")
    @XmlElement(name = "cipher-suite")
    private @Nullable List<String> cipherSuites;

    /**
     * This list is bound the same way from protocol elements inside the protocols wrapper and is
     * read through getProtocols.
     */
    @XmlElementWrapper(name = "protocols")
    @XmlElement(name = "protocol")
    private @Nullable List<String> protocolsEntity;

    /**
     * Returns the boxed flag, which is false unless the XML or the constructor supplied another
     * value.
     */
    public @NotNull Boolean isEnabled() {
        return enabled;
    }

    public @Nullable KeystoreEntity getKeyStore() {
        return keyStore;
    }

    public @Nullable TruststoreEntity getTrustStore() {
        return trustStore;
    }

    public @Nullable List<String> getCipherSuites() {
        return cipherSuites;
    }

    public @Nullable List<String> getProtocols() {
        return protocolsEntity;
    }

    public TlsEntity() {
    }

    /**
     * @param enabled         if tls should be enabled.
     * @param keyStore        the what keystore configuration to use.
     * @param trustStore      the what truststore configuration to use.
     * @param protocolsEntity the tls protocols to use.
     * @param cipherSuites    the tls ciphers suites to use.
     */
    @VisibleForTesting
    public TlsEntity(final @NotNull Boolean enabled,
                     final @NotNull KeystoreEntity keyStore,
                     final @NotNull TruststoreEntity trustStore,
                     final @NotNull List<String> protocolsEntity,
                     final @NotNull List<String> cipherSuites) {
        // The signature takes protocols before cipher suites, the reverse of the field order, so
        // callers must pass arguments in the signature's order.
        this.enabled = enabled;
        this.keyStore = keyStore;
        this.trustStore = trustStore;
        this.cipherSuites = cipherSuites;
        this.protocolsEntity = protocolsEntity;
    }

    @Override
    public @NotNull String toString() {
        return "TlsEntity{" +
                "enabled=" + enabled +
                ", keyStore=" + keyStore +
                ", trustStore=" + trustStore +
                ", cipherSuites=" + cipherSuites +
                ", protocolsEntity=" + protocolsEntity +
                '}';
    }
}
