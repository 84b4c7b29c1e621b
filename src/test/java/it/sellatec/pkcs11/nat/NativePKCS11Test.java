/*
 * Tests NativePKCS11 against the SoftHSM module from TokenTest: loading by absolute path, by file
 * name looked up in the driver.folder system property, and by a name mapped to a folder through
 * addNativeLibraryPaths. They also check reference counting, re-initialization after finalize,
 * module info and slot listing. Each test balances every load with unloadLibrary.
 */
package it.sellatec.pkcs11.nat;

import static org.junit.jupiter.api.Assertions.*;

import it.sellatec.pkcs11.PKCS11Info;
import it.sellatec.pkcs11.PKCS11Slot;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class NativePKCS11Test {
	@Test
	void loadsByPathByDriverFolderAndByName() throws Exception {
		// A copy under another name is a module that no system path holds
		Path folder = Files.createDirectories(Path.of("target/drivers").toAbsolutePath());
		// The copied module lets the two later lookups succeed only through the folder, not
		// through the original path.
		Files.copy(Path.of(TokenTest.LIBRARY), folder.resolve("libhsmcopy.so"), StandardCopyOption.REPLACE_EXISTING);
		NativePKCS11 byPath = TokenTest.load();
		assertEquals("SoftHSM", byPath.getInfo().getManufacturerID());
		byPath.unloadLibrary();

		System.setProperty("driver.folder", folder.toString());
		NativePKCS11 byFile = NativePKCS11.getInstance("libhsmcopy.so", true);
		// Cleared right after the call so later lookups in this JVM do not search the folder.
		System.clearProperty("driver.folder");
		assertEquals("SoftHSM", byFile.getInfo().getManufacturerID());
		byFile.unloadLibrary();

		NativePKCS11.addNativeLibraryPaths(Map.of("hsmcopy", folder.toString()));
		NativePKCS11 byName = NativePKCS11.getInstance("hsmcopy", true);
		assertEquals("SoftHSM", byName.getInfo().getManufacturerID());
		byName.unloadLibrary();

		// A name with no mapping and no matching file must fail with UnsatisfiedLinkError rather
		// than return an instance.
		assertThrows(UnsatisfiedLinkError.class, () -> NativePKCS11.getInstance("nosuchpkcs11module", true));
	}

	@Test
	void countsReferencesAndInitializesAgainAfterFinalize() throws Exception {
		NativePKCS11 pkcs11 = TokenTest.load();
		int instances = NativePKCS11.nativeInstancesCount();
		assertSame(pkcs11, TokenTest.load());
		pkcs11.libInitializePublic();
		// Two loads plus one explicit initialize give 3, and the second load shares the same
		// instance without adding a native instance.
		assertEquals(3, pkcs11.getReferenceCount());
		assertEquals(instances, NativePKCS11.nativeInstancesCount());

		// Counting down from 3: finalize gives 2 and unload gives 1, still initialized; the last
		// unload gives 0 and leaves it uninitialized.
		pkcs11.libFinalizePublic();
		pkcs11.unloadLibrary();
		assertTrue(pkcs11.isInitialized());
		pkcs11.unloadLibrary();
		assertFalse(pkcs11.isInitialized());
		pkcs11.libFinalizePublic();
		// A finalize at zero must leave the count at 0 rather than going negative.
		assertEquals(0, pkcs11.getReferenceCount());

		pkcs11.libInitializePublic();
		assertEquals(1, pkcs11.getReferenceCount());
		assertTrue(pkcs11.getSlotList(true).length > 0);
		pkcs11.unloadLibrary();
	}

	@Test
	void readsModuleInfo() throws Exception {
		NativePKCS11 pkcs11 = TokenTest.load();
		PKCS11Info info = pkcs11.getInfo();
		assertEquals("SoftHSM", info.getManufacturerID());
		assertEquals("Implementation of PKCS11", info.getLibraryDescription());
		assertEquals("2.40", info.getCryptokiVersion());
		assertEquals("2.6", info.getLibraryVersion());
		assertEquals("7.0", pkcs11.getBridgeVersion());
		pkcs11.unloadLibrary();
	}

	@Test
	void listsSlots() throws Exception {
		NativePKCS11 pkcs11 = TokenTest.load();
		PKCS11Slot[] withToken = pkcs11.getSlotList(true);
		// Slots are compared by slotID rather than object identity, and every slot with a token
		// must appear among all slots.
		long[] all = Arrays.stream(pkcs11.getSlotList(false)).mapToLong(slot -> ((NativePKCS11Slot) slot).slotID).toArray();
		assertTrue(withToken.length > 0);
		for (PKCS11Slot slot : withToken) {
			assertTrue(Arrays.stream(all).anyMatch(id -> id == ((NativePKCS11Slot) slot).slotID));
		}
		pkcs11.unloadLibrary();
	}
}
