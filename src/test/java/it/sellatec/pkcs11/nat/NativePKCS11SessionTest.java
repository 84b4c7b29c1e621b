/*
 * Exercises the session operations against the logged-in read-write session from TokenTest.
 * Results are checked against the JDK's own SHA-256, one-part output against multi-part output,
 * and key against key through ECB encryption of one block. Operations the module does not support
 * are checked only through the refusal code it returns, which shows that each call reaches it.
 */
package it.sellatec.pkcs11.nat;

import static org.junit.jupiter.api.Assertions.*;
import static sun.security.pkcs11.wrapper.PKCS11Constants.*;
import static sun.security.pkcs11.wrapper.PKCS11Exception.CKR_PIN_INCORRECT;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;

import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import sun.security.pkcs11.wrapper.CK_ECDH1_DERIVE_PARAMS;

class NativePKCS11SessionTest extends TokenTest {
	// Codes with which SoftHSM itself refuses calls
	static final long ARGUMENTS_BAD = 0x7, FUNCTION_NOT_PARALLEL = 0x51, FUNCTION_NOT_SUPPORTED = 0x54, SESSION_HANDLE_INVALID = 0xB3;
	/**
	 * Exactly 16 bytes, one AES block, so ECB needs no padding.
	 */
	static final byte[] BLOCK = "sixteen byte msg".getBytes();

	PKCS11Object aesKey() throws CapiPKCS11Exception {
		// Makes a 16-byte AES key that can encrypt, decrypt, wrap and unwrap; it is extractable
		// and not sensitive, so wrapKey can export it.
		return session.generateKey(CKM_AES_KEY_GEN, null, new long[] { CKA_VALUE_LEN, CKA_ENCRYPT, CKA_DECRYPT, CKA_WRAP, CKA_UNWRAP, CKA_EXTRACTABLE, CKA_SENSITIVE },
				new Object[] { 16L, true, true, true, true, true, false });
	}

	PKCS11Object[] keyPair(long mechanism, long[] publicTypes, Object[] publicValues, long privateUsage) throws CapiPKCS11Exception {
		// The private key gets only one attribute, the usage set to true, such as CKA_SIGN or
		// CKA_DERIVE.
		return session.generateKeyPair(mechanism, null, publicTypes, publicValues, new long[] { privateUsage }, new Object[] { true });
	}

	PKCS11Object[] rsaKeyPair() throws CapiPKCS11Exception {
		// A 1024-bit modulus gives 128-byte signatures, the size the sign tests check.
		return keyPair(CKM_RSA_PKCS_KEY_PAIR_GEN, new long[] { CKA_MODULUS_BITS, CKA_PUBLIC_EXPONENT, CKA_VERIFY }, new Object[] { 1024L, new byte[] { 1, 0, 1 }, true }, CKA_SIGN);
	}

	byte[] encryptBlock(PKCS11Object key) throws CapiPKCS11Exception {
		// The ECB output depends only on the key and the block, so equal outputs mean equal key
		// values.
		session.encryptInit(CKM_AES_ECB, null, key);
		byte[] out = new byte[16];
		assertEquals(16, session.encrypt(BLOCK, 0, 16, out, 0, 16));
		return out;
	}

	@Test
	void opensReadWriteAndReadOnlySessions() throws Exception {
		NativePKCS11Slot slot = (NativePKCS11Slot) session.getSlot();
		// The shared session starts read-write and logged in as user.
		assertEquals(slot.slotID, session.getInfo().getSlotID());
		assertEquals(CKS_RW_USER_FUNCTIONS, session.getInfo().getState());
		assertEquals(CKF_RW_SESSION, session.getInfo().getFlags() & CKF_RW_SESSION);
		// A second session on the same slot shares the login, so it reports the read-only user
		// state.
		PKCS11Session readOnly = slot.openSession(false);
		assertEquals(CKS_RO_USER_FUNCTIONS, readOnly.getInfo().getState());
		assertEquals(0, readOnly.getInfo().getFlags() & CKF_RW_SESSION);
		readOnly.close();
		assertCode(SESSION_HANDLE_INVALID, readOnly::getInfo);
	}

