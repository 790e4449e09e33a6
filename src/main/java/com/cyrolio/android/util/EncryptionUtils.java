/*
 * Provides the app's cryptography helpers: SHA-256 hashing, AES-CBC encryption with the IV stored
 * in front of the ciphertext, RSA-2048 encryption with PKCS#1 padding, and conversion of keys to
 * and from Base64 text. The hybrid methods encrypt the data with AES and wrap the Base64 AES key
 * with RSA. The chunked methods split long text into RSA-sized pieces and join the Base64 results,
 * and they can repeat this for several passes. AES keys built from a seed are hashed once and
 * cached in a static map for the life of the process.
 */
package com.cyrolio.android.util;

import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

	private final static String TAG = EncryptionUtils.class.getName();

	private final static String ASYMMETRIC_KEY_GENERATOR_ALGORITHM = "RSA";
	// using SHA-2 (256-bit) for HashKey
	public static final String DEFAULT_HASH_ALGORITHM = "SHA-256";

	private static final int ASYMMETRIC_KEY_BIT_SIZE = 2048;
	/**
	 * Default length of the seed made by generateRandomString().
	 */
	private static final int SYMMETRIC_KEY_SEED_DEFAULT_SIZE = 48;

	/**
	 * A 2048-bit RSA key gives 256-byte blocks, and PKCS#1 v1.5 padding uses 11 of those bytes, so
	 * one RSA call can take at most 245 plaintext bytes.
	 */
	private static final int ASYMMETRIC_CONTENT_MAX_LENGTH = 245;
	/**
	 * decryptAsymmetricChunks slices its input every 349 characters, so each Base64 chunk from
	 * encryptAsymmetric(String, Key) must be exactly this long for the slices to line up.
	 */
	private static final int ASYMMETRIC_ENCRYPTED_BLOCK_SIZE = 349;

	private static final String SYMMETRIC_ALGORITHM = "AES";
	private static final String SYMMETRIC_TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int SYMMETRIC_IV_SIZE = 16;
	private static final String XFORM_DEFAULT = "RSA/NONE/PKCS1PADDING";

	private static final String DEFAULT_CHARSET = "UTF-8";

	/**
	 * Maps each seed to the key made from it; created on first use and never cleared.
	 */
	private static Map<String,SecretKeySpec> secretKeySpecs = null;


	/**
	 * Hashing the seed with SHA-256 gives 32 bytes, so the result is an AES-256 key. The first
	 * call only creates the map and skips the lookup. Later calls with the same seed return the
	 * cached object and do not hash again.
	 */
	public static SecretKeySpec getSymmetricKeySpec(String seed) {
		SecretKeySpec secretKeySpec = null;

		if(secretKeySpecs == null){
			secretKeySpecs = new HashMap<String,SecretKeySpec>();
		}else{
			secretKeySpec = secretKeySpecs.get(seed);
		}

		if(secretKeySpec==null){
			// the seed's SHA-256 hash is the key: the same seed gives the same key on every platform
			secretKeySpec = new SecretKeySpec(getHashKeyAsBytes(seed, DEFAULT_HASH_ALGORITHM), SYMMETRIC_ALGORITHM);
			secretKeySpecs.put(seed, secretKeySpec);
		}
		return secretKeySpec;
	}

	/**
	 * Expects the raw AES key bytes in Base64 form, the format of the second argument to the
	 * hybrid encryptAsymmetric. Any failure while building the key is rethrown unchecked.
	 */
	public static SecretKeySpec getSymmetricKeyFromString(String symmetricKeyAsString) {
		try {
			// decode symmetricKey from base64
			byte[] symmKeyAsBytes = Base64.decode(symmetricKeyAsString, Base64.DEFAULT);

			// create new symm. key specs
			return new SecretKeySpec(symmKeyAsBytes, SYMMETRIC_ALGORITHM);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * creates a new asymmetric key pair
	 */
	public static KeyPair getAsymmetricKeyPair() {
		// Generates a new random RSA-2048 pair on every call; nothing is cached.
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance(ASYMMETRIC_KEY_GENERATOR_ALGORITHM);
			kpg.initialize(ASYMMETRIC_KEY_BIT_SIZE);
			return kpg.generateKeyPair();

		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * create a public key object from a given base64-string
	 */
	public static PublicKey getPublicKeyFromString(String publicKeyAsString) {
		// Reads the X.509 form that PublicKey.getEncoded() produces, so a key logged by
		// printKeyPair can be read back here.
		try {
			// decode publicKey from base64
			byte[] publicKeyAsBytes = Base64.decode(publicKeyAsString, Base64.DEFAULT);

			// create public key object
			KeyFactory keyFactory = KeyFactory.getInstance(ASYMMETRIC_KEY_GENERATOR_ALGORITHM);
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyAsBytes);
			return keyFactory.generatePublic(publicKeySpec);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * create a private key object from a given base64-string
	 */
	public static PrivateKey getPrivateKeyFromString(String privateKeyAsString) {
		// Reads the PKCS#8 form that PrivateKey.getEncoded() produces, the same encoding
		// printKeyPair logs.
		try {
			// decode privateKey from base64
			byte[] privateKeyAsBytes = Base64.decode(privateKeyAsString, Base64.DEFAULT);

			// create private key object
			KeyFactory keyFactory = KeyFactory.getInstance(ASYMMETRIC_KEY_GENERATOR_ALGORITHM);
			PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyAsBytes);
			return keyFactory.generatePrivate(privateKeySpec);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * output symmetric key for debug only
	 */
	@SuppressWarnings("unused")
	public static void printSymmetricKey(SecretKeySpec keySpec) {
		// print key in base64
		byte[] keyBytes = keySpec.getEncoded();
		String keyAsString = Base64.encodeToString(keyBytes, Base64.DEFAULT);
		Log.d(TAG,String.format("secret-key: %s",keyAsString));
	}

	/**
	 * output asymmetric key pair for debug only
	 */
	@SuppressWarnings("unused")
	public static void printKeyPair(KeyPair keyPair) {
		// Writes both keys to the debug log as Base64, in the encodings that
		// getPublicKeyFromString and getPrivateKeyFromString accept.
		PrivateKey privateKey = keyPair.getPrivate();
		PublicKey publicKey = keyPair.getPublic();

		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
		byte[] keyBytes = x509EncodedKeySpec.getEncoded();
		String keyAsString = Base64.encodeToString(keyBytes, Base64.DEFAULT);
		Log.d(TAG,String.format("public-key: %s",keyAsString));

		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
		keyAsString = Base64.encodeToString(pkcs8EncodedKeySpec.getEncoded(), Base64.DEFAULT);
		Log.d(TAG,String.format("private-key: %s",keyAsString));
	}

	/**
	 * encrypts the byte content
	 */
	public static byte[] encryptSymmetric(byte[] decodedBytes, SecretKeySpec keySpec) {
		try {
			byte[] encryptedBytes;
			try {
				Cipher cipher = Cipher.getInstance(SYMMETRIC_TRANSFORMATION);
				// No IV is passed, so the cipher picks a random one and the same input encrypts
				// differently on each call.
				cipher.init(Cipher.ENCRYPT_MODE, keySpec);
				// the cipher's new random IV goes before the encrypted content
				byte[] iv = cipher.getIV();
				byte[] cipherBytes = cipher.doFinal(decodedBytes);
				// Output layout is IV then ciphertext; for example, a 5-byte input pads to 16
				// bytes, giving 16 + 16 = 32 bytes before Base64.
				encryptedBytes = Arrays.copyOf(iv, iv.length + cipherBytes.length);
				System.arraycopy(cipherBytes, 0, encryptedBytes, iv.length, cipherBytes.length);
			} catch (Exception e) {
				Log.e(TAG,String.format("%s encryption error", SYMMETRIC_ALGORITHM));
				throw new RuntimeException(e);
			}
			// The returned bytes are Base64 text, not raw ciphertext. decryptSymmetric(byte[])
			// expects raw bytes, so its String overload decodes the Base64 first.
			return Base64.encode(encryptedBytes, Base64.DEFAULT);

		} catch (Exception e) {
			Log.e(TAG,String.format("%s secret key spec error", SYMMETRIC_ALGORITHM));
			throw new RuntimeException(e);
		}
	}

	/**
	 * encrypts the string content
	 */
	public static String encryptSymmetric(String decodedString, SecretKeySpec keySpec) {
		// Uses the platform default charset; decryptSymmetric(String) decodes its result with the
		// same default.
		byte[] bytes = decodedString.getBytes();
		byte[] encryptedBytes = encryptSymmetric(bytes, keySpec);
		return new String(encryptedBytes);
	}

	/**
	 * decrypts the byte content
	 */
	public static byte[] decryptSymmetric(byte[] encodedBytes, SecretKeySpec keySpec) {
		try {
			Cipher cipher = Cipher.getInstance(SYMMETRIC_TRANSFORMATION);
			// Reads the first SYMMETRIC_IV_SIZE bytes back as the IV written by encryptSymmetric;
			// the rest is the ciphertext.
			cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(encodedBytes, 0, SYMMETRIC_IV_SIZE));
			return cipher.doFinal(encodedBytes, SYMMETRIC_IV_SIZE, encodedBytes.length - SYMMETRIC_IV_SIZE);
		} catch (Exception e) {
			Log.e(TAG, String.format("%s decryption error", SYMMETRIC_ALGORITHM));
			throw new RuntimeException(e);
		}
	}

	/**
	 * decrypts the string content
	 */
	public static String decryptSymmetric(String encodedString, SecretKeySpec keySpec) {
		byte[] encodedBytes = Base64.decode(encodedString, Base64.DEFAULT);
		byte[] decryptedBytes = decryptSymmetric(encodedBytes, keySpec);
		return new String(decryptedBytes);
	}

	/**
	 * encrypt data with an asymmetric key
	 */
	public static byte[] encryptAsymmetric(byte[] inputBytes, Key key) throws Exception {
		// Input longer than ASYMMETRIC_CONTENT_MAX_LENGTH bytes fails in doFinal;
		// encryptAsymmetricChunks exists to avoid that.
		Cipher cipher = Cipher.getInstance(XFORM_DEFAULT);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(inputBytes);
	}

	/**
	 * encrypt a string with an asymmetric key
	 */
	public static String encryptAsymmetric(String inputString, Key key) throws Exception {
		byte[] inputBytes = inputString.getBytes(DEFAULT_CHARSET);
		return Base64.encodeToString(encryptAsymmetric(inputBytes, key), Base64.DEFAULT);
	}

	/**
	 * encrypt a string with an asymmetric key and a symmetric key
	 */
	public static String[] encryptAsymmetric(String inputString, String symmetricKeyString, Key key) throws Exception {

		// The caller supplies the Base64 AES key. The data goes through AES and the key text
		// through RSA. decryptAsymmetric(String, String, Key) takes the two returned strings in
		// the same order.
		SecretKeySpec symmetricKeySpec = getSymmetricKeyFromString(symmetricKeyString);

		// encrypt data with symmetric key, data always encrypted with symmetric
		// key, because
		// asymmetric is slower and not all data can be encrypted with
		// asymmetric keys
		String encryptedText = encryptSymmetric(inputString, symmetricKeySpec);

		// encrypt key with asymmetric key
		String encSymmKeyString = encryptAsymmetric(symmetricKeyString, key);

		// encryptedText, symmetricKey
		return new String[] { encryptedText, encSymmKeyString };

	}

	/**
	 * encrypts the input with an asymmetric key in chunks, because the
	 * asymmetric cipher only accepts a limited content length
	 */
	public static String encryptAsymmetricChunks(String inputString, Key key, int passes) throws Exception {
		int length = inputString.length();
		StringBuilder encryptedBuilder = new StringBuilder();
		// Chunks are cut by characters but limited by UTF-8 bytes. For example, 300 ASCII
		// characters give the chunks 0–245 and 245–300.
		for (int start = 0, end; start < length; start = end) {
			// a chunk takes at most ASYMMETRIC_CONTENT_MAX_LENGTH bytes once encoded
			end = Math.min(start + ASYMMETRIC_CONTENT_MAX_LENGTH, length);
			// Multi-byte characters can push 245 characters past 245 bytes, so the end is moved
			// back one character at a time until the encoded chunk fits.
			while (inputString.substring(start, end).getBytes(DEFAULT_CHARSET).length > ASYMMETRIC_CONTENT_MAX_LENGTH) {
				end--;
			}
			String chunk = inputString.substring(start, end);
			String encryptedChunk = encryptAsymmetric(chunk, key);
			encryptedBuilder.append(encryptedChunk);
		}
		String encrypted = encryptedBuilder.toString();
		// Each extra pass encrypts the whole concatenated Base64 output again.
		// decryptAsymmetricChunks needs the same passes count and the matching key to undo it.
		if (passes > 1) {
			encrypted = encryptAsymmetricChunks(encrypted, key, passes - 1);
		}
		return encrypted;
	}

	/**
	 * decrypt data with an asymmetric key
	 */
	private static byte[] decryptAsymmetric(byte[] inputBytes, Key key) throws Exception {
		Cipher cipher = Cipher.getInstance(XFORM_DEFAULT);
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(inputBytes);
	}

	/**
	 * decrypt a string with an asymmetric key
	 */
	public static String decryptAsymmetric(String inputString, Key key) throws Exception {
		byte[] inputBytes = Base64.decode(inputString, Base64.DEFAULT);
		byte[] decryptedBytes = decryptAsymmetric(inputBytes, key);
		return new String(decryptedBytes, DEFAULT_CHARSET);
	}

	/**
	 * decrypt a string with an asymmetric key and a symmetric key
	 */
	public static String decryptAsymmetric(String encryptedInputString, String encryptedSymmetricKeyString, Key key)
			throws Exception {

		// first decrypt symmetric key with asymmetric key
		String decryptedSymmetricKeyString = decryptAsymmetric(encryptedSymmetricKeyString, key);

		// get secret symmetric key spec
		SecretKeySpec symmetricKeySpec = getSymmetricKeyFromString(decryptedSymmetricKeyString);

		// now use symmetric keys to decrypt the actual data
		return decryptSymmetric(encryptedInputString, symmetricKeySpec);
	}

	/**
	 * decrypts input that was encrypted in chunks with an asymmetric key
	 */
	public static String decryptAsymmetricChunks(String encryptedChunks, Key key, int passes) throws Exception {
		int length = encryptedChunks.length();
		// Every chunk is a fixed-length Base64 block. For example, 698 characters give ceil(698 /
		// 349) = 2 chunks.
		int numberOfChunks = (int) Math.ceil((float)length / ASYMMETRIC_ENCRYPTED_BLOCK_SIZE);
		StringBuilder decryptedBuilder = new StringBuilder();
		for (int i = 0, start = 0, end = ASYMMETRIC_ENCRYPTED_BLOCK_SIZE; i < numberOfChunks; i++, start = end, end += ASYMMETRIC_ENCRYPTED_BLOCK_SIZE) {
			String encryptedChunk = encryptedChunks.substring(start, Math.min(end, length));
			String decryptedChunk = decryptAsymmetric(encryptedChunk, key);
			decryptedBuilder.append(decryptedChunk);
		}
		String decrypted = decryptedBuilder.toString();
		// Each recursive call removes the outermost layer, so the layers come off in reverse order
		// of encryption.
		if (passes > 1) {
			decrypted = decryptAsymmetricChunks(decrypted, key, passes - 1);
		}
		return decrypted;
	}

	/**
	 * generates a hashKey for a given text
	 */
	public static String getHashKey(String content, String hashAlgorithm, boolean readable) {

		byte[] bytes = getHashKeyAsBytes(content, hashAlgorithm);

		String hashKey;
		// Hex output is padded to two digits per byte (64 for SHA-256). BigInteger drops leading
		// zeros, so a digest starting with 0x0A would otherwise begin with "a".
		if (readable) {
			// convert to hex
			hashKey = new BigInteger(1, bytes).toString(16);
			// pad with leading zeros, two hex digits per byte
			while (hashKey.length() < bytes.length * 2) {
				hashKey = "0" + hashKey;
			}
		} else {
			// Turns the raw digest bytes into a String with the platform charset; the result is
			// not hex.
			hashKey = new String(bytes);
		}

		return hashKey;
	}

	/**
	 * generates a readable hashKey for a given text using
	 * DEFAULT_HASH_ALGORITHM and the method {@link EncryptionUtils#getHashKey(
	 * String, String, boolean)}
	 */
	public static String getHashKey(String content) {
		return getHashKey(content, DEFAULT_HASH_ALGORITHM, true);
	}
	
	public static String generateRandomString(int length){
		Random generator = new SecureRandom();
		StringBuilder randomStringBuilder = new StringBuilder();

        for (int i = 0; i < length; i++) {
            // Character codes range from 32 to 127 inclusive, since nextInt(96) returns 0 to 95.
            char tempChar = (char) (generator.nextInt(96) + 32);
            randomStringBuilder.append(tempChar);
        }
        
        return randomStringBuilder.toString();
	}
	
	public static String generateRandomString(){
		return generateRandomString(SYMMETRIC_KEY_SEED_DEFAULT_SIZE);
	}



	/**
	 * The content is encoded as UTF-8 before hashing, so the same text always gives the same
	 * digest regardless of the platform charset.
	 */
	private static byte[] getHashKeyAsBytes(String content, String hashAlgorithm) {
		try {
			// generate hash
			MessageDigest md = MessageDigest.getInstance(hashAlgorithm);
			md.update(content.getBytes(DEFAULT_CHARSET));
			return md.digest();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
