/*
 * Loads a PKCS#11 native library through JNA and keeps one NativePKCS11 per loaded library name in
 * the static INSTANCES map, so repeated getInstance calls for the same library share one object.
 * The object holds the JDK PKCS#11 wrapper and an ExtraFunctionPointer, both created by the first
 * libInitializePublic call. The wrapper is finalized and dropped when libFinalizePublic brings the
 * reference count back to zero, so callers pair each initialize with one finalize, both run under
 * a lock on the instance. Slots and info are read through the wrapper. Wrapper PKCS11Exception
 * codes carry over into CapiPKCS11Exception, and other failures are reported with code 0.
 */
package it.sellatec.pkcs11.nat;

import com.sun.jna.NativeLibrary;

import it.sellatec.ellips.capi.logging.EllipsLoggerFactory;
import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11;
import it.sellatec.pkcs11.PKCS11Info;
import it.sellatec.pkcs11.PKCS11Slot;
import it.sellatec.vol.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Native wrapper for PKCS#11
 */
public class NativePKCS11 extends PKCS11 {
    private String libraryPath;
    private sun.security.pkcs11.wrapper.PKCS11 wrapper;

    private static final Logger LOGGER = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

    private int referenceCount = 0;
    private boolean wrapperInitialized = false;
    private ExtraFunctionPointer extraFunctionPointer;
    private boolean athena;

    /**
     * Add list of folders in order to search native libraries
     * 
     * @param paths library name to search path
     */
    public static void addNativeLibraryPaths(Map<String, String> paths) {
        // A null map is ignored; each entry adds its value as a search folder for the library
        // named by its key.
        if (paths == null) {
            return;
        }
        for (Map.Entry<String, String> path : paths.entrySet()) {
            NativeLibrary.addSearchPath(path.getKey(), path.getValue());
        }
    }

    /**
     * Get NativePKCS11 object for specified library
     *
     * @param libname Name of library to be loaded
     * @param doInitialize Initialize library
     * @return NativePKCS11 instance
     * @throws UnsatisfiedLinkError
     */
    public static NativePKCS11 getInstance(String libname, boolean doInitialize) throws CapiPKCS11Exception, IOException {
        System.runFinalization();
        NativeLibrary library = null;
        try {
            // If loading by name fails for any reason, the fallback looks for the file in the
            // driver.folder system property, or resolves libname against the working directory
            // when that property is empty or unset; if that file does not exist library stays
            // null, and a failure of the second load propagates uncaught.
            library = loadPKCS11Library(libname);
        } catch (Throwable th) {
            LOGGER.debug("Unable to load " + libname);
            String driverFolder = System.getProperty("driver.folder", "");
            File driverFile = null;
            if (driverFolder.isEmpty()) {
                LOGGER.debug("driver.folder is empty, try with embedded");
                driverFile = new File(new File(libname).getAbsolutePath());
            } else {
                LOGGER.debug("Found driver.folder " + driverFolder + " , try with embedded");
                driverFile = new File(driverFolder + File.separator + libname);
            }
            if (driverFile.exists()) {
                LOGGER.debug("Embedded lib " + driverFile.getAbsolutePath());
                library = loadPKCS11Library(driverFile.getAbsolutePath());
            }
        }
        if (library == null) {
            // Thrown as an Error rather than a CapiPKCS11Exception, so it escapes callers that
            // catch only the declared exceptions.
            throw new UnsatisfiedLinkError(libname);
        }

        // Instances are keyed by the JNA library name, checked twice around a lock on the map: the
        // unlocked check skips locking on the common path, and the locked one stops two threads
        // from both creating an instance. A new instance gets doInitialize through its constructor
        // and is returned at once, so it is not initialized a second time below.
        String name = library.getName();
        if (!INSTANCES.containsKey(name)) {
            synchronized (INSTANCES) {
                if (!INSTANCES.containsKey(name)) {
                    NativePKCS11 nativePkcs11 = new NativePKCS11(library.getFile().getPath(), doInitialize);
                    INSTANCES.put(name, nativePkcs11);
                    return INSTANCES.get(name);
                }
            }
        }

        NativePKCS11 instance = INSTANCES.get(name);
        // For an existing instance each doInitialize call adds one reference, which a later
        // libFinalizePublic must release; errors from it propagate without the already-initialized
        // tolerance the constructor applies.
        if (doInitialize) {
            instance.libInitializePublic();
        }
        return instance;
    }

