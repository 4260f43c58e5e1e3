/*
 * Trust manager that checks certificate chains against a key store read from the classpath, handed
 * out as one shared instance. getInstance builds that instance on its first call, loading the
 * store and keeping the first trust manager of a SunX509 factory. getSSLSocketFactory then wraps
 * the shared instance in an SSL context. The two check methods delegate to the loaded trust
 * manager, while getAcceptedIssuers reads a single fixed alias from the store.
 */
package cn.drarara.framework.sso.client.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DrararaTrustManager implements X509TrustManager {
	private TrustManager tm = null;
	InputStream keyStoreIStream = null;
	private KeyStore keyStore = null;
	private static DrararaTrustManager instance;

	public static DrararaTrustManager getInstance(String keyStorePath, String keyStorePassword)
			throws NoSuchAlgorithmException, CertificateException, NoSuchProviderException, KeyStoreException,
			IOException, KeyManagementException {
		// The arguments are used only on the first call; later calls return the existing instance
		// whatever path or password they pass.
		return instance == null ? (instance = new DrararaTrustManager(keyStorePath, keyStorePassword)) : instance;
	}

	public SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, NoSuchProviderException,
			KeyManagementException {
		// The context is given the static instance rather than this; the two are the same object
		// once getInstance has run.
		TrustManager[] tm = { instance };
		SSLContext sslContext = SSLContext.getInstance("SSL", "SunJSSE");
		sslContext.init(null, tm, new SecureRandom());
		return sslContext.getSocketFactory();
	}

	private DrararaTrustManager(String keyStorePath, String keyStorePassword) throws NoSuchAlgorithmException,
			CertificateException, IOException, NoSuchProviderException, KeyStoreException, KeyManagementException {
		try {
			// The path is resolved under a fixed classpath prefix. KeyStore.load accepts a null
			// stream and then yields an empty store, which is what happens when the resource is
			// absent.
			this.keyStoreIStream = getClass().getResourceAsStream("/com/bonc/sso/" + keyStorePath);
			this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

			this.keyStore.load(this.keyStoreIStream, keyStorePassword.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");

			tmf.init(this.keyStore);
			// Only the first trust manager from the factory is kept, and the check methods cast it
			// to X509TrustManager.
			this.tm = tmf.getTrustManagers()[0];
		} catch (SecurityException se) {
			se.printStackTrace();
			throw se;
		} finally {
			// The stream is closed whether loading succeeded or threw.
			if (this.keyStoreIStream != null)
				this.keyStoreIStream.close();
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		((X509TrustManager) this.tm).checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		((X509TrustManager) this.tm).checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		X509Certificate[] ret = null;
		try {
			// KeyStore.getCertificate returns null for an unknown alias, so the array can hold a
			// single null entry; on KeyStoreException the method returns null instead of an array.
			ret = new X509Certificate[] { (X509Certificate) this.keyStore
					.getCertificate("bonc_sso_server") };
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
