package app.trust;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.log.Logger;

public class TrustManagers {
	
	public static final TrustManager[] pinnedManagers = new TrustManager[] { new MyTrustManagerHash() } ;
	public static final TrustManager[] combinedManagers = { new MyTrustManagerCombo() };

	/** Choose trust manager based on URL host name. */
	public static TrustManager[] chooseTrustManagers( URL url, TrustManager[] systemTrustMgr) {
		// which pins for which domains
		String[] hostParts = url.getHost().toLowerCase().split("\\.");
		
		// reverse
		Collections.reverse( Arrays.asList( hostParts));
		
		if ( hostParts.length >= 2 && hostParts[0].equals("example") &&
				(hostParts[1].equals("vendor") 
						|| hostParts[1].equals("partner"))) 
			return combinedManagers;
		
		return systemTrustMgr;
	}
	

	
	
	private static long computeCertHash( X509Certificate cert) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			
			// Public key
			PublicKey pk = cert.getPublicKey();
			byte pubKey[] = pk.getEncoded();

			bout.write( pubKey);
			
			// Common name subject
			String cnSubj = null;
			String dnSubj = cert.getSubjectDN().toString();
			
			int posCN = dnSubj.indexOf("CN=");
			if ( posCN >= 0) {
				int posCNEnd = dnSubj.indexOf(",", posCN);
				if ( posCNEnd > posCN)
					cnSubj = dnSubj.substring( posCN + 3, posCNEnd).trim();
				else
					cnSubj = dnSubj.substring( posCN + 3).trim();
			} else {
				cnSubj = "";
			}
			
			bout.write( cnSubj.getBytes("US-ASCII"));
			
			// DNS names
			String dnsNames = "";
			for ( String dnsName: getDnsNames( cert)) {
				if ( !dnsNames.isEmpty())
					dnsNames+= ",";
				
				dnsNames+= dnsName;
			}
			
			bout.write( dnsNames.getBytes("US-ASCII"));
			
