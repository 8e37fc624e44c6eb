/*
 * Encrypts everything written through it with AES/CBC/PKCS5Padding, the inverse of
 * CryptInputStream. The key and IV are the same 16-byte MD5 digest of the password's
 * default-charset bytes. CipherOutputStream writes the final padded block only on close, so
 * callers must close the stream to get complete output.
 */
package eg.xml;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writing encrypted output stream
 */
public class CryptOutputStream extends CipherOutputStream {
	public CryptOutputStream(OutputStream os, String pass) throws NoSuchAlgorithmException,
	NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		super(os, getCipher(pass));
	}

	private static Cipher getCipher(String pass) throws NoSuchAlgorithmException,
	NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		byte[] k = pass.getBytes();
		k = MessageDigest.getInstance("MD5").digest(k);
		SecretKeySpec key = new SecretKeySpec(k, "AES");
		IvParameterSpec vec = new IvParameterSpec(k);
		Cipher cip = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cip.init(Cipher.ENCRYPT_MODE, key, vec);
		return cip;
	}

}
