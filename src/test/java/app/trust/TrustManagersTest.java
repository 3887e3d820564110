/*
 * Checks which hosts TrustManagers routes to its combined managers, and how its three server
 * checks accept or refuse certificate chains. Certificates load once per class from test
 * resources. The pinned root is read by reflection from TrustManagers' pinnedCertificates field,
 * so the tests follow whatever certificate that array holds first. Every check call passes the
 * same auth type, so only the chain varies, except where argument validation is tested.
 */
package app.trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrustManagersTest {

	private static X509Certificate hashCert;
	private static X509Certificate plainCert;
	private static X509Certificate caRoot;

	private final X509TrustManager pinnedCheck = new TrustManagers.MyTrustManager();
	/**
	 * These are the first entries of TrustManagers' static arrays, so every test instance checks
	 * the same shared objects.
	 */
	private final X509TrustManager hashCheck = (X509TrustManager) TrustManagers.pinnedManagers[0];
	private final X509TrustManager comboCheck = (X509TrustManager) TrustManagers.combinedManagers[0];

	@BeforeClass
	public static void loadCertificates() throws Exception {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		// Both PEM files must be on the test classpath.
		hashCert = (X509Certificate) factory.generateCertificate(TrustManagersTest.class.getResourceAsStream("/hash.pem"));
		plainCert = (X509Certificate) factory.generateCertificate(TrustManagersTest.class.getResourceAsStream("/plain.pem"));
		Field pinned = TrustManagers.class.getDeclaredField("pinnedCertificates");
		// Lets reflection read the field whatever its access modifier.
		pinned.setAccessible(true);
		// Passing null to get works because the field is static.
		caRoot = ((X509Certificate[]) pinned.get(null))[0];
	}

	@Test
	public void vendorAndPartnerHostsGetCombinedManagers() throws Exception {
		TrustManager[] system = new TrustManager[0];
		// assertSame requires the very array instance. The second URL shows that the host match
		// ignores letter case and port.
		assertSame(TrustManagers.combinedManagers, TrustManagers.chooseTrustManagers(new URL("https://api.vendor.example/"), system));
		assertSame(TrustManagers.combinedManagers, TrustManagers.chooseTrustManagers(new URL("https://WWW.Partner.Example:8443/"), system));
	}

	@Test
	public void otherHostsKeepSystemManagers() throws Exception {
		TrustManager[] system = new TrustManager[0];
		// Each host resembles a matched one but must return the given array unchanged.
		for (String other : new String[] { "https://example.com/", "https://vendor.example.org/", "https://example/" })
			assertSame(other, system, TrustManagers.chooseTrustManagers(new URL(other), system));
	}

	@Test
	public void chainHoldingPinnedRootIsTrusted() throws CertificateException {
		// Passing means no exception is thrown.
		pinnedCheck.checkServerTrusted(new X509Certificate[] { caRoot }, "ECDHE_ECDSA");
	}

	@Test
	public void certificateWithFittingHashIsTrustedAndEachCheckLogged() throws CertificateException {
		PrintStream stdout = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush sends each println straight to the buffer. The finally block restores
		// System.out even if the check throws.
		System.setOut(new PrintStream(log, true));
		try {
			hashCheck.checkServerTrusted(new X509Certificate[] { plainCert, hashCert }, "ECDHE_ECDSA");
		} finally {
			System.setOut(stdout);
		}
		String nl = System.lineSeparator();
		// One log line is expected per certificate, in chain order: plainCert fails the hash rule,
		// hashCert meets it.
		assertEquals("TRUSTMANAGER: HASH valid: NO" + nl + "TRUSTMANAGER: HASH valid: YES" + nl, log.toString());
	}

	@Test
	public void combinedCheckTrustsEitherRule() throws CertificateException {
		// The combined check accepts a chain that satisfies just one rule.
		comboCheck.checkServerTrusted(new X509Certificate[] { caRoot }, "ECDHE_ECDSA");
		comboCheck.checkServerTrusted(new X509Certificate[] { hashCert }, "ECDHE_ECDSA");
	}

	@Test
	public void eachCheckRefusesChainsItsRulesDoNotCover() {
		assertThrows(CertificateException.class, () -> pinnedCheck.checkServerTrusted(new X509Certificate[] { hashCert }, "ECDHE_ECDSA"));
		// a copy of the pinned root counts only if it signed the certificate before it
		assertThrows(CertificateException.class, () -> pinnedCheck.checkServerTrusted(new X509Certificate[] { plainCert, caRoot }, "ECDHE_ECDSA"));
		// The hash rule also refuses this chain, because neither certificate meets it.
		assertThrows(CertificateException.class, () -> hashCheck.checkServerTrusted(new X509Certificate[] { plainCert, caRoot }, "ECDHE_ECDSA"));
		// The combined check refuses a chain that neither rule accepts.
		assertThrows(CertificateException.class, () -> comboCheck.checkServerTrusted(new X509Certificate[] { plainCert, caRoot }, "ECDHE_ECDSA"));
	}

	@Test
	public void missingChainOrAuthTypeIsIllegal() {
		for (X509TrustManager check : new X509TrustManager[] { pinnedCheck, hashCheck, comboCheck }) {
			// A null or empty chain, or a null or empty auth type, must raise
			// IllegalArgumentException rather than CertificateException in all three checks.
			assertThrows(IllegalArgumentException.class, () -> check.checkServerTrusted(null, "ECDHE_ECDSA"));
			assertThrows(IllegalArgumentException.class, () -> check.checkServerTrusted(new X509Certificate[0], "ECDHE_ECDSA"));
			assertThrows(IllegalArgumentException.class, () -> check.checkServerTrusted(new X509Certificate[] { hashCert }, null));
			assertThrows(IllegalArgumentException.class, () -> check.checkServerTrusted(new X509Certificate[] { hashCert }, ""));
		}
	}
}
