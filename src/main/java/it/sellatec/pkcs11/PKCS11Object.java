package it.sellatec.pkcs11;

/**
 * Oggetto PKCS11
 *
 */
public abstract class PKCS11Object {
	/**
	 * Restituisce la sessione associata all'oggetto
	 */
	public abstract PKCS11Session getSession();
	/**
	 * Copia l'oggetto con gli attributi dati
	 */
	public abstract PKCS11Object copy(long[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception;
	/**
	 * Distrugge l'oggetto
	 */
	public abstract void destroy() throws CapiPKCS11Exception;
	/**
	 * Dimensione dell'oggetto
	 */
	public abstract long size() throws CapiPKCS11Exception;
	/**
	 * Legge un attributo
	 */
	public abstract Object getAttributeValue(long type) throws CapiPKCS11Exception;
	/**
	 * Modifica piu' attributi
	 */
	public abstract void setAttributeValues(long[] attributeTypes, Object[] attributeValues) throws CapiPKCS11Exception;
	/**
	 * Modifica un attributo
	 */
	public abstract void setAttributeValue(long type, Object value) throws CapiPKCS11Exception;
}
