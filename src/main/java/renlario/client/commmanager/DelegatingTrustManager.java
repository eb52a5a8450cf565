package renlario.client.commmanager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class DelegatingTrustManager implements X509TrustManager {

    final TlsSocketFactory factory;

    // Platform trust manager that performs the actual certificate checks
    private final X509TrustManager platformManager;
    
    DelegatingTrustManager(TlsSocketFactory f) throws NoSuchAlgorithmException, KeyStoreException {
        factory = f;
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager manager : tmf.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
                break;
            }
        }
        if (found == null) {
            throw new KeyStoreException("No X509TrustManager available");
        }
        platformManager = found;
    }
    
    public X509Certificate[] getAcceptedIssuers() {
        return platformManager.getAcceptedIssuers();
    }
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformManager.checkClientTrusted(chain, authType);
    }
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformManager.checkServerTrusted(chain, authType);
    }
}
