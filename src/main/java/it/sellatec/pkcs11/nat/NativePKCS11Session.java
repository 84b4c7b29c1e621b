/*
 * Implements a PKCS#11 session over the JDK's internal wrapper, using the handle returned when the
 * slot opened it. Most methods go through call or run, which turn wrapper exceptions into
 * CapiPKCS11Exception. PIN changes, dual-function updates, function status and cancel go instead
 * through ExtraFunctionPointer, and check turns its raw CK_RV into an exception. Multi-part
 * operations keep their state in the module, so an Init call must come before the matching
 * one-part call or before the updates and final. Returned handles are wrapped as
 * NativePKCS11Object bound to this session, and handle turns them back into handles.
 */
package it.sellatec.pkcs11.nat;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import com.sun.jna.ptr.LongByReference;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11SessionInfo;
import it.sellatec.pkcs11.PKCS11Slot;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Sessione PKCS11 della libreria nativa
 *
 */
public class NativePKCS11Session extends PKCS11Session {
	// Slot che ha aperto la sessione
	private final NativePKCS11Slot slot;

	// Handle della sessione
	protected long sessionID;

	// Chiamata al wrapper del JDK
	interface Call<T> {
		T run() throws Exception;
	}

	/**
	 * Void counterpart of Call; run adapts it to call by returning null.
	 */
	private interface Run {
		void run() throws Exception;
	}

	/**
	 * Costruttore
	 */
	protected NativePKCS11Session(NativePKCS11Slot slot, long sessionID) {
		// The handle is not checked here; a closed or wrong handle only fails once the module is
		// called with it.
		this.slot = slot;
		this.sessionID = sessionID;
	}

	/**
	 * Libreria cui appartiene la sessione
	 */
	NativePKCS11 getNativePKCS11() {
		// The wrapper and the extra function pointer are both reached through this library, so
		// every call goes to the module that opened the slot.
		return slot.pkcs11;
	}

	/**
	 * Esegue una chiamata: PKCS11Exception mantiene il codice del token, le altre eccezioni hanno codice 0
	 */
	static <T> T call(Call<T> call) throws CapiPKCS11Exception {
		// The PKCS11Exception clause comes first so the module's CK_RV is carried into the new
		// exception. Runtime failures, such as a bad array index from a wrong offset, are also
		// caught because Exception covers RuntimeException.
		try {
			return call.run();
		} catch (PKCS11Exception ex) {
			throw new CapiPKCS11Exception(ex.getMessage(), ex, ex.getErrorCode());
		} catch (Exception ex) {
			throw new CapiPKCS11Exception(ex.getMessage(), ex);
		}
	}

	private static void run(Run run) throws CapiPKCS11Exception {
		// Returning null lets void actions share the exception translation of call.
		call(() -> {
			run.run();
			return null;
		});
	}

	// Un CK_RV diverso da zero e' un errore PKCS11
	private static void check(long rc) throws CapiPKCS11Exception {
		// ExtraFunctionPointer returns CK_RV instead of throwing, so its results must pass through
		// here; zero, which is CKR_OK, returns normally.
		if (rc != 0L) {
			throw new CapiPKCS11Exception(rc);
		}
	}

	private sun.security.pkcs11.wrapper.PKCS11 wrapper() {
		return getNativePKCS11().getWrapper();
	}

	private ExtraFunctionPointer extra() {
		return getNativePKCS11().getExtraFunctionPointer();
	}

	private static CK_MECHANISM mechanism(long mechanism, Object mechanismParameter) {
		// A null parameter leaves pParameter null, as the tests pass for CKM_SHA256 or
		// CKM_AES_ECB.
		CK_MECHANISM result = new CK_MECHANISM(mechanism);
		result.pParameter = mechanismParameter;
		return result;
	}

	private static long handle(PKCS11Object object) {
		// A null object maps to handle 0, which the optional keys of setOperationState rely on;
		// any other object must be a NativePKCS11Object, or the cast throws ClassCastException.
		return object == null ? 0L : ((NativePKCS11Object) object).objectID;
	}

	private NativePKCS11Object object(long objectID) {
		// A new NativePKCS11Object is made on every call, so two searches never return the same
		// Java instance.
		return new NativePKCS11Object(this, objectID);
	}

