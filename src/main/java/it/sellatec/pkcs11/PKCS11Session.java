package it.sellatec.pkcs11;

/**
 * Sessione PKCS11
 *
 */
public abstract class PKCS11Session {
	/**
	 * Costruttore protetto
	 */
	protected PKCS11Session() {
	}

	/**
	 * Ottiene lo slot cui appartiene la sessione
	 */
	public abstract PKCS11Slot getSlot();
	/**
	 * Chiude la sessione
	 */
	public abstract void close() throws CapiPKCS11Exception;
	/**
	 * Ottiene informazioni sulla sessione
	 */
	public abstract PKCS11SessionInfo getInfo() throws CapiPKCS11Exception;
	/**
	 * Ottiene lo stato della sessione
	 */
	public abstract byte[] getOperationState() throws CapiPKCS11Exception;
	/**
	 * Modifica lo stato della sessione
	 */
	public abstract void setOperationState(byte[] operationState, PKCS11Object encryptionKey, PKCS11Object authenticationKey) throws CapiPKCS11Exception;
	/**
	 * Login
	 */
	public abstract void login(boolean userType, String pin) throws CapiPKCS11Exception;
	/**
	 * Logout
	 */
	public abstract void logout() throws CapiPKCS11Exception;
	/**
	 * Inizializza il PIN
	 */
	public abstract void initPIN(String pin) throws CapiPKCS11Exception;
	/**
	 * Modifica il PIN
	 */
	public abstract void setPIN(String oldPin, String newPin) throws CapiPKCS11Exception;
	/**
	 * Inizializza la cifratura
	 */
	public abstract void encryptInit(long mechanism, Object mechanismParameter, PKCS11Object key) throws CapiPKCS11Exception;
	/**
	 * Cifra
	 */
	public abstract int encrypt(byte[] data, int dataOffset, int dataLength, byte[] encryptedData, int encryptedDataOffset, int encryptedDataMaxLength) throws CapiPKCS11Exception;
	/**
	 * Update dell'operazione di cifratura
	 */
	public abstract int encryptUpdate(byte[] part, int partOffset, int partLength, byte[] encryptedPart, int encryptedPartOffset) throws CapiPKCS11Exception;
	/**
	 * Finalizza l'operazione di cifratura
	 */
	public abstract int encryptFinal(byte[] lastEncryptedPart, int lastEncryptedPartOffset) throws CapiPKCS11Exception;
	/**
	 * Inizializza la decifratura
	 */
	public abstract void decryptInit(long mechanism, Object mechanismParameter, PKCS11Object key) throws CapiPKCS11Exception;
	/**
	 * Decifra
	 */
	public abstract int decrypt(byte[] encryptedData, int encryptedDataOffset, int encryptedDataLength, byte[] data, int dataOffset, int dataMaxLength) throws CapiPKCS11Exception;
	/**
	 * Update dell'operazione di decifratura
	 */
	public abstract int decryptUpdate(byte[] encryptedPart, int encryptedPartOffset, int encryptedPartLength, byte[] part, int partOffset) throws CapiPKCS11Exception;
	/**
	 * Finalizza l'operazione di decifratura
	 */
	public abstract int decryptFinal(byte[] lastPart, int lastPartOffset) throws CapiPKCS11Exception;
	/**
	 * Inizializza il calcolo dell'hash
	 */
	public abstract void digestInit(int mechanism, Object mechanismParameter) throws CapiPKCS11Exception;
	/**
	 * Hash
	 */
	public abstract int digest(byte[] data, int dataOffset, int dataLength, byte[] digest, int digestOffset) throws CapiPKCS11Exception;
	/**
	 * Update del calcolo dell'hash
	 */
	public abstract void digestUpdate(byte[] part, int partOffset, int partLength) throws CapiPKCS11Exception;
	/**
	 * Update del calcolo dell'hash dei dati di una chiave
	 */
	public abstract void digestKey(PKCS11Object key) throws CapiPKCS11Exception;
	/**
	 * Finalizza il calcolo dell'hash
	 */
	public abstract int digestFinal(byte[] digest, int digestOffset) throws CapiPKCS11Exception;
	/**
	 * Inizializza l'operazione di firma
	 */
	public abstract void signInit(long mechanism, Object mechanismParameter, PKCS11Object key) throws CapiPKCS11Exception;
	/**
	 * Firma
	 */
	public abstract byte[] sign(byte[] data) throws CapiPKCS11Exception;
	/**
	 * Update dell'operazione di firma
	 */
	public abstract void signUpdate(byte[] part, int partOffset, int partLength) throws CapiPKCS11Exception;
	/**
	 * Finalizza l'operazione di firma
	 */
	public abstract int signFinal(byte[] signature, int signatureOffset) throws CapiPKCS11Exception;
	/**
	 * Inizializza l'operazione di firma recuperabile
	 */
	public abstract void signRecoverInit(int mechanism, Object mechanismParameter, PKCS11Object key) throws CapiPKCS11Exception;
	/**
	 * Firma recuperabile
	 */
	public abstract int signRecover(byte[] data, int dataOffset, int dataLength, byte[] signature, int signatureOffset) throws CapiPKCS11Exception;
	/**
	 * Inizializza la verifica della firma
	 */
	public abstract void verifyInit(int mechanism, Object mechanismParameter, PKCS11Object key) throws CapiPKCS11Exception;
	/**
	 * Verifica della firma
	 */
	public abstract boolean verify(byte[] data, int dataOffset, int dataLength, byte[] signature, int signatureOffset, int signatureLength) throws CapiPKCS11Exception;
	/**
	 * Update della verifica della firma
	 */
	public abstract void verifyUpdate(byte[] part, int partOffset, int partLength) throws CapiPKCS11Exception;
	/**
	 * Finalizza l'operazione di verifica della firma
	 */
	public abstract boolean verifyFinal(byte[] signature, int signatureOffset, int signatureLength) throws CapiPKCS11Exception;
	/**
	 * Inizializza la verifica della firma recuperabile
	 */
	public abstract void verifyRecoverInit(int mechanism, Object mechanismParameter, PKCS11Object key) throws CapiPKCS11Exception;
	/**
	 * Verifica della firma recuperabile
	 */
	public abstract int verifyRecover(byte[] signature, int signatureOffset, int signatureLength, byte[] data, int dataOffset) throws CapiPKCS11Exception;
	/**
	 * Ottimizzazione: update di cifratura e di calcolo di un hash parziale
	 */
	public abstract int digestEncryptUpdate(byte[] part, int partOffset, int partLength, byte[] encryptedPart, int encryptedPartOffset) throws CapiPKCS11Exception;
	/**
	 * Ottimizzazione: update di decifratura e di calcolo di un hash parziale
	 */
	public abstract int decryptDigestUpdate(byte[] encryptedPart, int encryptedPartOffset, int encryptedPartLength, byte[] part, int partOffset) throws CapiPKCS11Exception;
	/**
	 * Ottimizzazione: update di firma e di cifratura parziale
	 */
	public abstract int signEncryptUpdate(byte[] part, int partOffset, int partLength, byte[] encryptedPart, int encryptedPartOffset) throws CapiPKCS11Exception;
	/**
	 * Ottimizzazione: update di decifratura parziale e di verifica di firma
	 */
	public abstract int decryptVerifyUpdate(byte[] encryptedPart, int encryptedPartOffset, int encryptedPartLength, byte[] part, int partOffset) throws CapiPKCS11Exception;
	/**
	 * Genera una chiave
	 */
	public abstract PKCS11Object generateKey(long mechanism, Object mechanismParameter, long[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception;
	/**
	 * Genera una coppia di chiavi
	 */
	public abstract PKCS11Object[] generateKeyPair(long mechanism, Object mechanismParameter, long[] publicAttributeTypes, Object[] publicAttributeValues, long[] privateAttributeTypes, Object[] privateAttributeValues) throws CapiPKCS11Exception;
	/**
	 * Wrapping di una chiave
	 */
	public abstract byte[] wrapKey(long mechanism, Object mechanismParameter, PKCS11Object wrappingKey, PKCS11Object key) throws CapiPKCS11Exception;
	/**
	 * Unwrapping di una chiave
	 */
	public abstract PKCS11Object unwrapKey(long mechanism, PKCS11Object unwrappingKey, byte[] wrappedKey, long[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception;
	/**
	 * Derivazione di una chiave
	 */
	public abstract PKCS11Object deriveKey(int mechanism, Object mechanismParameter, PKCS11Object baseKey, int[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception;
	/**
	 * Inizializza il generatore random
	 */
	public abstract void seedRandom(byte[] seed, int seedOffset, int seedLength) throws CapiPKCS11Exception;
	/**
	 * Genera dati random
	 */
	public abstract void generateRandom(byte[] randomData, int randomDataOffset, int randomLength) throws CapiPKCS11Exception;
	/**
	 * Verifica lo stato della funzione
	 */
	public abstract boolean getFunctionStatus() throws CapiPKCS11Exception;
	/**
	 * Cancella la funzione
	 */
	public abstract void cancelFunction() throws CapiPKCS11Exception;
	/**
	 * Crea un oggetto
	 */
	public abstract PKCS11Object createObject(long[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception;
	/**
	 * Installa un nuovo certificato
	 */
	public abstract void installCertificate(byte[] certificateData, long certificateId, String label, String subject, String issuer, String serialNumber) throws CapiPKCS11Exception;
	/**
	 * Prepara una ricerca di oggetti
	 */
	public abstract void findObjectsInit(long[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception;
	/**
	 * Cerca un oggetto
	 */
	public abstract PKCS11Object[] findObject() throws CapiPKCS11Exception;
	/**
	 * Termina la ricerca di oggetti
	 */
	public abstract void findObjectsFinal() throws CapiPKCS11Exception;
	/**
	 * Cambio PIN - versione sequenza di bytes
	 */	
	public abstract void setPINellips(byte[] oldPin, byte[] newPin) throws CapiPKCS11Exception;

	/**
	 * Autenticazione tramite authentication path.
	 * 
	 * @param user
	 * @throws CapiPKCS11Exception
	 */
	public abstract void loginAuthPath(boolean user) throws CapiPKCS11Exception;
}
