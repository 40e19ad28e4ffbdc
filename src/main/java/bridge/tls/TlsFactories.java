/*
 * Turns a remote broker's TLS configuration into JSSE objects for a bridge client. The public
 * trust and key methods inspect the configured store type and delegate to one of four private
 * loaders. Each loader opens the store file at a whitespace-stripped path, unlocks it with the
 * configured password and initialises a factory with the default algorithm. Configuration problems
 * in a loader surface as SSLException, thrown without declaration through Lombok's SneakyThrows,
 * while unknown store types and absent stores yield null. The cipher suite and protocol getters
 * return the configured lists only when they are non-empty.
 */
package bridge.tls;

import com.hivemq.extensions.bridge.configuration.entity.RemoteBrokerEntity;
import com.hivemq.extensions.bridge.configuration.entity.tls.KeystoreType;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;

import net.logstash.logback.argument.StructuredArguments;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state apart from the static logger; every input comes in through the method arguments.
 */
@Singleton
public class TlsFactories {

    private static final @NotNull Logger LOG = LoggerFactory.getLogger(TlsFactories.class);

    @Inject public TlsFactories() {
    }

    /**
     * Returns null in three cases: no truststore is configured, the type is flagged WRONG, or the
     * type matches neither JKS nor P12. Only WRONG is logged as a warning, and a missing store is
     * logged at trace level. The TLS entity must be non-null; the assert checks this only when
     * assertions are enabled, and otherwise a null entity fails with NullPointerException on the
     * next line.
     */
    public @Nullable TrustManagerFactory createTrustManagerFactory(final @NotNull RemoteBrokerEntity remoteBrokerEntity, final @NotNull String clientId) {
        assert remoteBrokerEntity.getTlsEntity() != null;
        if (remoteBrokerEntity.getTlsEntity().getTrustStore() != null) {
            final KeystoreType keystoreType = remoteBrokerEntity.getTlsEntity().getTrustStore().getKeystoreType();
            if (keystoreType == KeystoreType.WRONG) {
                LOG.warn("Bridge Extension: {}: Cannot identify truststore type. Please use JKS or P12 files.", clientId);
                return null;
            } else if (keystoreType == KeystoreType.JKS) {
                LOG.debug("Bridge Extension: {}: Using TLS truststore with jks files.", StructuredArguments.value("clientId", clientId));
                return createJksTrustManagerFactory(remoteBrokerEntity);
            } else if (keystoreType == KeystoreType.P12) {
                LOG.debug("Bridge Extension: {}: Using TLS truststore with p12 files.", StructuredArguments.value("clientId", clientId));
                return createP12TrustManagerFactory(remoteBrokerEntity);
            } else {
                // Any other KeystoreType value falls through silently to null, so adding a new
                // type needs a branch here.
                return null;
            }
        } else {
            LOG.trace("Bridge Extension: {}: No TLS truststore set.", StructuredArguments.value("clientId", clientId));
            return null;
        }
    }

    /**
     * Handles the client's own key material the same way createTrustManagerFactory handles trust
     * material: same null cases and logging, dispatching to the JKS or PKCS12 key manager loader.
     */
    public @Nullable KeyManagerFactory createKeyManagerFactory(final @NotNull RemoteBrokerEntity remoteBrokerEntity, final @NotNull String clientId) {
        assert remoteBrokerEntity.getTlsEntity() != null;
        if (remoteBrokerEntity.getTlsEntity().getKeyStore() != null) {
            final KeystoreType keystoreType = remoteBrokerEntity.getTlsEntity().getKeyStore().getKeystoreType();
            if (keystoreType == KeystoreType.WRONG) {
                LOG.warn("Bridge Extension: {}: Using TLS keystore wrong certificates. Please use JKS or P12 files.", clientId);
                return null;
            } else if (keystoreType == KeystoreType.JKS) {
                LOG.debug("Bridge Extension: {}: Using TLS keystore with jks files.", StructuredArguments.value("clientId", clientId));
                return createJksKeyManagerFactory(remoteBrokerEntity);
            } else if (keystoreType == KeystoreType.P12) {
                LOG.debug("Bridge Extension: {}: Using TLS keystore with p12 files.", StructuredArguments.value("clientId", clientId));
                return createP12KeyManagerFactory(remoteBrokerEntity);
            } else {
                return null;
            }
        } else {
            LOG.trace("Bridge Extension: {}: No TLS keystore set.", StructuredArguments.value("clientId", clientId));
            return null;
        }
    }