	private static CK_ATTRIBUTE[] template(long[] attributeTypes, Object[] attributeValues) {
		// Types and values are paired by index. The values array must be at least as long as the
		// types array, or ArrayIndexOutOfBoundsException is thrown; extra values are ignored, and
		// empty arrays give an empty template.
		CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[attributeTypes.length];
		for (int i = 0; i < attributeTypes.length; i++) {
			attributes[i] = new CK_ATTRIBUTE(attributeTypes[i], attributeValues[i]);
		}
		return attributes;
	}

	private static byte[] range(byte[] data, int offset, int length) {
		// Copies data from offset up to offset + length for wrapper calls that take whole arrays;
		// offset 2 with length 8 copies bytes 2 to 9. copyOfRange pads with zeros past the array's
		// end and throws when offset is negative or beyond the end.
		return Arrays.copyOfRange(data, offset, offset + length);
	}

	@Override
	public PKCS11Slot getSlot() {
		return slot;
	}

	@Override
	public void close() throws CapiPKCS11Exception {
		// Later calls with this handle are refused by the module; the tests expect
		// SESSION_HANDLE_INVALID from getInfo.
		run(() -> wrapper().C_CloseSession(sessionID));
	}

	@Override
	public PKCS11SessionInfo getInfo() throws CapiPKCS11Exception {
		// Copies the four CK_SESSION_INFO fields into the library-neutral PKCS11SessionInfo.
		CK_SESSION_INFO info = call(() -> wrapper().C_GetSessionInfo(sessionID));
		return new PKCS11SessionInfo(info.slotID, info.state, info.flags, info.ulDeviceError);
	}

	@Override
	public byte[] getOperationState() throws CapiPKCS11Exception {
		return call(() -> wrapper().C_GetOperationState(sessionID));
	}

	@Override
	public void setOperationState(byte[] operationState, PKCS11Object encryptionKey, PKCS11Object authenticationKey) throws CapiPKCS11Exception {
		// Either key may be null, which handle turns into 0.
		run(() -> wrapper().C_SetOperationState(sessionID, operationState, handle(encryptionKey), handle(authenticationKey)));
	}

	@Override
	public void login(boolean userType, String pin) throws CapiPKCS11Exception {
		// true selects CKU_USER and false the security officer; the PIN reaches the wrapper as a
		// char array.
		run(() -> wrapper().C_Login(sessionID, userType ? CKU_USER : CKU_SO, pin.toCharArray()));
	}

	@Override
	public void loginAuthPath(boolean user) throws CapiPKCS11Exception {
		// PIN NULL: il token lo chiede sul proprio authentication path
		run(() -> wrapper().C_Login(sessionID, user ? CKU_USER : CKU_SO, null));
	}

	@Override
	public void logout() throws CapiPKCS11Exception {
		run(() -> wrapper().C_Logout(sessionID));
	}

