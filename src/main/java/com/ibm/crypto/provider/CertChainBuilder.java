package com.ibm.crypto.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds the certificate chain of a certificate from a set of certificates.
 * Starting from the certificate, each step takes as issuer a certificate of
 * the set whose subject is the issuer name and whose public key verifies the
 * signature, until a self-signed certificate, the root, is reached.
 */
final class CertChainBuilder {

    /** The chain from the certificate up to the root, the root excluded. */
    private List<X509Certificate> chain;

    /** The self-signed certificate that ends the chain. */
    private X509Certificate root;

    CertChainBuilder() {
    }

    /**
     * Builds the chain of {@code cert} from the X.509 certificates in
     * {@code certs}; other objects in it are skipped. A self-signed
     * {@code cert} is its own root and its chain is empty.
     *
     * @exception InvalidAlgorithmParameterException if the certificate or
     *            the collection is null
     * @exception CertificateException if no chain to a self-signed
     *            certificate can be built
     */
    void build(X509Certificate cert, Collection<?> certs)
            throws CertificateException, InvalidAlgorithmParameterException {
        if (cert == null || certs == null) {
            throw new InvalidAlgorithmParameterException("no certificate to build a chain for");
        }
        List<X509Certificate> candidates = new ArrayList<>();
        for (Object o : certs) {
            if (o instanceof X509Certificate) {
                candidates.add((X509Certificate) o);
            }
        }
        List<X509Certificate> path = new ArrayList<>();
        X509Certificate current = cert;
        // Only a certificate whose own key verifies its signature ends the walk. A certificate
        // whose subject equals its issuer but fails that check still needs an issuer.
        while (!isSelfSigned(current)) {
            // Added before the search, so findIssuer skips every certificate already on the path;
            // this stops loops between certificates that name each other.
            path.add(current);
            X509Certificate issuer = findIssuer(current, candidates, path);
            if (issuer == null) {
                // A failed build leaves no chain or root from an earlier call.
                chain = null;
                root = null;
                throw new CertificateException("no issuer found for "
                    + current.getSubjectX500Principal().getName());
            }
            current = issuer;
        }
        // The path excludes the root, so it is empty for a self-signed certificate.
        chain = path;
        root = current;
    }

    /** The chain built, from the certificate up to the root, the root excluded. */
    List<X509Certificate> getChain() {
        // A copy, so callers cannot change the stored chain; it is null before a successful build.
        return (chain == null) ? null : new ArrayList<>(chain);
    }

    /** The self-signed certificate that ends the chain built. */
    X509Certificate getRoot() {
        return root;
    }

    /** The issuer of a certificate among the candidates, not already on the path. */
    private static X509Certificate findIssuer(X509Certificate cert, List<X509Certificate> candidates,
                                              List<X509Certificate> path) {
        for (X509Certificate candidate : candidates) {
            // The first candidate whose subject matches and whose key verifies wins. A name match
            // whose key fails is passed over for the next candidate.
            if (path.contains(candidate)
                    || !candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                continue;
            }
            if (verifies(cert, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean isSelfSigned(X509Certificate cert) {
        return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())
            && verifies(cert, cert);
    }

    /** Whether the public key of {@code issuer} verifies the signature of {@code cert}. */
    private static boolean verifies(X509Certificate cert, X509Certificate issuer) {
        try {
            cert.verify(issuer.getPublicKey());
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
