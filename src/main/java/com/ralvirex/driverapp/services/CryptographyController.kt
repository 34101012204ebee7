package com.ralvirex.driverapp.services

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.google.gson.Gson
import java.nio.charset.Charset
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Lower level CryptographyController to facilitate the basic implementation of encryption
 * in additional use cases. KeyStore-specific get(Initalized)Cipher functions, data encryption/
 * decryption functions, and shared prefs functions.
 */
class CryptographyController {
    //constants
    private val keySize = 256
    private val androidKeystore = "AndroidKeyStore"
    private val encryptionBlockMode = "GCM"
    private val encryptionPadding = "NoPadding"
    private val encryptionAlgorithm = "AES"

    //accessible function to create a cipher for encryption
    fun getInitializedCipherForEncryption(keyName: String): Cipher {
        val cipher = getCipher()
        // Encryption always generates a new key, deleting any key already under keyName. Anything
        // encrypted earlier under that name can then no longer be decrypted.
        val secretKey = createSecretKey(keyName)
        // No IV is passed, so the cipher creates one. It must be saved from cipher.iv to decrypt
        // later.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        return cipher
    }

    //accessible function to create a cipher for decryption
    fun getInitializedCipherForDecryption(
        keyName: String,
        initializationVector: ByteArray
    ): Cipher? {
        val cipher = getCipher()

        //make sure key exists in the keystore
        val secretKey = getSecretKey(keyName) ?: return null

        // 128 is the GCM tag length in bits. It must match the tag length used when the data was
        // encrypted.
        cipher.init(
            Cipher.DECRYPT_MODE, secretKey,
            GCMParameterSpec(128, initializationVector)
        )

        return cipher
    }

    //accessible function to encrypt data using the cipher from KeyStore
    fun encryptData(plaintext: String, cipher: Cipher): EncryptedData {
        val ciphertext = cipher.doFinal(plaintext.toByteArray(Charset.forName("UTF-8")))
        // The IV is read after doFinal and must be stored with the ciphertext. GCM decryption
        // needs this exact IV.
        return EncryptedData(ciphertext, cipher.iv)
    }

    //accessible function to decrypt data using the cipher from KeyStore
    fun decryptData(ciphertext: ByteArray, cipher: Cipher): String {
        // doFinal checks the GCM tag and throws AEADBadTagException if the ciphertext, IV or key
        // does not match.
        val plaintext = cipher.doFinal(ciphertext)
        return String(plaintext, Charset.forName("UTF-8"))
    }

    //creates Cipher instance using the correct crypto transformation
    private fun getCipher(): Cipher {
        val transformation =
            "$encryptionAlgorithm/$encryptionBlockMode/$encryptionPadding"
        return Cipher.getInstance(transformation)
    }

    //creates a SecretKey using the KeyGenerator for AndroidKeyStore, inside which the key is stored
    private fun createSecretKey(keyName: String): SecretKey {
        //if the keyName exists, delete the previous SecretKey (and all associated data)
        //you will not be able to decrypt previously encrypted data after doing this
        removeSecretKey(keyName)

        val keyGenParams = KeyGenParameterSpec.Builder(
            keyName,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
        keyGenParams.apply {
            setBlockModes(encryptionBlockMode)
            setEncryptionPaddings(encryptionPadding)
            setKeySize(keySize)
            // The key is usable only after user authentication. The cipher must be authorised
            // before it can process data.
            setUserAuthenticationRequired(true)

        }

        val generatedKeyParams = keyGenParams.build()
        val keyGenerator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, androidKeystore)
        keyGenerator.init(generatedKeyParams)
        return keyGenerator.generateKey()
    }

    //returns the SecretKey from AndroidKeyStore
    private fun getSecretKey(keyName: String): SecretKey? {
        val keystore = KeyStore.getInstance(androidKeystore)
        // AndroidKeyStore has no backing file or password, so it is loaded with null.
        keystore.load(null)
        // Keystore keys carry no password, hence null. Yields null when the alias is absent.
        return keystore.getKey(keyName, null) as SecretKey?
    }

    //if this keyName exists, delete the SecretKey entry from AndroidKeyStore (and associated keys)
    fun removeSecretKey(keyName: String) {
        val keystore = KeyStore.getInstance(androidKeystore)
        keystore.load(null)
        if (keystore.containsAlias(keyName))
            keystore.deleteEntry(keyName)
    }

    //turns CipherTextWrapper into a JSON string, and saves it to SharedPrefs
    fun persistCipherTextWrapperToSharedPrefs(
        cipherTextWrapper: CipherTextWrapper, context: Context, filename: String,
        mode: Int, prefKey: String
    ) {
        val json = Gson().toJson(cipherTextWrapper)
        // apply() writes to disk asynchronously. Reads through the same preferences see the new
        // value at once.
        context.getSharedPreferences(filename, mode).edit()
            .putString(prefKey, json).apply()
    }

    //returns a CipherTextWrapper from SharePrefs containing necessary info for decryption
    fun getCipherTextWrapperFromSharedPrefs(
        context: Context, filename: String, mode: Int, prefKey: String
    ): CipherTextWrapper? {
        // Yields null when nothing is stored under prefKey, since Gson returns null for a null
        // string.
        return Gson().fromJson(
            context.getSharedPreferences(filename, mode)
                .getString(prefKey, null), CipherTextWrapper::class.java
        )
    }

    //removes a CipherTextWrapper from SharedPrefs using its preference key
    fun deleteCipherTextWrapperFromSharedPrefs(
        context: Context, filename: String, mode: Int, prefKey: String
    ) {
        context.getSharedPreferences(filename, mode).edit().remove(prefKey).apply()
    }

    //cipherText and initializationVector are required for decryption
    data class CipherTextWrapper(
        val cipherText: ByteArray,
        val initializationVector: ByteArray
    ) {
        //compares array contents rather than references
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as CipherTextWrapper

            if (!cipherText.contentEquals(other.cipherText)) return false
            if (!initializationVector.contentEquals(other.initializationVector)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = cipherText.contentHashCode()
            result = 31 * result + initializationVector.contentHashCode()
            return result
        }
    }

    /**
     * Unlike CipherTextWrapper, equality here compares the arrays by reference. Two instances with
     * the same bytes are therefore not equal.
     */
    data class EncryptedData(
        val ciphertext: ByteArray,
        val initializationVector: ByteArray
    )
}
