package it.sellatec.pkcs11;

/**
 * Informazioni sulla libreria PKCS11 (CK_INFO); testi senza spazi di riempimento, versioni come "major.minor"
 *
 */
public abstract class PKCS11Info {
	public abstract String getCryptokiVersion();
	public abstract String getManufacturerID();
	public abstract long getFlags();
	public abstract String getLibraryDescription();
	public abstract String getLibraryVersion();
}