    /*
        Creates a TrustManagerFactory from a JKS truststore file
     */
    @SneakyThrows
    private @NotNull TrustManagerFactory createJksTrustManagerFactory(final @NotNull RemoteBrokerEntity remoteBrokerEntity) {

        // These asserts restate the preconditions the public method has established: the TLS
        // entity, the truststore and its path are all present.
        assert remoteBrokerEntity.getTlsEntity() != null;
        assert remoteBrokerEntity.getTlsEntity().getTrustStore() != null;
        assert remoteBrokerEntity.getTlsEntity().getTrustStore().getPath() != null;
        try {

            // The default algorithm comes from the ssl.TrustManagerFactory.algorithm security
            // property.
            final TrustManagerFactory instance = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A missing password becomes a null char array, which KeyStore.load accepts in place
            // of a password.
            final char[] trustStorePassphrase = remoteBrokerEntity.getTlsEntity().getTrustStore().getPassword() == null ? null : remoteBrokerEntity.getTlsEntity().getTrustStore().getPassword().toCharArray();
            // The path is trimmed and cleared of newline characters before opening, so a value
            // ending in a line break still finds the file; requireNonNull only asserts the
            // helper's non-null result.
            final String trustStoreFile = Objects.requireNonNull(TlsFactories.stripNewlines(remoteBrokerEntity.getTlsEntity().getTrustStore().getPath()));

            final KeyStore keystore = KeyStore.getInstance("JKS");
            // load throws IOException both for a missing file and for a wrong password, and the
            // first catch reports both as a find-or-open problem.
            keystore.load(new FileInputStream(trustStoreFile), trustStorePassphrase);

            // Initialising with only the store makes its trusted certificate entries the anchors
            // for verifying the remote broker.
            instance.init(keystore);

            return instance;

        } catch (final IOException | KeyStoreException e) {
            // The message quotes the configured path as written, not the stripped one, so stray
            // whitespace stays visible to the user.
            throw new SSLException("Not able to find or open jks truststore file \"" + remoteBrokerEntity.getTlsEntity().getTrustStore().getPath() + "\"", e);
        } catch (final CertificateException | NoSuchAlgorithmException e) {
            // Certificate parsing and missing-algorithm failures get a separate message that
            // points at the store's contents rather than its location.
            throw new SSLException("Not able to read certificate from jks truststore " +
                    "\"" + remoteBrokerEntity.getTlsEntity().getTrustStore().getPath() + "\"", e);
        }
        
    }

    /*
        Creates a TrustManagerFactory from a PKCS12 truststore file
     */
    @SneakyThrows
    private @NotNull TrustManagerFactory createP12TrustManagerFactory(final @NotNull RemoteBrokerEntity remoteBrokerEntity) {

        assert remoteBrokerEntity.getTlsEntity() != null;
        assert remoteBrokerEntity.getTlsEntity().getTrustStore() != null;
        assert remoteBrokerEntity.getTlsEntity().getTrustStore().getPath() != null;
        try {

            final TrustManagerFactory instance = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            final char[] trustStorePassphrase = remoteBrokerEntity.getTlsEntity().getTrustStore().getPassword() == null ? null : remoteBrokerEntity.getTlsEntity().getTrustStore().getPassword().toCharArray();
            final String trustStoreFile = Objects.requireNonNull(TlsFactories.stripNewlines(remoteBrokerEntity.getTlsEntity().getTrustStore().getPath()));

            // Same steps as the JKS loader, only with the PKCS12 store type.
            final KeyStore keystore = KeyStore.getInstance("PKCS12");
            keystore.load(new FileInputStream(trustStoreFile), trustStorePassphrase);

            instance.init(keystore);

            return instance;

        } catch (final NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
            // All four checked failures share one message here, unlike the JKS loader, which
            // separates location problems from content problems.
            throw new SSLException("Not able to find, open or read p12 truststore file \"" + remoteBrokerEntity.getTlsEntity().getTrustStore().getPath() + "\"", e);
        }
    }

    /*
        Creates a KeyManagerFactory from a jks keystore file
     */
    @SneakyThrows
    private @NotNull KeyManagerFactory createJksKeyManagerFactory(final @NotNull RemoteBrokerEntity remoteBrokerEntity) {

        assert remoteBrokerEntity.getTlsEntity() != null;
        assert remoteBrokerEntity.getTlsEntity().getKeyStore() != null;
        assert remoteBrokerEntity.getTlsEntity().getKeyStore().getPath() != null;
        try {

            final KeyManagerFactory keyFactoryInstance = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            final String keyStoreFile = stripNewlines(remoteBrokerEntity.getTlsEntity().getKeyStore().getPath());
            // Two passwords are kept apart: the keystore password unlocks the file, while this
            // private key password is what KeyManagerFactory uses to recover the keys inside.
            final char[] privateKeyPassphrase = remoteBrokerEntity.getTlsEntity().getKeyStore().getPrivateKeyPassword() == null ? null : remoteBrokerEntity.getTlsEntity().getKeyStore().getPrivateKeyPassword().toCharArray();

            final KeyStore keystore = KeyStore.getInstance("JKS");

            //Unlock the store with the keystore password if one is set
            if (remoteBrokerEntity.getTlsEntity().getKeyStore().getKeystorePassword() != null) {
                keystore.load(new FileInputStream(keyStoreFile), remoteBrokerEntity.getTlsEntity().getKeyStore().getKeystorePassword().toCharArray());
            } else {
                // With no keystore password, load receives null; the private key password must
                // still match for init to succeed.
                keystore.load(new FileInputStream(keyStoreFile), null);
            }

            // init recovers the keys with this password; a mismatch raises
            // UnrecoverableKeyException, which gets its own message below.
            keyFactoryInstance.init(keystore, privateKeyPassphrase);

            return keyFactoryInstance;

        } catch (final IOException | KeyStoreException e) {
            throw new SSLException("Not able to open or read jks keystore " +
                    "\"" + remoteBrokerEntity.getTlsEntity().getKeyStore().getPath() + "\", please check your configuration", e);
        } catch (final CertificateException | NoSuchAlgorithmException e) {
            throw new SSLException("Not able to read certificate from jks keystore " +
                    "\"" + remoteBrokerEntity.getTlsEntity().getKeyStore().getPath() + "\", please check your configuration", e);
        } catch (final UnrecoverableKeyException e) {
            // Only this message names the private-key-password setting, because the file itself
            // has already been read by this point.
            throw new SSLException("Not able to recover key from jks keystore, please check your private-key-password", e);
        }
    }

