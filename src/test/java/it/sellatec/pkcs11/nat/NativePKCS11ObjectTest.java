/*
 * Tests object creation, search, attribute changes, copying, destruction and sizing on the session
 * inherited from TokenTest. Helpers create data objects, run a whole search from init to final,
 * and read labels back.
 */
package it.sellatec.pkcs11.nat;

import static org.junit.jupiter.api.Assertions.*;
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class NativePKCS11ObjectTest extends TokenTest {
	static final long OBJECT_HANDLE_INVALID = 0x82;

	/**
	 * The template sets no CKA_TOKEN, so the object lives only as long as the session.
	 */
	PKCS11Object data(String label, byte[] value) throws CapiPKCS11Exception {
		return session.createObject(new long[] { CKA_CLASS, CKA_LABEL, CKA_VALUE }, new Object[] { CKO_DATA, label, value });
	}

	/**
	 * The second findObject must return nothing, so every search here must fit in one batch of at
	 * most 100 handles.
	 */
	PKCS11Object[] find(long[] types, Object... values) throws CapiPKCS11Exception {
		session.findObjectsInit(types, values);
		PKCS11Object[] found = session.findObject();
		assertEquals(0, session.findObject().length);
		session.findObjectsFinal();
		return found;
	}

	static String label(PKCS11Object object) throws CapiPKCS11Exception {
		// The wrapper returns CKA_LABEL as a char array.
		return new String((char[]) object.getAttributeValue(CKA_LABEL));
	}

	@Test
	void createsAndFindsObjects() throws Exception {
		data("one", new byte[] { 1 });
		data("two", new byte[] { 2 });
		// Class alone matches both data objects, and adding the label narrows the result to one.
		assertEquals(2, find(new long[] { CKA_CLASS }, CKO_DATA).length);
		PKCS11Object[] found = find(new long[] { CKA_CLASS, CKA_LABEL }, CKO_DATA, "one");
		assertEquals(1, found.length);
		assertArrayEquals(new byte[] { 1 }, (byte[]) found[0].getAttributeValue(CKA_VALUE));
		assertEquals(0, find(new long[] { CKA_LABEL }, "none").length);
	}

	@Test
	void installsACertificate() throws Exception {
		Path store = Path.of("target/certificate.p12");
		// The store is deleted first, since keytool fails when the alias already exists in it.
		Files.deleteIfExists(store);
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		// Runs the JDK's own keytool to make an EC key pair with a self-signed certificate; an
		// exit code of 0 means success.
		assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "EC", "-alias", "c", "-dname", "CN=Test", "-keystore", store.toString(), "-storepass", "secret")
				.start().waitFor());
		X509Certificate certificate = (X509Certificate) KeyStore.getInstance(store.toFile(), "secret".toCharArray()).getCertificate("c");
		session.installCertificate(certificate.getEncoded(), 7, "certificate", certificate.getSubjectX500Principal().getName(),
				certificate.getIssuerX500Principal().getName(), certificate.getSerialNumber().toString());
		PKCS11Object[] found = find(new long[] { CKA_CLASS, CKA_LABEL }, CKO_CERTIFICATE, "certificate");
		assertEquals(1, found.length);
		assertArrayEquals(certificate.getEncoded(), (byte[]) found[0].getAttributeValue(CKA_VALUE));
	}

	@Test
	void readsChangesCopiesDestroysAndSizesObjects() throws Exception {
		// SoftHSM lets a key's label and id change, but only a data object's label
		PKCS11Object first = session.createObject(new long[] { CKA_CLASS, CKA_KEY_TYPE, CKA_SENSITIVE, CKA_EXTRACTABLE, CKA_LABEL, CKA_VALUE }, new Object[] { CKO_SECRET_KEY, CKK_AES, false, true, "first", new byte[16] });
		assertEquals("first", label(first));
		assertArrayEquals(new byte[16], (byte[]) first.getAttributeValue(CKA_VALUE));
		first.setAttributeValue(CKA_LABEL, "renamed");
		assertEquals("renamed", label(first));
		first.setAttributeValues(new long[] { CKA_LABEL, CKA_ID }, new Object[] { "again", new byte[] { 3 } });
		assertEquals("again", label(first));
		assertArrayEquals(new byte[] { 3 }, (byte[]) first.getAttributeValue(CKA_ID));

		PKCS11Object copy = first.copy(new long[] { CKA_LABEL }, new Object[] { "copy" });
		// The copy is a second secret key next to first.
		assertEquals(2, find(new long[] { CKA_CLASS }, CKO_SECRET_KEY).length);
		copy.destroy();
		PKCS11Object[] left = find(new long[] { CKA_CLASS }, CKO_SECRET_KEY);
		assertEquals(1, left.length);
		assertEquals("again", label(left[0]));
		// The destroyed copy's handle is refused with OBJECT_HANDLE_INVALID.
		assertCode(OBJECT_HANDLE_INVALID, () -> copy.getAttributeValue(CKA_LABEL));
		// For this token, the size of the key is expected to be reported as -1.
		assertEquals(-1, first.size());
	}
}
