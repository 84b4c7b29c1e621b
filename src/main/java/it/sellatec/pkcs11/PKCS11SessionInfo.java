/*
 * Immutable holder for the four CK_SESSION_INFO values that a session's getInfo copies out. State
 * and flags stay raw numbers, which callers compare with PKCS#11 constants such as
 * CKS_RW_USER_FUNCTIONS or CKF_RW_SESSION.
 */
package it.sellatec.pkcs11;

/**
 * Informazioni sulla sessione (CK_SESSION_INFO)
 *
 */
public class PKCS11SessionInfo {
	private final long slotID;
	private final long state;
	private final long flags;
	private final long deviceError;

	public PKCS11SessionInfo(long slotID, long state, long flags, long deviceError) {
		this.slotID = slotID;
		this.state = state;
		this.flags = flags;
		this.deviceError = deviceError;
	}

	public long getSlotID() {
		return slotID;
	}

	public long getState() {
		return state;
	}

	public long getFlags() {
		return flags;
	}

	public long getDeviceError() {
		return deviceError;
	}
}
