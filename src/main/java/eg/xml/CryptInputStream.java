/*
 * Decrypts a stream as it is read, using AES in CBC mode with PKCS5 padding. The password's bytes
 * in the platform default charset are hashed with MD5 into 16 bytes, which serve as both the
 * 128-bit key and the IV. CryptOutputStream derives them the same way, so its output decrypts here
 * with the same password.
 */
package eg.xml;

import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reading encrypted input stream.
 */
public class CryptInputStream extends CipherInputStream {

	public CryptInputStream(InputStream is, String pass) throws NoSuchAlgorithmException,
	NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		super(is, getCipher(pass));
	}

	private static Cipher getCipher(String pass) throws NoSuchAlgorithmException,
	NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		byte[] k = pass.getBytes();
		k = MessageDigest.getInstance("MD5").digest(k);
		SecretKeySpec key = new SecretKeySpec(k, "AES");
		IvParameterSpec vec = new IvParameterSpec(k);
		Cipher cip = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cip.init(Cipher.DECRYPT_MODE, key, vec);
		return cip;
	}

}