    /**
     * Private constructor
     *
     * @param libraryPath Path to library to be loaded
     * @param doInitialize Initialize library
     * @throws CapiPKCS11Exception
     */
    private NativePKCS11(String libraryPath, boolean doInitialize) throws CapiPKCS11Exception, IOException {
        this.libraryPath = libraryPath;
        // The athena flag comes from a case-insensitive match of "asepkcs" in the path and can be
        // changed later through setMiddlewareAthena.
        if (libraryPath.toLowerCase().contains("asepkcs")) {
            athena = true;
        }
        if (doInitialize) {
            try {
                libInitializePublic();
            } catch (CapiPKCS11Exception ce) {
                // A wrapper failure arrives with code 0 and that name as message, hence the string
                // test. When it is tolerated, referenceCount stays unchanged because the exception
                // came before the increment.
                if (ce.getErrorCode() != PKCS11Exception.CKR_CRYPTOKI_ALREADY_INITIALIZED && !"CKR_CRYPTOKI_ALREADY_INITIALIZED".equals(ce.getMessage())) {
                    throw ce;
                }
            }
        }
    }

    /**
     * Public method for initialize in multithread
     */
    public void libInitializePublic() throws CapiPKCS11Exception, IOException {
        synchronized (this) {
            final long start = System.currentTimeMillis();
            // Only the call that finds referenceCount at zero does native work, but every
            // successful call increments the count, so each must be matched by one
            // libFinalizePublic.
            if (referenceCount == 0) {
                // isInitialized goes through the wrapper, so while wrapper is null it reports
                // false and the library is loaded here.
                if (!isInitialized()) {

                    LOGGER.debug("Call native libInitialize [START]");
                    try {
                        // IOException keeps its type, and any other exception becomes a
                        // CapiPKCS11Exception with code 0; in both cases referenceCount is not
                        // incremented.
                        wrapper = sun.security.pkcs11.wrapper.PKCS11.getInstance(libraryPath, "C_GetFunctionList", null, false);
                    } catch (Exception e) {
                        if (e instanceof IOException) {
                            throw (IOException) e;
                        }
                        throw new CapiPKCS11Exception(e.getMessage(), e);
                    }
                    extraFunctionPointer = new ExtraFunctionPointer(libraryPath);

                    LOGGER.debug("Call native libInitialize [END in {} ms]", System.currentTimeMillis() -start);
                    wrapperInitialized = true;
                    // A second probe, now through the new wrapper; if the slot list still cannot
                    // be read, the library is initialized through the extra function pointer
                    // instead.
                    if (!isInitialized()) {
                        LOGGER.info("Non inizializzata reinizializzo");
                        extraFunctionPointer.initialize(null);
                    }

                } else {
                    LOGGER.debug("Pkcs11 Already Intialized by Other Modules [END in {} ms]", System.currentTimeMillis() - start);
                }
            } else {
                LOGGER.debug("Library already initialized");
            }
            referenceCount++;
        }
    }

    /**
     * Public method for finalize in multithread
     */
    public void libFinalizePublic() {
        synchronized (this) {
            final long start = System.currentTimeMillis();
            // A call with referenceCount already at zero does nothing, so extra finalize calls
            // cannot drive the count negative.
            if (referenceCount > 0) {
                // Only the last reference calls C_Finalize. A failure there is logged and the
                // wrapper is still dropped, so wrapper-based calls fail until libInitializePublic
                // runs again.
                if (referenceCount == 1) {
                    LOGGER.debug("Call native libFinalize [START]");
                    if (wrapperInitialized) {
                        try {
                            wrapper.C_Finalize(null);
                        } catch (Exception e) {
                            LOGGER.error("Errore in fase di Finalize ", e);
                        }
                        wrapper = null;
                        wrapperInitialized = false;
                    }
                    LOGGER.debug("Call native libFinalize [END in {} ms]", System.currentTimeMillis() - start);
                } else {
                    LOGGER.debug("Library used by other reference");
                }
                referenceCount--;
            }
        }
    }

