/*
 * Derives a 128-bit AES key as Base64 text and uses it to encrypt bytes or files and to decrypt
 * files. getSecretKey hashes the string returned by the native RequestKeyGen(seed) with SHA-1 and
 * keeps 16 bytes. encrypt, encryptToFile and decryptfromFile each decode that Base64 text back
 * into raw key bytes and build a fresh Cipher for ALGORITHM on every call, so no cipher state is
 * shared. decrypt uses the file path itself as the seed, so it reads files that were encrypted
 * with getSecretKey(path) for the same path string.
 */
package org.Calmevan.LLPractice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption helpers.
 * @ClassName: AESUtils
 */
public class AESUtils {

	private static final String ALGORITHM = "AES/ECB/ZeroBytePadding";
	private static final int KEY_SIZE = 128;

	/**
	 * Chunk size in bytes for the read loop in decryptfromFile.
	 */
	private static final int CACHE_SIZE = 1024;

	/**
	 * Generate the key from a null seed.<br>
	 * 
	 * @return
	 * @throws Exception
	 */
	public static String getSecretKey() throws Exception {
		// The native RequestKeyGen receives null as its seed.
		return getSecretKey(null);
	}

	/**
	 * @param seed key seed
	 * @return
	 * @throws KeyGenException
	 */
	public static String getSecretKey(String seed) throws KeyGenException {
		String RawKey = RequestKeyGen(seed);
		MessageDigest sha;
		try {
			sha = MessageDigest.getInstance("SHA-1");
			// getBytes() uses the platform default charset, so the key depends on it as well as on
			// the seed. SHA-1 yields 20 bytes.
			byte[] key = sha.digest(RawKey.getBytes());

			// Arrays.copyOf cuts the 20-byte digest to 16 bytes, which is an AES-128 key. Base64
			// of 16 bytes is 24 characters ending in "==".
			try {
				// keep the first 128 bits of the digest
				return new String(Base64Utils.encode(Arrays.copyOf(key, 16)));
			} catch (Exception e) {
				e.printStackTrace();
				// Only the message is kept in the KeyGenException; the stack trace is printed, not
				// chained.
				throw new KeyGenException(e.getMessage());
			}
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			throw new KeyGenException(e1.getMessage());
		}

	}

	/**
	 * Encrypt data with the key.<br>
	 * 
	 * @param data data to encrypt
	 * @param key  key
	 * @return
	 * @throws Exception
	 */
	public static byte[] encrypt(byte[] data, String key) throws Exception {
		// key must be the Base64 text from getSecretKey. Its decoded length must be 16, 24 or 32
		// bytes, or cipher.init throws InvalidKeyException.
		Key k = toKey(Base64Utils.decode(key));
		byte[] raw = k.getEncoded();

		SecretKeySpec secretKeySpec = new SecretKeySpec(raw, ALGORITHM);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

		// The whole input is encrypted in one call and rounded up to the 16-byte block size, for
		// example 20 plain bytes give 32 bytes of output.
		return cipher.doFinal(data);
	}

	/**
	 * Encrypt data with the key;and save the result into the file.<br>
	 * 
	 * @param key          key
	 * @param input        plain data
	 * @param destFilePath path of the encrypted file
	 * @throws Exception
	 */
	public static void encryptToFile(String key, byte[] input, String destFilePath) throws Exception {		
		File destFile = new File(destFilePath);
		// destFilePath must name a parent directory, because getParentFile() returns null for a
		// bare file name.
		if (!destFile.getParentFile().exists()) {
			destFile.getParentFile().mkdirs();
		}
		// An existing file is not an error here; FileOutputStream truncates it anyway.
		destFile.createNewFile();

		OutputStream out = new FileOutputStream(destFile);

		Key k = toKey(Base64Utils.decode(key));
		byte[] raw = k.getEncoded();

		SecretKeySpec secretKeySpec = new SecretKeySpec(raw, ALGORITHM);
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

		byte[] o = cipher.doFinal(input);
		out.write(o);
		out.flush();

		out.close();
	}
	
	/**
	 * Decrypt a file and append a trailing zero byte.<br>
	 * 
	 * @param Source path of the encrypted file
	 * @return
	 * @throws Exception
	 */
	public static byte[] decrypt(String Source)
			throws Exception {
		// the source path is also the key seed
		byte[] rtn = decryptfromFile(getSecretKey(Source),
				Source);
		// The copy is one byte longer than the plaintext, for example 32 decrypted bytes give 33.
		// The new array is already zero-filled, so the last byte is 0 even before the explicit
		// store.
		byte[] rtn_plus_zero = new byte[rtn.length + 1];
		System.arraycopy(rtn, 0, rtn_plus_zero, 0 , rtn.length);
		rtn_plus_zero[rtn_plus_zero.length-1] = 0;
		return rtn_plus_zero;

	}

	/**
	 * 解密文件
	 * @param key 密钥 
	 * @param sourceFilePath 密文
	 * @return 明文
	 */
	public static byte[] decryptfromFile(String key, String sourceFilePath) throws FileNotFoundException {
		// A missing file is an IOException, so it is caught below and the method returns null
		// instead of throwing the declared FileNotFoundException.
		File sourceFile = new File(sourceFilePath);
		try {
			FileInputStream in = new FileInputStream(sourceFile);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();

			Key k = null;
			try {
				// If the key cannot be decoded, k stays null, decryption is skipped, and an empty
				// array is returned rather than null.
				k = toKey(Base64Utils.decode(key));
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (k != null) {
				byte[] raw = k.getEncoded();

				SecretKeySpec secretKeySpec = new SecretKeySpec(raw, ALGORITHM);
				Cipher cipher = Cipher.getInstance(ALGORITHM);
				cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
				// The CipherOutputStream decrypts as bytes are written into bos. close() runs the
				// final cipher step that emits the last block, so toByteArray must come after it.
				CipherOutputStream cout = new CipherOutputStream(bos, cipher);
				byte[] cache = new byte[CACHE_SIZE];
				int nRead = -1;
				// For example, a 2500-byte file is read as 1024, 1024 and 452 bytes.
				while ((nRead = in.read(cache)) != -1) {
					cout.write(cache, 0, nRead);
					cout.flush();
				}
				cout.close();
				in.close();
				}
			return bos.toByteArray();

		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Transform byte array to java bean Key.<br>
	 * 
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private static Key toKey(byte[] key) throws Exception {
		// No length check happens here; the key length is checked when the Cipher is initialised.
		return new SecretKeySpec(key, ALGORITHM);
	}

	/**
	 * This is a native method, so its library must be loaded with System.loadLibrary before the
	 * first call, or an UnsatisfiedLinkError is thrown.
	 */
	public static final native String RequestKeyGen(String seed);
}
