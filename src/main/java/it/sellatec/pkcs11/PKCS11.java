package it.sellatec.pkcs11;

/**
 * Libreria PKCS11 caricata
 *
 */
public abstract class PKCS11 {
	/**
	 * Ottiene la versione del bridge
	 */
	public abstract String getBridgeVersion();
	/**
	 * Ottiene informazioni sulla libreria
	 */
	public abstract PKCS11Info getInfo() throws CapiPKCS11Exception;
	/**
	 * Ottiene la lista degli slot, solo quelli con token se tokenPresent
	 */
	public abstract PKCS11Slot[] getSlotList(boolean tokenPresent) throws CapiPKCS11Exception;
	/**
	 * Attende un evento su uno slot
	 */
	public abstract PKCS11Slot waitForSlotEvent(boolean block) throws CapiPKCS11Exception;
}
