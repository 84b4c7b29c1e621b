/*
 * Checked exception that carries a PKCS#11 return code along with the message and cause.
 * Constructors without a code store 0, and constructors without a message build "PKCS11 Error
 * <code>".
 */
package it.sellatec.pkcs11;

/**
 * Errori della gestione di PKCS11
 *
 */
public class CapiPKCS11Exception extends Exception {
	// Codice dell'errore Pkcs11
	private long errorCode = 0;

	public CapiPKCS11Exception(long code) {
		this("PKCS11 Error " + code, null, code);
	}

	public CapiPKCS11Exception(long code, String message) {
		this(message, null, code);
	}

	public CapiPKCS11Exception(String message, Throwable cause) {
		this(message, cause, 0);
	}

	public CapiPKCS11Exception(String message, Throwable cause, long code) {
		super(message, cause);
		this.errorCode = code;
	}

	public long getErrorCode() {
		return errorCode;
	}
}
