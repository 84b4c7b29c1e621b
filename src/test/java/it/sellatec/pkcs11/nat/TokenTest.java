/*
 * Sets up a fresh SoftHSM token once per test JVM, in the static initializer, before any subclass
 * test runs. Each test then loads the module, opens a session on the first slot with a token and
 * logs in; afterwards close releases them in reverse order.
 */
package it.sellatec.pkcs11.nat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Session;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

/**
 * Makes a new SoftHSM token under target/ for this test JVM; each test gets a read-write session logged in as user.
 */
abstract class TokenTest {
	static final String LIBRARY = "/usr/lib/softhsm/libsofthsm2.so", PIN = "1234", SO_PIN = "5678";

	static {
		try {
			// A new temporary directory per run means token files from earlier runs are never
			// reused.
			Path tokens = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "tokens");
			// Overwrites the file that SOFTHSM2_CONF names; if that variable is unset, Path.of
			// fails and class initialization aborts.
			Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")), "directories.tokendir = " + tokens.toAbsolutePath() + "\n");
			Process init = new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", "test", "--so-pin", SO_PIN, "--pin", PIN).inheritIO().start();
			// A nonzero exit from the tool means no usable token, so class initialization fails.
			if (init.waitFor() != 0) {
				throw new IllegalStateException("softhsm2-util failed");
			}
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	NativePKCS11 pkcs11;
	PKCS11Session session;

	static NativePKCS11 load() throws Exception {
		return NativePKCS11.getInstance(LIBRARY, true);
	}

	@BeforeEach
	void open() throws Exception {
		pkcs11 = load();
		session = pkcs11.getSlotList(true)[0].openSession(true);
		session.login(true, PIN);
	}

	@AfterEach
	void close() throws Exception {
		session.close();
		// Balances the load in open, so the reference count returns to its value before the test.
		pkcs11.unloadLibrary();
	}

	static void assertCode(long code, Executable call) {
		// assertThrows returns the thrown exception, so its error code can be compared with the
		// expected one.
		assertEquals(code, assertThrows(CapiPKCS11Exception.class, call).getErrorCode());
	}
}