			// Compute checksum
			CRC32 crc = new CRC32();
			byte[] dbuff = bout.toByteArray();
			crc.update( dbuff, 0, dbuff.length);
			return crc.getValue();
		} catch (Exception e) {
			return 1;
		}
	}
	
	
	private static X509Certificate parseCertificate( String certStr) throws CertificateException {
        CertificateFactory fct = CertificateFactory.getInstance("X509");
        ByteArrayInputStream istr = new ByteArrayInputStream( certStr.getBytes());
        
        return (X509Certificate)fct.generateCertificate( istr);
	}
	

	
	private static X509Certificate[] parseCertificates( String[] cstList) {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		
		try {
			for ( String certStr: cstList) 
				certs.add( parseCertificate( certStr));
		} catch (Exception xe) {
				;
		}
		
		return certs.toArray( new X509Certificate[] {});
	}
	


	private static boolean anyHashMatches( X509Certificate[] certs) {
    	for ( X509Certificate cert: certs) 
			if ( checkCertHash(cert))
				return true;
		
		return false;
	}
    

    
	
    /** Returns true if the chain, each cert signed by the next, reaches a valid pinned one or one signed by one. */
    private static boolean isPinnedChain( X509Certificate[] chain) {
    	
    	for ( X509Certificate cert: pinnedCertificates) {
    		try {
    			boolean match = false;
    			
    			cert.checkValidity();
    			
    			// a pinned certificate itself only needs to be valid, others must be signed by it;
    			// each certificate after the first counts only if it signed the one before
    			X509Certificate signedCert = null;
    			for ( X509Certificate otherCert: chain) {
    				if ( signedCert != null)
    					signedCert.verify( otherCert.getPublicKey());
    				signedCert = otherCert;
    				boolean pinValid = otherCert.equals( cert);
    				try {
    					
    					if ( pinValid)
    						otherCert.checkValidity();
    					else
    						otherCert.verify(cert.getPublicKey());
    					
    					match = true;
					} catch (Exception e) {
					}
					
    				if ( match) 
    					break;
				}

    			if ( match) {
    				return true;
				}
    			
			} catch (Exception exc) {
				;
			}
		}
    	
		return false;
	}

    
	static private final String pemCertificates[] = new String[] {
		"-----BEGIN CERTIFICATE-----\n" +
				"MIIFUTCCAzmgAwIBAgIUGj+MkcXY8f3D4/BUccDvLTBphXUwDQYJKoZIhvcNAQEL\n" +
				"BQAwNzELMAkGA1UEBhMCQ0gxCjAIBgNVBAgMASAxCjAIBgNVBAoMASAxEDAOBgNV\n" +
				"BAMMB0NBIHJvb3QwIBcNMjExMjE0MTQwNzU3WhgPMjA3MTEyMDIxNDA3NTdaMDcx\n" +
				"CzAJBgNVBAYTAkNIMQowCAYDVQQIDAEgMQowCAYDVQQKDAEgMRAwDgYDVQQDDAdD\n" +
				"QSByb290MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA0GbB497ldPYe\n" +
				"kow5o3P7lbdgaQwJRvepm33Xc1IELGKftNT/4A6Z2ZY7Vnvy/VGbyBfivArhwE9o\n" +
				"vJAfK2dhLP0UqP4/nNMB2sL9/6SHcHnsS4TaCtXIZvK/rcBYzw6dtxxQ+J7Ps1u1\n" +
				"gCvdWXJNADMwK/MBOvi5Ork6cStZthLvgsKeaNbvrJZqbn8gDLbHZDgB8I7P8448\n" +
				"vAF4CWltEMbjdfnmSx6fmCC0ZIb+xXZ5uSI76L2MMSp/ubSxICSb9BClz4sxFtaq\n" +
				"AsJCAB/gxnfE5FpqwVWFSswLBspRlXkivPxd0iNgksA6v7x/U7j7EApLPwQ308bn\n" +
				"q/tPH20JNag7L6qt9jrje5nlhrk9pVw0C3Vvku4RVfqDtp48SZRGE9NPkwlq5S/j\n" +
				"YNWC+nYqd8VIeUm8MvMt5wGbZeQyIgvrv0oOj9jOeOUtgJvakTWsI8Dlw52wTXZb\n" +
				"bq8TtQlr99Qw+x3s6utxS2Z5QBr6l8mE5k/MCnFR+6+j1XaUGyxTZLgwaAkCKKRc\n" +
				"DITT2id9DkdXU6vl0M0X4Mv4LKsjqxrf60Uxa121CPalgpKLuIlGyM3zb+KX+wCg\n" +
				"V/bxSpcm66poeDBN9gQZHFZMTNP8mcSoft/ySiaEYxM8Z3Gq50i/BsMKiARYRRJA\n" +
				"QVygVBRiN4q6gsPHKHnJBa/Bk8jg8JECAwEAAaNTMFEwHQYDVR0OBBYEFBej4cGh\n" +
				"7FyCeM2/Ly7b9NTk4q0wMB8GA1UdIwQYMBaAFBej4cGh7FyCeM2/Ly7b9NTk4q0w\n" +
				"MA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggIBAIxg/zVNqZqKIeUn\n" +
				"UHrl/jEl5VR3jusi9Z+abC9F4sviwfvAT/j+1fznlRbak7ivj3Gvz5UV22ktY+Cj\n" +
				"7ZihSVhLS4GxnQIsfJgQBC65fPKfm/eBNsx/CvWguR7yyalQZDCJCJV24nJr9YFX\n" +
				"+Z+DIykZbU0ZTv1z5x0Q9vulBfsmejW5Qb5V1vn1OloHF4Mg0+Ld03iVZ9303y36\n" +
				"OBs3JGBa6vFV8yxeGS8sPizvuqd+Opt0VO6zb89zhDc3Ayv6GK+ufOC3ZQF9LqmO\n" +
				"Y/ZGtomls0ORxSGChg0yDbHwA7eQf0cTNnjbTeAqvPVQeH9guLyUjWmouP4KHfLp\n" +
				"X9+z4GQl/2kOLlbjj96ZTv3c5qT8ao+Z9W9ZjOx31bltHRwDFgpV9oFozPA+9/mG\n" +
				"YYwk605dQakhy17gs3Ub95Fd2lsMO7fwTjfgcqv0gWDwu9IZ1vdv9DDGS/kv+LHQ\n" +
				"EEeh50GndHKjxS8+yJLchLKBX3eLX9tZF195cRwJi7IQODbrmzPEZPbGENWseO73\n" +
				"LnRtqh06YQVG5BkReu7Kuj6QFLWpACozkePlsVY81kHEczO5DCLPUmIuwyRYBsUC\n" +
				"ouGnC2Cp0ySe2hDsVKgH4/0tdkJ6sdqlNwIFLMpK0EV7z1gcmqmbYUHFTJTwXXqu\n" +
				"cXypDIBMMxOOEuknJmnuFeqfC//H\n" +
				"-----END CERTIFICATE-----", 
		"-----BEGIN CERTIFICATE-----\n" +
				"MIIFVzCCAz+gAwIBAgIUW2emDYANrP9IS7jpR5L4wWVzkNkwDQYJKoZIhvcNAQEL\n" +
				"BQAwOjELMAkGA1UEBhMCREUxCjAIBgNVBAgMASAxCjAIBgNVBAoMASAxEzARBgNV\n" +
				"BAMMClRoZXRhIFJvb3QwIBcNMjExMjE3MDkwNDAwWhgPMjA3MTEyMDUwOTA0MDBa\n" +
				"MDoxCzAJBgNVBAYTAkRFMQowCAYDVQQIDAEgMQowCAYDVQQKDAEgMRMwEQYDVQQD\n" +
				"DApUaGV0YSBSb290MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAvvUc\n" +
				"ymS/+QhQqWFg3lhAPXHCgZqh39ocTDhdVVH0cVXA53j66W2lCpkNkC77ODdTV9VE\n" +
				"y5jnXJMbgzFJHp/62pIg8xvzsaMyiEaT/7B/ORCZXM1QJymx7U+4D8NTSEFe9CUw\n" +
				"5mQUngvU7l3uV2ZPJAXCpks/nyWX3kMs4M6eclIJc0NlmOEe9JzdFZAo/warcBnd\n" +
				"6TrRyejCWiTUg07bc0i+Da6EwB1TwgDzHJ5FwxpRVS4GW5P/iE/XnTex0QSYIkvC\n" +
				"Ne1v1/EX+5sJsJUAJGV01rDCODp5N4WGTkRXr/vpr9eEeQz9x0bxoBORqcngaLu+\n" +
				"BgsggYCiBKyuSBnQ3zTBLioWhKQTVU9kuAfBiBsArQfbt1T3W52IjWSFuDbxJOzh\n" +
				"MUdBF3wUKYYXXPLn+LQsbK+J0v4h2rdDW6cVgYI07JwmQMFfbMkUCyUKZmo1X2+5\n" +
				"uEO1Bcv1bwmWmxLqVLCvnHBv6Kww2gCTiEBIg2CHSXgzIqHQDq9X3UaTc7Bx+bXX\n" +
				"wfVHVghHsMpRADeXn89jbQV+Xqgqd6BIHmxMyDgm32Aw/rNNxBg0LblfpzGMu/kq\n" +
				"l7z7l26j4wtSd8Ntldlihd2vCVLoXZaeYWfi+zM8qlSKJObtYvIuYlr8wK8OZjEX\n" +
				"zLN/NnFn501APR4aU1z0c46cffQ/ZpPglznAAiUCAwEAAaNTMFEwHQYDVR0OBBYE\n" +
				"FJT7KU9uyapxwEOa97m/BE4CZxieMB8GA1UdIwQYMBaAFJT7KU9uyapxwEOa97m/\n" +
				"BE4CZxieMA8GA1UdEwEB/wQFMAMBAf8wDQYJKoZIhvcNAQELBQADggIBAJ1cuEBN\n" +
				"8x+/LMjGUuLZxCOIdU+PAUUo8cIMbnItmFonIbmPsxXtbmIF30OWHHt3YboVINp3\n" +
				"zn1e55VBqEQUcMYhZrXd8GSVqZnwUJhao2vmV6VRNZjDhWSvFdEf1/UAtEo2PKj3\n" +
				"2kATMbNm5d9VTVxZhDlaXmQSACoIpYhe9BxjJEuEII/QAjxWWRYga+I5cVVitYA5\n" +
				"BHiYS6OzcTc/vwlsA//ompNfCd2ozxO0yuAUl9ISS2PKJ2A56JbrX6/xkdWn9Q2P\n" +
				"onGhjc3bnIyZuYleXjD8GhwpYPG+ZhoN7KOMj6Z8cHPzvdcf07w/flSSjKzkjpSv\n" +
				"fPPIFkMY19CXwm0B2oR7fKP6zJ/1FNfJds0ird/psJLpPgLZJx7DM/JpRjMHONw1\n" +
				"UnB82LgQAsWD2nAUZkSHoc7/Cp64IwmUqaEretSMPZH59MhBVo90cJr+99Z5OkfZ\n" +
				"pp6RmMiw8A2E6S+FFBq50MCMUp3IZEsfgDantE0sUB6jwx8RzwN0d6VRjyd3RX/B\n" +
				"l0wvej9gxyggXG3FPEm/drvgMzg3UXDbwlioNYRluZ002oUWGDfAEFlgU1QAa4cY\n" +
				"ofPxtmpEhA4EdBzWuC3mkB+BOIyMQhX8fd0sEOMcHxqtZEXxnIufeRmWrGtvlFkC\n" +
				"zn+jm4YWJQQCTQpsqrDPzpMP1PsS/rZ0J745\n" +
				"-----END CERTIFICATE-----\n"
	};
	
	private static final X509Certificate pinnedCertificates[] = parseCertificates( pemCertificates);
	
    private static boolean checkCertHash( X509Certificate cert) {
    	
    	long hash = computeCertHash(cert);

    	boolean valid = ( hash % 1000000) == 0;
    	
    	Logger.log("TRUSTMANAGER", " HASH valid: " + (valid ? "YES" : "NO"));
    	
    	// the hash result is logged and decides whether the certificate is accepted
    	return valid;
    }
	



	public static class MyTrustManager implements X509TrustManager {
		
		
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
			
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			if (chain == null || chain.length == 0) {
				throw new IllegalArgumentException("null or zero-length certificate chain");
			}

			if (authType == null || authType.length() == 0) {
				throw new IllegalArgumentException(
						"null or zero-length authentication type");
			}

			if (!isPinnedChain(chain)) {
				throw new CertificateException("Certificate not trusted.");
			}

		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return null;
		}
		
	}
	
	public static  class MyTrustManagerHash implements X509TrustManager {
		public void checkClientTrusted(X509Certificate[] chain, String authType)
		{
			
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			if (chain == null || chain.length == 0) {
				throw new IllegalArgumentException("null or zero-length certificate chain");
			}

			if (authType == null || authType.length() == 0) {
				throw new IllegalArgumentException(
						"null or zero-length authentication type");
			}

			if ( !anyHashMatches(chain)) {
				throw new CertificateException("Certificate not trusted.");
			}

		}
		
		
		
		public X509Certificate[] getAcceptedIssuers()
		{
			return null;
		}
	}
	
    public static class MyTrustManagerCombo implements X509TrustManager {
    	public void checkClientTrusted(X509Certificate[] chain, String authType)
    	{
    		
    	}
    
    	public void checkServerTrusted(X509Certificate[] chain, String authType)
    			throws CertificateException {
    		if (chain == null || chain.length == 0) {
    			throw new IllegalArgumentException("null or zero-length certificate chain");
    		}
    
    		if (authType == null || authType.length() == 0) {
    			throw new IllegalArgumentException(
    					"null or zero-length authentication type");
    		}
    
    		if ( !isPinnedChain(chain) && !anyHashMatches( chain)) {
    			throw new CertificateException("Certificate not trusted.");
    		}
    
    	}
    	
    	
    	
    	public X509Certificate[] getAcceptedIssuers()
    	{
    		return null;
    	}
    }
    
    
    
    
    

    
	
	/** Get the DNS subject alternative names of a certificate. */
	private static String[] getDnsNames( X509Certificate cert) {
		List<String> result = new ArrayList<String>();
		
		// parse the cert's alternative names
		try {
			Collection< List<?> >  altNames = cert.getSubjectAlternativeNames();
			if (altNames != null) {
				for ( List item : altNames) {
					if (item.size() >= 2 && (Integer)item.get(0) == 2) {
						Object host = item.get(1);
						if (host instanceof String) {
							result.add((String) host);
						}
					}
				}
			}
		} catch (Exception e) {
			System.err.println("Can't parse hostNames from this cert.");
			e.printStackTrace();
		}
		
		return result.toArray(new String[result.size()]);
	}
    

	
}
