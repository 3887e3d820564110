/*
 * Builds a TLS context whose trust managers come from TrustManagers.chooseTrustManagers for the
 * target URL. It starts from the platform's default trust managers, then requests the URL through
 * that context and prints the status line.
 */
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.trust.TrustManagers;

/** Opens an HTTPS URL with the trust managers TrustManagers chooses for its host and prints the response. */
public class Fetch {

	public static void main( String[] args) throws Exception {
		URL url = new URL( args[0]);

		TrustManagerFactory factory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trust store.
		factory.init( (KeyStore) null);

		SSLContext context = SSLContext.getInstance( "TLS");
		context.init( null, TrustManagers.chooseTrustManagers( url, factory.getTrustManagers()), null);

		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		// Must precede getResponseCode, which opens the connection.
		conn.setSSLSocketFactory( context.getSocketFactory());
		System.out.println( conn.getResponseCode() + " " + conn.getResponseMessage());
	}
}
