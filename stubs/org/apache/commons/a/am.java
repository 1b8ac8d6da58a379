/*
 * Stand-in for the 8-byte block cipher that the maker added to its own build of commons-httpclient (no
 * release has it), used to keep remembered passwords. DES through javax.crypto.
 */
package org.apache.commons.a;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class am {

	private SecretKeySpec key;

	/**
	 * Sets the 8-byte key.
	 */
	public void if_(byte[] key) {
		this.key = new SecretKeySpec(key, "DES");
	}

	/**
	 * Encrypts one 8-byte block.
	 */
	public byte[] for_(byte[] block) throws GeneralSecurityException {
		return run(Cipher.ENCRYPT_MODE, block);
	}

	/**
	 * Decrypts one 8-byte block.
	 */
	public byte[] a(byte[] block) throws GeneralSecurityException {
		return run(Cipher.DECRYPT_MODE, block);
	}

	private byte[] run(int mode, byte[] block) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(mode, key);
		return cipher.doFinal(block);
	}
}