	@Test
	void logsInAndOutAsUserAndSO() throws Exception {
		session.logout();
		assertEquals(CKS_RW_PUBLIC_SESSION, session.getInfo().getState());
		// A wrong PIN yields CKR_PIN_INCORRECT and leaves the session public.
		assertCode(CKR_PIN_INCORRECT, () -> session.login(true, "0000"));
		session.login(false, SO_PIN);
		assertEquals(CKS_RW_SO_FUNCTIONS, session.getInfo().getState());
		session.logout();
		// A null PIN is answered with ARGUMENTS_BAD, so the call reaches the module but no
		// authentication path is offered.
		assertCode(ARGUMENTS_BAD, () -> session.loginAuthPath(true));
	}

	@Test
	void initializesAndChangesPIN() throws Exception {
		session.logout();
		// initPIN needs the security-officer login.
		session.login(false, SO_PIN);
		session.initPIN("1111");
		session.logout();
		session.login(true, "1111");
		session.setPIN("1111", "2222");
		session.logout();
		assertCode(CKR_PIN_INCORRECT, () -> session.login(true, "1111"));
		session.login(true, "2222");
		// Sets the PIN back to TokenTest's PIN and logs back in as user.
		session.setPINellips("2222".getBytes(), PIN.getBytes());
		session.logout();
		session.login(true, PIN);
	}

	@Test
	void encryptsAndDecryptsInOneAndSeveralParts() throws Exception {
		PKCS11Object key = aesKey();
		// The 35-byte text pads to 48 bytes; parts starts 4 bytes in to test output offsets, and
		// its 68 bytes leave 64 bytes of room.
		byte[] iv = new byte[16], plain = "a message longer than one AES block".getBytes(), single = new byte[64], parts = new byte[68];
		session.encryptInit(CKM_AES_CBC_PAD, iv, key);
		int length = session.encrypt(plain, 0, plain.length, single, 0, single.length);
		assertEquals(48, length);
		session.encryptInit(CKM_AES_CBC_PAD, iv, key);
		// Splitting at 20 bytes checks that update output, which may lag behind the input, adds up
		// with final to the one-part result.
		int written = session.encryptUpdate(plain, 0, 20, parts, 4);
		written += session.encryptUpdate(plain, 20, plain.length - 20, parts, 4 + written);
		written += session.encryptFinal(parts, 4 + written);
		assertArrayEquals(Arrays.copyOf(single, length), Arrays.copyOfRange(parts, 4, 4 + written));

		byte[] back = new byte[64];
		session.decryptInit(CKM_AES_CBC_PAD, iv, key);
		assertArrayEquals(plain, Arrays.copyOf(back, session.decrypt(single, 0, length, back, 0, back.length)));
		session.decryptInit(CKM_AES_CBC_PAD, iv, key);
		// 30 + 18 ciphertext bytes, split off block boundaries, cover the 48 bytes written.
		int read = session.decryptUpdate(parts, 4, 30, back, 0);
		read += session.decryptUpdate(parts, 34, 18, back, read);
		read += session.decryptFinal(back, read);
		assertArrayEquals(plain, Arrays.copyOf(back, read));
	}

