package com.evvino.auth2.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evvino.aeolus.exception.ServiceException;
import com.evvino.auth2.client.facade.ClientEntry;
import com.evvino.auth2.client.utils.RSCallUtils;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.OAuth2Server;

/**
 * Job 4: the trust rules that loading ClientEntry installs, against self-signed certificates: "server" for another
 * host name, "other" for 127.0.0.1, so that only the trust check refuses it.
 */
class HttpsTrustTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void certificatesAndRules() throws Exception {
		for (String name : new String[] {"server", "other"}) {
			String store = dir.resolve(name + ".p12").toString();
			keytool("-genkeypair", "-alias", name, "-keyalg", "RSA", "-keystore", store, "-dname", "CN=" + name,
					"-ext", "server".equals(name) ? "SAN=dns:server.example.test" : "SAN=ip:127.0.0.1");
			keytool("-exportcert", "-rfc", "-alias", name, "-keystore", store, "-file", dir.resolve(name + ".cer").toString());
		}
		Class.forName(ClientEntry.class.getName()); // loading it installs the rules
	}

	static void keytool(String... args) throws Exception {
		// keytool's path, four store options, then args: 11 args give 16 entries, args starting at
		// index 5.
		String[] command = new String[args.length + 5];
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(new String[] {"-storetype", "PKCS12", "-storepass", "changeit"}, 0, command, 1, 4);
		System.arraycopy(args, 0, command, 5, args.length);
		// Exit code 0 is required; inheritIO shows keytool's output in the test log.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/** A resource call to a new server (a port of its own) with these settings; the server answers 401 to the unknown token. */
	static int callOverHttps(String keyStore, String trustCers, String trustAll) throws Exception {
		// Null leaves the key unset, since the previous call cleared it.
		if (trustCers != null) {
			System.setProperty(X509CertificateTrustManager.TRUST_CER_FILES, trustCers);
		}
		if (trustAll != null) {
			System.setProperty(X509CertificateTrustManager.TRUST_ALL_CER, trustAll);
		}
		OAuth2Server server = new OAuth2Server(0, "client", "secret", dir.resolve(keyStore + ".p12").toFile(), "changeit");
		try {
			// "never-issued" is not a token there, so a completed request always answers 401.
			return RSCallUtils.doGet(server.getUrl() + "/things", "never-issued", null).getResponseCode();
		} finally {
			server.stop();
			System.clearProperty(X509CertificateTrustManager.TRUST_CER_FILES);
			System.clearProperty(X509CertificateTrustManager.TRUST_ALL_CER);
		}
	}

	@Test
	void namedCertificateIsTrustedWhateverTheHostName() throws Exception {
		// Entries are separated by "|"; a listed file that does not exist must not stop server.cer
		// being trusted.
		assertEquals(401, callOverHttps("server", dir.resolve("missing.cer") + "|" + dir.resolve("server.cer"), null));
	}

	@Test
	void otherwiseTheCertificateIsRefused() {
		// Each row is key store, certificate list, trust-all: no setting, trust-all set to
		// "false", and a certificate that is not the server's.
		String[][] settings = {{"other", null, null}, {"other", null, "false"}, {"server", dir.resolve("other.cer").toString(), null}};
		for (String[] setting : settings) {
			ServiceException e = assertThrows(ServiceException.class, () -> callOverHttps(setting[0], setting[1], setting[2]));
			assertEquals("RSCall-GET", e.getCode());
		}
	}
}
