import it.sellatec.pkcs11.PKCS11Info;
import it.sellatec.pkcs11.PKCS11Session;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.pkcs11.nat.NativePKCS11;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

/**
 * Short example: loads a PKCS#11 module, prints its info and slots, logs in on the first slot with a token
 * and digests a message with SHA-256 on the token.
 * Arguments: module path, user PIN, message.
 */
public class DigestExample {
    public static void main(String[] args) throws Exception {
        NativePKCS11 pkcs11 = NativePKCS11.getInstance(args[0], true);
        PKCS11Info info = pkcs11.getInfo();
        System.out.println(info.getManufacturerID() + " - " + info.getLibraryDescription() + " " + info.getLibraryVersion()
                + " (Cryptoki " + info.getCryptokiVersion() + ")");
        PKCS11Slot[] slots = pkcs11.getSlotList(true);
        System.out.println("slots: " + pkcs11.getSlotList(false).length + ", with a token: " + slots.length);

        PKCS11Session session = slots[0].openSession(false);
        session.login(true, args[1]);
        byte[] message = args[2].getBytes(StandardCharsets.UTF_8);
        byte[] digest = new byte[32];
        session.digestInit(0x250 /* CKM_SHA256 */, null);
        session.digest(message, 0, message.length, digest, 0);
        System.out.println("SHA-256: " + HexFormat.of().formatHex(digest));
        session.close();
        pkcs11.unloadLibrary();
    }
}