    /**
     * PKCS12 counterpart of createJksKeyManagerFactory, loading the PKCS12 store type with the
     * same two-password scheme.
     */
    @SneakyThrows
    private @NotNull KeyManagerFactory createP12KeyManagerFactory(final @NotNull RemoteBrokerEntity remoteBrokerEntity) {

        assert remoteBrokerEntity.getTlsEntity() != null;
        assert remoteBrokerEntity.getTlsEntity().getKeyStore() != null;
        assert remoteBrokerEntity.getTlsEntity().getKeyStore().getPath() != null;
        try {

            final KeyManagerFactory keyFactoryInstance = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            final String keyStoreFile = stripNewlines(remoteBrokerEntity.getTlsEntity().getKeyStore().getPath());
            final char[] privateKeyPassphrase = remoteBrokerEntity.getTlsEntity().getKeyStore().getPrivateKeyPassword() == null ? null : remoteBrokerEntity.getTlsEntity().getKeyStore().getPrivateKeyPassword().toCharArray();

            final KeyStore keystore = KeyStore.getInstance("PKCS12");

            //Unlock the store with the keystore password if one is set
            if (remoteBrokerEntity.getTlsEntity().getKeyStore().getKeystorePassword() != null) {
                keystore.load(new FileInputStream(keyStoreFile), remoteBrokerEntity.getTlsEntity().getKeyStore().getKeystorePassword().toCharArray());
            } else {
                keystore.load(new FileInputStream(keyStoreFile), null);
            }

            keyFactoryInstance.init(keystore, privateKeyPassphrase);

            return keyFactoryInstance;

        } catch (final NoSuchAlgorithmException | KeyStoreException | UnrecoverableKeyException | CertificateException | IOException e) {
            // An unrecoverable key lands in this combined message too, which is why it mentions
            // the private-key-password as well as the configuration.
            throw new SSLException("Not able to open or read p12 keystore " +
                    "\"" + remoteBrokerEntity.getTlsEntity().getKeyStore().getPath() + "\", please check your configuration and private-key-password", e);
        }
    }

    /**
     * Trims leading and trailing whitespace, then removes any line feed left inside. For example,
     * "  /certs/a.jks" followed by a line break becomes "/certs/a.jks", and a line feed between
     * "/certs/a" and ".jks" is deleted to give "/certs/a.jks". Carriage returns inside the path
     * are kept.
     */
    private static @NotNull String stripNewlines(final @NotNull String filepath) {
        return filepath.trim().replaceAll("\\n","");
    }

    /**
     * Returns the configured cipher suites, or null when the list is absent or empty, so callers
     * see one value for both cases. A null TLS entity throws NullPointerException.
     */
    public @Nullable Collection<String> getCipherSuites(final @NotNull RemoteBrokerEntity remoteBrokerEntity) {

        Objects.requireNonNull(remoteBrokerEntity.getTlsEntity(), "");

        if (remoteBrokerEntity.getTlsEntity().getCipherSuites() != null && !remoteBrokerEntity.getTlsEntity().getCipherSuites().isEmpty()) {
            return remoteBrokerEntity.getTlsEntity().getCipherSuites();
        } else {
            return null;
        }
    }

    /**
     * Protocols follow the same rule: null stands for both an unset list and an empty one.
     */
    public @Nullable Collection<String> getProtocols(final @NotNull RemoteBrokerEntity remoteBrokerEntity) {

        Objects.requireNonNull(remoteBrokerEntity.getTlsEntity(), "");

        if (remoteBrokerEntity.getTlsEntity().getProtocols() != null && !remoteBrokerEntity.getTlsEntity().getProtocols().isEmpty()) {
            return remoteBrokerEntity.getTlsEntity().getProtocols();
        } else {
            return null;
        }
    }
}
