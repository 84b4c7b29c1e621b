package it.sellatec.pkcs11.nat;

import com.sun.jna.Function;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import it.sellatec.pkcs11.CapiPKCS11Exception;

/**
 * Calls, through JNA, the module functions that the JDK wrapper lacks. Each method returns the
 * module's CK_RV.
 */
public class ExtraFunctionPointer {
    // Positions of the functions in CK_FUNCTION_LIST, after its CK_VERSION
    private static final int C_INITIALIZE = 0, C_INIT_PIN = 10, C_SET_PIN = 11, C_GET_OBJECT_SIZE = 23,
            C_GET_FUNCTION_STATUS = 65, C_CANCEL_FUNCTION = 66;
    public static final int C_DIGEST_ENCRYPT_UPDATE = 54, C_DECRYPT_DIGEST_UPDATE = 55,
            C_SIGN_ENCRYPT_UPDATE = 56, C_DECRYPT_VERIFY_UPDATE = 57;

    private final Pointer functionList;

    /**
     * Reads the module's CK_FUNCTION_LIST through C_GetFunctionList
     *
     * @param libraryPath path of the PKCS#11 module
     */
    public ExtraFunctionPointer(String libraryPath) throws CapiPKCS11Exception {
        PointerByReference list = new PointerByReference();
        long rc = NativeLibrary.getInstance(libraryPath).getFunction("C_GetFunctionList").invokeLong(new Object[] { list });
        if (rc != 0L) {
            throw new CapiPKCS11Exception(rc);
        }
        functionList = list.getValue();
    }

    private long call(int function, Object... args) {
        Pointer pointer = functionList.getPointer((long) Native.POINTER_SIZE * (function + 1));
        return Function.getFunction(pointer).invokeLong(args);
    }

    /** C_Initialize */
    public long initialize(Pointer initArgs) {
        return call(C_INITIALIZE, initArgs);
    }

    /** C_InitPIN */
    public long initPIN(long session, byte[] pin) {
        return call(C_INIT_PIN, session, pin, (long) pin.length);
    }

    /** C_SetPIN */
    public long setPIN(long session, byte[] oldPin, byte[] newPin) {
        return call(C_SET_PIN, session, oldPin, (long) oldPin.length, newPin, (long) newPin.length);
    }

    /** C_GetObjectSize */
    public long getObjectSize(long session, long object, LongByReference size) {
        return call(C_GET_OBJECT_SIZE, session, object, size);
    }

    /**
     * One of the dual-function updates, C_DIGEST_ENCRYPT_UPDATE to C_DECRYPT_VERIFY_UPDATE
     *
     * @param outputLength room of output on entry, bytes written on return
     */
    public long dualUpdate(int function, long session, byte[] input, byte[] output, LongByReference outputLength) {
        return call(function, session, input, (long) input.length, output, outputLength);
    }

    /** C_GetFunctionStatus */
    public long getFunctionStatus(long session) {
        return call(C_GET_FUNCTION_STATUS, session);
    }

    /** C_CancelFunction */
    public long cancelFunction(long session) {
        return call(C_CANCEL_FUNCTION, session);
    }
}
