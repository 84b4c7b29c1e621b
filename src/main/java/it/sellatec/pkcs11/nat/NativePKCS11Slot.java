/*
 * Opens sessions on one slot of a loaded NativePKCS11 module by passing the slot ID to the JDK
 * wrapper and wrapping the returned handle in a NativePKCS11Session.
 */
package it.sellatec.pkcs11.nat;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_RW_SESSION;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_SERIAL_SESSION;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;

/**
 * Slot della libreria nativa
 *
 */
public class NativePKCS11Slot extends PKCS11Slot {
	// Libreria cui appartiene lo slot
	final NativePKCS11 pkcs11;

	final long slotID;

	public NativePKCS11Slot(NativePKCS11 pkcs11, long slotID) {
		this.pkcs11 = pkcs11;
		this.slotID = slotID;
	}

	@Override
	public PKCS11Session openSession(boolean readWrite) throws CapiPKCS11Exception {
		// CKF_SERIAL_SESSION is always set; readWrite adds CKF_RW_SESSION.
		long flags = CKF_SERIAL_SESSION | (readWrite ? CKF_RW_SESSION : 0);
		// No notify callback or application data is passed, and wrapper errors go through the
		// session's call helper.
		return new NativePKCS11Session(this, NativePKCS11Session.call(() -> pkcs11.getWrapper().C_OpenSession(slotID, flags, null, null)));
	}
}
