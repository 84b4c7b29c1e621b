/*
 * Presents the module's CK_INFO as Java values. Padded text fields lose their trailing blanks,
 * flags pass through unchanged, and each CK_VERSION becomes "major.minor" with both bytes read as
 * unsigned.
 */
package it.sellatec.pkcs11.nat;

import it.sellatec.pkcs11.PKCS11Info;

import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_VERSION;

/**
 * Informazioni sulla libreria nativa
 *
 */
public class NativePKCS11Info extends PKCS11Info {
	private final CK_INFO info;

	public NativePKCS11Info(CK_INFO info) {
		this.info = info;
	}

	@Override
	public String getCryptokiVersion() {
		return version(info.cryptokiVersion);
	}

	@Override
	public String getManufacturerID() {
		return new String(info.manufacturerID).stripTrailing();
	}

	@Override
	public long getFlags() {
		return info.flags;
	}

	@Override
	public String getLibraryDescription() {
		return new String(info.libraryDescription).stripTrailing();
	}

	@Override
	public String getLibraryVersion() {
		return version(info.libraryVersion);
	}

	private static String version(CK_VERSION version) {
		// Masking with 0xff reads each byte as unsigned, so a major byte of -56 gives 200; major 2
		// and minor 40 give "2.40".
		return (version.major & 0xff) + "." + (version.minor & 0xff);
	}
}
