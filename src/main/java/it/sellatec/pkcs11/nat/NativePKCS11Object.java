/*
 * Wraps one PKCS#11 object handle together with the session it belongs to. Each operation passes
 * the session's sessionID and this objectID to the library's wrapper, or to the extra function
 * pointer for size. Attribute templates pair types and values by index. Wrapper PKCS11Exceptions
 * keep their code in CapiPKCS11Exception, and other failures get code 0.
 */
package it.sellatec.pkcs11.nat;

import com.sun.jna.ptr.LongByReference;

import it.sellatec.pkcs11.CapiPKCS11Exception;
import it.sellatec.pkcs11.PKCS11Object;
import it.sellatec.pkcs11.PKCS11Session;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Oggetto PKCS11
 *
 */
public class NativePKCS11Object extends PKCS11Object {
	// Sessione associata all'oggetto
	protected NativePKCS11Session session;

	// Oggetto corrente
	protected long objectID;

	/**
	 * Costruttore
	 */
	protected NativePKCS11Object(NativePKCS11Session session, long objectID) {
		this.session = session;
		this.objectID = objectID;
	}

	/**
	 * Restituisce la sessione associata all'oggetto
	 * 
	 * @return sessione
	 */
	@Override
	public PKCS11Session getSession() {
		return session;
	}
    
	@Override
	public PKCS11Object copy(long[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception {
		try {
			// attributeValues needs at least attributeTypes.length entries; a shorter array causes
			// an index error that surfaces as a CapiPKCS11Exception with code 0.
			CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[attributeTypes.length];
			for (int i=0; i<attributeTypes.length; i++) {
				attributes[i] = new CK_ATTRIBUTE(attributeTypes[i], attributeValues[i]);
			}
			long newObjectID = session.getNativePKCS11().getWrapper().C_CopyObject(session.sessionID, objectID, attributes);
			// The copy gets its own handle in the same session, and this instance keeps pointing
			// at the source object.
			return new NativePKCS11Object(session, newObjectID);
		} catch (PKCS11Exception ex) {
			throw new CapiPKCS11Exception(ex.getMessage(), ex, ex.getErrorCode());
		} catch (Exception ex) {
			throw new CapiPKCS11Exception(ex.getMessage(), ex);
		}
	}
    
    @Override
    public void destroy() throws CapiPKCS11Exception {
		try {
			// On success this instance still holds the old handle and is not marked as destroyed.
			session.getNativePKCS11().getWrapper().C_DestroyObject(session.sessionID, objectID);
		} catch (PKCS11Exception ex) {
			throw new CapiPKCS11Exception(ex.getMessage(), ex, ex.getErrorCode());
		} catch (Exception ex) {
			throw new CapiPKCS11Exception(ex.getMessage(), ex);
		}
	}

    @Override
    public long size() throws CapiPKCS11Exception {
			LongByReference pulSize = new LongByReference();
			long rc;
			// a non-zero return code is a PKCS11 error
			if ((rc = session.getNativePKCS11().getExtraFunctionPointer().getObjectSize( session.sessionID, objectID, pulSize)) != 0L) {
				throw new CapiPKCS11Exception(rc);
			}
			return pulSize.getValue();
	}

    @Override
    public Object getAttributeValue(long type) throws CapiPKCS11Exception {
		try {
			// A one-entry template with only the type set; the wrapper fills pValue with the value
			// read, so the returned object's Java type depends on the attribute.
			CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[1];
			attributes[0] = new CK_ATTRIBUTE();
			attributes[0].type = type;
			session.getNativePKCS11().getWrapper().C_GetAttributeValue(session.sessionID, objectID, attributes);
			return attributes[0].pValue;
		} catch (PKCS11Exception ex) {
			throw new CapiPKCS11Exception(ex.getMessage(), ex, ex.getErrorCode());
		} catch (Exception ex) {
			throw new CapiPKCS11Exception(ex.getMessage(), ex);
		}
	}

    @Override
    public void setAttributeValues(long[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception {
		try {
			CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[attributeTypes.length];
			for (int i=0; i<attributeTypes.length; i++) {
				attributes[i] = new CK_ATTRIBUTE(attributeTypes[i], attributeValues[i]);
			}
			session.getNativePKCS11().getWrapper().C_SetAttributeValue(session.sessionID, objectID, attributes);
		} catch (PKCS11Exception ex) {
			throw new CapiPKCS11Exception(ex.getMessage(), ex, ex.getErrorCode());
		} catch (Exception ex) {
			throw new CapiPKCS11Exception(ex.getMessage(), ex);
		}
	}

    @Override
    public void setAttributeValue(long type, Object value) throws CapiPKCS11Exception {
		try {
			CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[1];
			// Same as setAttributeValues with a single type and value pair.
			attributes[0] = new CK_ATTRIBUTE(type, value);
			session.getNativePKCS11().getWrapper().C_SetAttributeValue(session.sessionID, objectID, attributes);
		} catch (PKCS11Exception ex) {
			throw new CapiPKCS11Exception(ex.getMessage(), ex, ex.getErrorCode());
		} catch (Exception ex) {
			throw new CapiPKCS11Exception(ex.getMessage(), ex);
		}
	}
}
