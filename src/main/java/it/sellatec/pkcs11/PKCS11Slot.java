package it.sellatec.pkcs11;

/**
 * Slot PKCS11
 *
 */
public abstract class PKCS11Slot {
	/**
	 * Apre una sessione, in lettura e scrittura se readWrite
	 */
	public abstract PKCS11Session openSession(boolean readWrite) throws CapiPKCS11Exception;
}