	@Test
	void digestsInOneAndSeveralPartsAndDigestsAKey() throws Exception {
		// out has 40 bytes, so the 32-byte digest fits at offset 8.
		byte[] data = "digest me".getBytes(), expected = MessageDigest.getInstance("SHA-256").digest(data), out = new byte[40];
		session.digestInit((int) CKM_SHA256, null);
		assertEquals(32, session.digest(data, 0, data.length, out, 8));
		assertArrayEquals(expected, Arrays.copyOfRange(out, 8, 40));
		session.digestInit((int) CKM_SHA256, null);
		session.digestUpdate(data, 0, 4);
		session.digestUpdate(data, 4, data.length - 4);
		assertEquals(32, session.digestFinal(out, 0));
		assertArrayEquals(expected, Arrays.copyOf(out, 32));

		// A secret key whose value is BLOCK; digestKey must give the same hash as hashing BLOCK
		// directly.
		PKCS11Object key = session.createObject(new long[] { CKA_CLASS, CKA_KEY_TYPE, CKA_VALUE, CKA_SENSITIVE, CKA_EXTRACTABLE }, new Object[] { CKO_SECRET_KEY, CKK_AES, BLOCK, false, true });
		session.digestInit((int) CKM_SHA256, null);
		session.digestKey(key);
		session.digestFinal(out, 0);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(BLOCK), Arrays.copyOf(out, 32));
	}

	@Test
	void signsAndVerifiesInOneAndSeveralParts() throws Exception {
		PKCS11Object[] keys = rsaKeyPair();
		byte[] data = "sign me".getBytes(), changed = "sign me!".getBytes(), parts = new byte[132];
		// keys[1] is the private key returned by generateKeyPair.
		session.signInit(CKM_SHA256_RSA_PKCS, null, keys[1]);
		byte[] signature = session.sign(data);
		session.signInit(CKM_SHA256_RSA_PKCS, null, keys[1]);
		session.signUpdate(data, 0, 3);
		session.signUpdate(data, 3, data.length - 3);
		// 132 is the offset of 4 plus 128 signature bytes.
		assertEquals(128, session.signFinal(parts, 4));
		assertArrayEquals(signature, Arrays.copyOfRange(parts, 4, 132));

		session.verifyInit((int) CKM_SHA256_RSA_PKCS, null, keys[0]);
		assertTrue(session.verify(data, 0, data.length, parts, 4, 128));
		session.verifyInit((int) CKM_SHA256_RSA_PKCS, null, keys[0]);
		// Changed data gives false, not an exception.
		assertFalse(session.verify(changed, 0, changed.length, signature, 0, 128));
		session.verifyInit((int) CKM_SHA256_RSA_PKCS, null, keys[0]);
		session.verifyUpdate(data, 0, data.length);
		assertTrue(session.verifyFinal(signature, 0, 128));
		session.verifyInit((int) CKM_SHA256_RSA_PKCS, null, keys[0]);
		session.verifyUpdate(data, 0, data.length);
		// Passing only 64 of the 128 signature bytes also yields false.
		assertFalse(session.verifyFinal(signature, 0, 64));
	}

	@Test
	void signAndVerifyWithRecoveryReachTheModule() throws Exception {
		PKCS11Object[] keys = rsaKeyPair();
		byte[] in = new byte[16], out = new byte[128];
		// FUNCTION_NOT_SUPPORTED comes from the module, which shows the call got through.
		assertCode(FUNCTION_NOT_SUPPORTED, () -> session.signRecoverInit((int) CKM_RSA_PKCS, null, keys[1]));
		assertCode(FUNCTION_NOT_SUPPORTED, () -> session.signRecover(in, 0, 16, out, 0));
		assertCode(FUNCTION_NOT_SUPPORTED, () -> session.verifyRecoverInit((int) CKM_RSA_PKCS, null, keys[0]));
		assertCode(FUNCTION_NOT_SUPPORTED, () -> session.verifyRecover(out, 0, 128, in, 0));
	}

	@Test
	void dualFunctionUpdatesReachTheModule() {
		byte[] in = new byte[16], out = new byte[128];
		assertCode(FUNCTION_NOT_SUPPORTED, () -> session.digestEncryptUpdate(in, 0, 16, out, 0));
		assertCode(FUNCTION_NOT_SUPPORTED, () -> session.decryptDigestUpdate(in, 0, 16, out, 0));
		assertCode(FUNCTION_NOT_SUPPORTED, () -> session.signEncryptUpdate(in, 0, 16, out, 0));
		assertCode(FUNCTION_NOT_SUPPORTED, () -> session.decryptVerifyUpdate(in, 0, 16, out, 0));
	}

	@Test
	void functionStatusAndCancelReachTheModule() {
		// The module runs no functions in parallel, so both calls report FUNCTION_NOT_PARALLEL,
		// which check turns into an exception.
		assertCode(FUNCTION_NOT_PARALLEL, session::getFunctionStatus);
		assertCode(FUNCTION_NOT_PARALLEL, session::cancelFunction);
	}

	@Test
	void operationStateReachesTheModule() {
		assertCode(FUNCTION_NOT_SUPPORTED, session::getOperationState);
		assertCode(FUNCTION_NOT_SUPPORTED, () -> session.setOperationState(new byte[16], null, null));
	}

	@Test
	void generatesKeys() throws Exception {
		// CKA_VALUE_LEN comes back as a Long.
		assertEquals(16L, aesKey().getAttributeValue(CKA_VALUE_LEN));
		PKCS11Object[] keys = rsaKeyPair();
		assertEquals(CKO_PUBLIC_KEY, keys[0].getAttributeValue(CKA_CLASS));
		assertEquals(CKO_PRIVATE_KEY, keys[1].getAttributeValue(CKA_CLASS));
	}

	@Test
	void wrapsAndUnwrapsAKey() throws Exception {
		PKCS11Object wrappingKey = aesKey(), key = aesKey();
		byte[] wrapped = session.wrapKey(CKM_AES_KEY_WRAP, null, wrappingKey, key);
		PKCS11Object unwrapped = session.unwrapKey(CKM_AES_KEY_WRAP, wrappingKey, wrapped, new long[] { CKA_CLASS, CKA_KEY_TYPE, CKA_ENCRYPT }, new Object[] { CKO_SECRET_KEY, CKK_AES, true });
		// Equal ECB output shows that the unwrapped key has the original key's value.
		assertArrayEquals(encryptBlock(key), encryptBlock(unwrapped));
	}

	@Test
	void derivesAKeyByECDH() throws Exception {
		byte[] p256 = { 6, 8, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 3, 1, 7 };
		// Both pairs use the same p256 parameters as CKA_EC_PARAMS.
		PKCS11Object[] a = keyPair(CKM_EC_KEY_PAIR_GEN, new long[] { CKA_EC_PARAMS }, new Object[] { p256 }, CKA_DERIVE);
		PKCS11Object[] b = keyPair(CKM_EC_KEY_PAIR_GEN, new long[] { CKA_EC_PARAMS }, new Object[] { p256 }, CKA_DERIVE);
		byte[][] cipherTexts = new byte[2][];
		for (int i = 0; i < 2; i++) {
			PKCS11Object[] own = i == 0 ? a : b, other = i == 0 ? b : a;
			// Each side combines its own private key with the other's public point under CKD_NULL,
			// so both sides derive the same 16-byte key.
			CK_ECDH1_DERIVE_PARAMS parameters = new CK_ECDH1_DERIVE_PARAMS(CKD_NULL, null, (byte[]) other[0].getAttributeValue(CKA_EC_POINT));
			cipherTexts[i] = encryptBlock(session.deriveKey((int) CKM_ECDH1_DERIVE, parameters, own[1], new int[] { (int) CKA_CLASS, (int) CKA_KEY_TYPE, (int) CKA_VALUE_LEN, (int) CKA_ENCRYPT },
					new Object[] { CKO_SECRET_KEY, CKK_AES, 16L, true }));
		}
		assertArrayEquals(cipherTexts[0], cipherTexts[1]);
		// The encrypted block must differ from the plaintext.
		assertFalse(Arrays.equals(BLOCK, cipherTexts[0]));
	}

	@Test
	void seedsAndGeneratesRandomIntoTheRangeAsked() throws Exception {
		// Seeds with the 8 bytes of BLOCK that start at offset 2.
		session.seedRandom(BLOCK, 2, 8);
		byte[] before = new byte[48];
		Arrays.fill(before, (byte) 0x55);
		byte[] buffer = before.clone();
		session.generateRandom(buffer, 8, 32);
		// The 0x55 fill must survive outside bytes 8 to 39 and be replaced inside them.
		assertTrue(Arrays.equals(before, 0, 8, buffer, 0, 8));
		assertTrue(Arrays.equals(before, 40, 48, buffer, 40, 48));
		assertFalse(Arrays.equals(before, 8, 40, buffer, 8, 40));
	}
}