    /**
     * Unload library, ignoring errors
     */
    public void unloadLibrary() {
        try {
            // libFinalizePublic already logs finalize errors; this catch also swallows any other
            // exception thrown from it.
            libFinalizePublic();
        } catch (Exception e) {
        }
    }

    public int getReferenceCount() {
        return referenceCount;
    }

    public static int nativeInstancesCount() {
        return INSTANCES.size();
    }

    @Override
    public String getBridgeVersion() {
        return "7.0";
    }

    /**
     * Load a library as PKCS#11
     * 
     * @param libName library name or path
     * @return loaded library
     */
    protected static NativeLibrary loadPKCS11Library(String libName) {
        return NativeLibrary.getInstance(libName);
    }

    /**
     * Check if library is initialized
     * 
     * @return true if the slot list can be read
     */
    public boolean isInitialized() {
        // Any failure, including a null wrapper before initialization or after the last finalize,
        // counts as not initialized.
        boolean initialized = false;
        try {
            // If there is no exception the lib is initialized
            getSlotList(false);
            initialized = true;
        } catch (Exception e) {
        }
        return initialized;
    }

    @Override
    public PKCS11Info getInfo() throws CapiPKCS11Exception {
        try {
            CK_INFO info = wrapper.C_GetInfo();
            return new NativePKCS11Info(info);
        } catch (PKCS11Exception ex) {
            throw new CapiPKCS11Exception(ex.getMessage(), ex, ex.getErrorCode());
        } catch (Exception ex) {
            throw new CapiPKCS11Exception(ex.getMessage(), ex);
        }
    }

    @Override
    public PKCS11Slot[] getSlotList(boolean tokenPresent) throws CapiPKCS11Exception {
        try {
            long[] slots = wrapper.C_GetSlotList(tokenPresent);
            PKCS11Slot[] result = new PKCS11Slot[slots.length];
            for (int i = 0; i < slots.length; i++) {
                // Each slot ID is wrapped in a NativePKCS11Slot bound to this instance, in the
                // order the wrapper returns them.
                result[i] = new NativePKCS11Slot(this, slots[i]);
            }
            return result;
        } catch (PKCS11Exception ex) {
            throw new CapiPKCS11Exception(ex.getMessage(), ex, ex.getErrorCode());
        } catch (Exception ex) {
            throw new CapiPKCS11Exception(ex.getMessage(), ex);
        }
    }

    @Override
    public PKCS11Slot waitForSlotEvent(boolean block) throws CapiPKCS11Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Package-private so classes in this package such as NativePKCS11Object reach the wrapper; it
     * is null until libInitializePublic creates it and again after the last libFinalizePublic.
     */
    final sun.security.pkcs11.wrapper.PKCS11 getWrapper() {
        return wrapper;
    }

    /**
     * Get extra function pointer.
     * @return extra function pointer
     */
    public ExtraFunctionPointer getExtraFunctionPointer() {
        return extraFunctionPointer;
    }

    public void setExtraFunctionPointer(ExtraFunctionPointer extraFunctionPointer) {
        this.extraFunctionPointer = extraFunctionPointer;
    }

    public boolean isMiddlewareAthena() {
        return athena;
    }

    public void setMiddlewareAthena(boolean athena) {
        this.athena = athena;
    }

    /**
     * Shared by all libraries and keyed by NativeLibrary name; this class only adds entries and
     * never removes them, and nativeInstancesCount reports its size.
     */
    private static final Map<String, NativePKCS11> INSTANCES = new ConcurrentHashMap<String, NativePKCS11>();
}