	@Override
	public void initPIN(String pin) throws CapiPKCS11Exception {
		// The PIN is encoded in UTF-8 and sent with its byte length through ExtraFunctionPointer.
		// The call needs a security-officer login, as the tests show by logging in that way first.
		check(extra().initPIN(sessionID, pin.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void setPIN(String oldPin, String newPin) throws CapiPKCS11Exception {
		// Both PINs are encoded in UTF-8 and then follow the byte path of setPINellips.
		setPINellips(oldPin.getBytes(StandardCharsets.UTF_8), newPin.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void setPINellips(byte[] oldPin, byte[] newPin) throws CapiPKCS11Exception {
		// The bytes are sent as given, with their own lengths, so the caller controls the
		// encoding.
		check(extra().setPIN(sessionID, oldPin, newPin));
	}

	@Override
	public void encryptInit(long mechanism, Object mechanismParameter, PKCS11Object key) throws CapiPKCS11Exception {
		// Begins the encryption that encrypt, or encryptUpdate followed by encryptFinal, then
		// carries on.
		run(() -> wrapper().C_EncryptInit(sessionID, mechanism(mechanism, mechanismParameter), handle(key)));
	}

	@Override
	public int encrypt(byte[] data, int dataOffset, int dataLength, byte[] encryptedData, int encryptedDataOffset, int encryptedDataMaxLength) throws CapiPKCS11Exception {
		// With the wrapper's address arguments set to 0, it works on the arrays. The caller states
		// the room, and the result is the number of bytes written, for example 48 for 35 bytes
		// under AES CBC with padding.
		return call(() -> wrapper().C_Encrypt(sessionID, 0, data, dataOffset, dataLength, 0, encryptedData, encryptedDataOffset, encryptedDataMaxLength));
	}

	@Override
	public int encryptUpdate(byte[] part, int partOffset, int partLength, byte[] encryptedPart, int encryptedPartOffset) throws CapiPKCS11Exception {
		// The room is the whole tail of encryptedPart after the offset, for example 64 bytes for a
		// 68-byte array at offset 4. A block mode may write fewer bytes than it reads and hold the
		// rest back for the next part.
		return call(() -> wrapper().C_EncryptUpdate(sessionID, 0, part, partOffset, partLength, 0, encryptedPart, encryptedPartOffset, encryptedPart.length - encryptedPartOffset));
	}

	@Override
	public int encryptFinal(byte[] lastEncryptedPart, int lastEncryptedPartOffset) throws CapiPKCS11Exception {
		// Writes whatever the module held back, including any padding block, and returns its
		// length; the room is again the rest of the array.
		return call(() -> wrapper().C_EncryptFinal(sessionID, 0, lastEncryptedPart, lastEncryptedPartOffset, lastEncryptedPart.length - lastEncryptedPartOffset));
	}

	@Override
	public void decryptInit(long mechanism, Object mechanismParameter, PKCS11Object key) throws CapiPKCS11Exception {
		// Begins the decryption that decrypt, or decryptUpdate followed by decryptFinal, then
		// carries on.
		run(() -> wrapper().C_DecryptInit(sessionID, mechanism(mechanism, mechanismParameter), handle(key)));
	}

	@Override
	public int decrypt(byte[] encryptedData, int encryptedDataOffset, int encryptedDataLength, byte[] data, int dataOffset, int dataMaxLength) throws CapiPKCS11Exception {
		// dataMaxLength is the room after dataOffset; the result is the plaintext length, which is
		// shorter than the input once padding is removed.
		return call(() -> wrapper().C_Decrypt(sessionID, 0, encryptedData, encryptedDataOffset, encryptedDataLength, 0, data, dataOffset, dataMaxLength));
	}

	@Override
	public int decryptUpdate(byte[] encryptedPart, int encryptedPartOffset, int encryptedPartLength, byte[] part, int partOffset) throws CapiPKCS11Exception {
		// As with encryptUpdate, the room is the tail of part from partOffset, and with padding
		// the last block may only appear at decryptFinal.
		return call(() -> wrapper().C_DecryptUpdate(sessionID, 0, encryptedPart, encryptedPartOffset, encryptedPartLength, 0, part, partOffset, part.length - partOffset));
	}

	@Override
	public int decryptFinal(byte[] lastPart, int lastPartOffset) throws CapiPKCS11Exception {
		// Returns the bytes the module kept back, after checking and removing the padding.
		return call(() -> wrapper().C_DecryptFinal(sessionID, 0, lastPart, lastPartOffset, lastPart.length - lastPartOffset));
	}

	@Override
	public void digestInit(int mechanism, Object mechanismParameter) throws CapiPKCS11Exception {
		// The int mechanism is widened to the long that CK_MECHANISM takes.
		run(() -> wrapper().C_DigestInit(sessionID, mechanism(mechanism, mechanismParameter)));
	}

	@Override
	public int digest(byte[] data, int dataOffset, int dataLength, byte[] digest, int digestOffset) throws CapiPKCS11Exception {
		// Il wrapper non ha C_Digest: update e final danno lo stesso risultato
		digestUpdate(data, dataOffset, dataLength);
		// Returns the byte count from digestFinal, 32 for SHA-256, so digest needs at least that
		// many bytes after digestOffset.
		return digestFinal(digest, digestOffset);
	}

	@Override
	public void digestUpdate(byte[] part, int partOffset, int partLength) throws CapiPKCS11Exception {
		// May be called several times; the module joins the parts in order.
		run(() -> wrapper().C_DigestUpdate(sessionID, 0, part, partOffset, partLength));
	}

	@Override
	public void digestKey(PKCS11Object key) throws CapiPKCS11Exception {
		// Feeds the value of a secret key into the running digest, between digestInit and
		// digestFinal, without the value leaving the token.
		run(() -> wrapper().C_DigestKey(sessionID, handle(key)));
	}

	@Override
	public int digestFinal(byte[] digest, int digestOffset) throws CapiPKCS11Exception {
		// The module is given the array's tail from digestOffset as its room.
		return call(() -> wrapper().C_DigestFinal(sessionID, digest, digestOffset, digest.length - digestOffset));
	}

	@Override
	public void signInit(long mechanism, Object mechanismParameter, PKCS11Object key) throws CapiPKCS11Exception {
		run(() -> wrapper().C_SignInit(sessionID, mechanism(mechanism, mechanismParameter), handle(key)));
	}

	@Override
	public byte[] sign(byte[] data) throws CapiPKCS11Exception {
		// The wrapper returns a new array as long as the signature.
		return call(() -> wrapper().C_Sign(sessionID, data));
	}

	@Override
	public void signUpdate(byte[] part, int partOffset, int partLength) throws CapiPKCS11Exception {
		run(() -> wrapper().C_SignUpdate(sessionID, 0, part, partOffset, partLength));
	}

	@Override
	public int signFinal(byte[] signature, int signatureOffset) throws CapiPKCS11Exception {
		// The wrapper returns a new array, which is then copied to signatureOffset. The caller
		// must leave room, for example 128 bytes for a 1024-bit RSA key, or arraycopy throws
		// IndexOutOfBoundsException.
		byte[] result = call(() -> wrapper().C_SignFinal(sessionID, 0));
		System.arraycopy(result, 0, signature, signatureOffset, result.length);
		return result.length;
	}

	@Override
	public void signRecoverInit(int mechanism, Object mechanismParameter, PKCS11Object key) throws CapiPKCS11Exception {
		run(() -> wrapper().C_SignRecoverInit(sessionID, mechanism(mechanism, mechanismParameter), handle(key)));
	}

	@Override
	public int signRecover(byte[] data, int dataOffset, int dataLength, byte[] signature, int signatureOffset) throws CapiPKCS11Exception {
		// The recovered signature goes into the tail of signature after signatureOffset; the
		// result is the number of bytes written.
		return call(() -> wrapper().C_SignRecover(sessionID, data, dataOffset, dataLength, signature, signatureOffset, signature.length - signatureOffset));
	}

	@Override
	public void verifyInit(int mechanism, Object mechanismParameter, PKCS11Object key) throws CapiPKCS11Exception {
		run(() -> wrapper().C_VerifyInit(sessionID, mechanism(mechanism, mechanismParameter), handle(key)));
	}

	// Firma valida: true; firma rifiutata dal token: false; altri errori: eccezione
	private static boolean verified(Run run) throws CapiPKCS11Exception {
		// Only the two signature codes become false. Any other code is thrown again unchanged,
		// including the one returned when verifyInit was never called.
		try {
			run(run);
			return true;
		} catch (CapiPKCS11Exception ex) {
			if (ex.getErrorCode() == PKCS11Exception.CKR_SIGNATURE_INVALID || ex.getErrorCode() == PKCS11Exception.CKR_SIGNATURE_LEN_RANGE) {
				return false;
			}
			throw ex;
		}
	}

	@Override
	public boolean verify(byte[] data, int dataOffset, int dataLength, byte[] signature, int signatureOffset, int signatureLength) throws CapiPKCS11Exception {
		// C_Verify takes whole arrays, so data and signature are first copied out of their ranges.
		return verified(() -> wrapper().C_Verify(sessionID, range(data, dataOffset, dataLength), range(signature, signatureOffset, signatureLength)));
	}

	@Override
	public void verifyUpdate(byte[] part, int partOffset, int partLength) throws CapiPKCS11Exception {
		run(() -> wrapper().C_VerifyUpdate(sessionID, 0, part, partOffset, partLength));
	}

	@Override
	public boolean verifyFinal(byte[] signature, int signatureOffset, int signatureLength) throws CapiPKCS11Exception {
		// A shortened signature, such as 64 of 128 bytes, yields false when the module answers
		// CKR_SIGNATURE_LEN_RANGE.
		return verified(() -> wrapper().C_VerifyFinal(sessionID, range(signature, signatureOffset, signatureLength)));
	}

	@Override
	public void verifyRecoverInit(int mechanism, Object mechanismParameter, PKCS11Object key) throws CapiPKCS11Exception {
		run(() -> wrapper().C_VerifyRecoverInit(sessionID, mechanism(mechanism, mechanismParameter), handle(key)));
	}

	@Override
	public int verifyRecover(byte[] signature, int signatureOffset, int signatureLength, byte[] data, int dataOffset) throws CapiPKCS11Exception {
		// Recovered data goes into the tail of data after dataOffset; the result is the number of
		// bytes written.
		return call(() -> wrapper().C_VerifyRecover(sessionID, signature, signatureOffset, signatureLength, data, dataOffset, data.length - dataOffset));
	}

	// Funzioni doppie del modulo, tramite ExtraFunctionPointer
	private int dualUpdate(int function, byte[] input, int inputOffset, int inputLength, byte[] output, int outputOffset) throws CapiPKCS11Exception {
		// JNA passes whole arrays, so a scratch buffer as long as the room after outputOffset goes
		// to the module; a 128-byte output at offset 0 gives 128 bytes of room.
		byte[] buffer = new byte[output.length - outputOffset];
		// The length goes in as the room and comes back as the number of bytes written.
		LongByReference length = new LongByReference(buffer.length);
		check(extra().dualUpdate(function, sessionID, range(input, inputOffset, inputLength), buffer, length));
		// Only the written bytes are copied, so output outside that span keeps its contents.
		System.arraycopy(buffer, 0, output, outputOffset, (int) length.getValue());
		return (int) length.getValue();
	}

	@Override
	public int digestEncryptUpdate(byte[] part, int partOffset, int partLength, byte[] encryptedPart, int encryptedPartOffset) throws CapiPKCS11Exception {
		// This method and the three after it differ only in the function index they pass.
		return dualUpdate(ExtraFunctionPointer.C_DIGEST_ENCRYPT_UPDATE, part, partOffset, partLength, encryptedPart, encryptedPartOffset);
	}

	@Override
	public int decryptDigestUpdate(byte[] encryptedPart, int encryptedPartOffset, int encryptedPartLength, byte[] part, int partOffset) throws CapiPKCS11Exception {
		return dualUpdate(ExtraFunctionPointer.C_DECRYPT_DIGEST_UPDATE, encryptedPart, encryptedPartOffset, encryptedPartLength, part, partOffset);
	}

	@Override
	public int signEncryptUpdate(byte[] part, int partOffset, int partLength, byte[] encryptedPart, int encryptedPartOffset) throws CapiPKCS11Exception {
		return dualUpdate(ExtraFunctionPointer.C_SIGN_ENCRYPT_UPDATE, part, partOffset, partLength, encryptedPart, encryptedPartOffset);
	}

	@Override
	public int decryptVerifyUpdate(byte[] encryptedPart, int encryptedPartOffset, int encryptedPartLength, byte[] part, int partOffset) throws CapiPKCS11Exception {
		return dualUpdate(ExtraFunctionPointer.C_DECRYPT_VERIFY_UPDATE, encryptedPart, encryptedPartOffset, encryptedPartLength, part, partOffset);
	}

	@Override
	public PKCS11Object generateKey(long mechanism, Object mechanismParameter, long[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception {
		// The new key's handle is wrapped in a NativePKCS11Object bound to this session.
		return object(call(() -> wrapper().C_GenerateKey(sessionID, mechanism(mechanism, mechanismParameter), template(attributeTypes, attributeValues))));
	}

	@Override
	public PKCS11Object[] generateKeyPair(long mechanism, Object mechanismParameter, long[] publicAttributeTypes, Object[] publicAttributeValues, long[] privateAttributeTypes, Object[] privateAttributeValues) throws CapiPKCS11Exception {
		long[] keys = call(() -> wrapper().C_GenerateKeyPair(sessionID, mechanism(mechanism, mechanismParameter),
				template(publicAttributeTypes, publicAttributeValues), template(privateAttributeTypes, privateAttributeValues)));
		// The wrapper gives the public key handle first and the private key second; the array
		// keeps that order, which the tests rely on.
		return new PKCS11Object[] { object(keys[0]), object(keys[1]) };
	}

	@Override
	public byte[] wrapKey(long mechanism, Object mechanismParameter, PKCS11Object wrappingKey, PKCS11Object key) throws CapiPKCS11Exception {
		return call(() -> wrapper().C_WrapKey(sessionID, mechanism(mechanism, mechanismParameter), handle(wrappingKey), handle(key)));
	}

	@Override
	public PKCS11Object unwrapKey(long mechanism, PKCS11Object unwrappingKey, byte[] wrappedKey, long[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception {
		// The mechanism is built with no parameter object.
		return object(call(() -> wrapper().C_UnwrapKey(sessionID, mechanism(mechanism, null), handle(unwrappingKey), wrappedKey, template(attributeTypes, attributeValues))));
	}

	@Override
	public PKCS11Object deriveKey(int mechanism, Object mechanismParameter, PKCS11Object baseKey, int[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception {
		// Each int attribute type is widened to a long before the template is built.
		long[] types = Arrays.stream(attributeTypes).asLongStream().toArray();
		return object(call(() -> wrapper().C_DeriveKey(sessionID, mechanism(mechanism, mechanismParameter), handle(baseKey), template(types, attributeValues))));
	}

	@Override
	public void seedRandom(byte[] seed, int seedOffset, int seedLength) throws CapiPKCS11Exception {
		// The wrapper takes the seed as a whole array, so the range is copied first; offset 2 with
		// length 8 sends 8 bytes.
		run(() -> wrapper().C_SeedRandom(sessionID, range(seed, seedOffset, seedLength)));
	}

	@Override
	public void generateRandom(byte[] randomData, int randomDataOffset, int randomLength) throws CapiPKCS11Exception {
		// Random bytes go into a new array of randomLength and are then copied to
		// randomDataOffset. Bytes outside that range keep their values, and randomData must hold
		// offset plus length bytes.
		byte[] random = new byte[randomLength];
		run(() -> wrapper().C_GenerateRandom(sessionID, random));
		System.arraycopy(random, 0, randomData, randomDataOffset, randomLength);
	}

	@Override
	public boolean getFunctionStatus() throws CapiPKCS11Exception {
		// A non-zero CK_RV, such as CKR_FUNCTION_NOT_PARALLEL, makes check throw; otherwise true
		// is returned.
		check(extra().getFunctionStatus(sessionID));
		return true;
	}

	@Override
	public void cancelFunction() throws CapiPKCS11Exception {
		// Follows the same path as getFunctionStatus, through ExtraFunctionPointer and check.
		check(extra().cancelFunction(sessionID));
	}

	@Override
	public PKCS11Object createObject(long[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception {
		// The created object's handle is wrapped for this session.
		return object(call(() -> wrapper().C_CreateObject(sessionID, template(attributeTypes, attributeValues))));
	}

	@Override
	public void installCertificate(byte[] certificateData, long certificateId, String label, String subject, String issuer, String serialNumber) throws CapiPKCS11Exception {
		// Builds an X.509 certificate object stored on the token, since CKA_TOKEN is true. The id
		// is encoded by BigInteger.toByteArray, so 7 becomes {7} and 255 becomes {0, -1}; label,
		// subject, issuer and serial number go as strings.
		createObject(new long[] { CKA_CLASS, CKA_CERTIFICATE_TYPE, CKA_TOKEN, CKA_VALUE, CKA_ID, CKA_LABEL, CKA_SUBJECT, CKA_ISSUER, CKA_SERIAL_NUMBER },
				new Object[] { CKO_CERTIFICATE, CKC_X_509, true, certificateData, BigInteger.valueOf(certificateId).toByteArray(), label, subject, issuer, serialNumber });
	}

	@Override
	public void findObjectsInit(long[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception {
		// Starts a search that findObject reads from and findObjectsFinal must end.
		run(() -> wrapper().C_FindObjectsInit(sessionID, template(attributeTypes, attributeValues)));
	}

	@Override
	public PKCS11Object[] findObject() throws CapiPKCS11Exception {
		// Al piu' 100 oggetti per chiamata; nessuno quando la ricerca e' esaurita
		long[] handles = call(() -> wrapper().C_FindObjects(sessionID, 100));
		// Each handle becomes a NativePKCS11Object, in the order the module returned them.
		PKCS11Object[] result = new PKCS11Object[handles.length];
		for (int i = 0; i < handles.length; i++) {
			result[i] = object(handles[i]);
		}
		return result;
	}

	@Override
	public void findObjectsFinal() throws CapiPKCS11Exception {
		// Ends the search that findObjectsInit began; while a search is still open the module may
		// reject a new findObjectsInit.
		run(() -> wrapper().C_FindObjectsFinal(sessionID));
	}
}
