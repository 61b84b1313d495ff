/*
 * Encrypts a password under an RSA key pair held in the Android keystore under the alias
 * "fp_auth", and decrypts it again only after a fingerprint match. encryptPassword makes the pair,
 * encrypts with the public key and returns Base64 text. startListeningFingerprint keeps that text,
 * readies the cipher with the private key and hands it to the listener as a CryptoObject. The
 * listener calls back onAuthenticated or onError, which push FPSuccess or FPFailure to the subject
 * returned by getfpAuthStatus. The cipher field is shared: onAuthenticated decrypts with whatever
 * initCipher set last, so startListeningFingerprint must run before authentication completes.
 */
package com.dorbetix.model.services.system

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.hardware.fingerprint.FingerprintManagerCompat

import com.dorbetix.model.business.FPAuthStatus
import com.dorbetix.model.business.FPFailure
import com.dorbetix.model.business.FPSuccess
import com.dorbetix.model.util.log

import io.reactivex.subjects.PublishSubject

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.KeyException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.PrivateKey
import java.security.ProviderException
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

class SLFingerprintAuthCompat(private val context: Context)
  : FingerprintListenerCallback, FingerprintAuthService {

  private var keyStore: KeyStore? = null
  /**
   * Replaced on every initCipher call; decryptData reads it, so it has to be the cipher that was
   * handed to the fingerprint listener.
   */
  private var cipher: Cipher? = null
  private var cryptoObject: FingerprintManagerCompat.CryptoObject? = null
  /**
   * Subscribers see only the statuses emitted after they subscribe.
   */
  private val fpStatus = PublishSubject.create<FPAuthStatus>()
  /**
   * Base64 ciphertext kept from startListeningFingerprint until onAuthenticated decrypts it.
   */
  private var dataToDecrypt: String? = null

  private val fpListener: FingerprintListener
          by lazy { FingerprintListener(FingerprintManagerCompat.from(context), this) }

  /**
   * Returns null below API 23 or when any step fails. Each call generates a new pair under the
   * same alias, replacing the key used for earlier ciphertexts.
   */
  override fun encryptPassword(password: String): String? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return null;
    }

    try {
      createKeyPair()
      if (initCipher(Cipher.ENCRYPT_MODE, "fp_auth")) {
        val encryptedData = cipher?.doFinal(password.toByteArray())
        // NO_WRAP leaves out line breaks, which matches the flag decryptData decodes with.
        return Base64.encodeToString(encryptedData, Base64.NO_WRAP)
      }
    } catch (genSecException: GeneralSecurityException) {
      Log.e(SLFingerprintAuthCompat::class.simpleName ?: "Anonymous", "Encryption failed", genSecException)
    }

    return null
  }

  override fun onAuthenticated() {
    // A null result from decryptData becomes FPFailure with the fixed text "Error".
    decryptData(dataToDecrypt!!)?.let {
      fpStatus.onNext(FPSuccess(it))
    } ?: fpStatus.onNext(FPFailure("Error"))
  }

  override fun onError(errorText: String) {
    fpStatus.onNext(FPFailure(errorText))
  }

  override fun getfpAuthStatus(): PublishSubject<FPAuthStatus> {
    return fpStatus
  }

  override fun startListeningFingerprint(data: String) {
    dataToDecrypt = data
    if (initCipher(Cipher.DECRYPT_MODE, "fp_auth")) {
      cryptoObject = FingerprintManagerCompat.CryptoObject(cipher!!)
      cryptoObject?.let {
        fpListener.startListening(it)
      }
    } else {
      Log.e(SLFingerprintAuthCompat::class.simpleName ?: "Anonymous", "init cipher failure")
      // Listening is not started, so this failure is the only status the caller receives.
      fpStatus.onNext(FPFailure("Unre error"))
    }
  }

  override fun stopListening() {
    fpListener.stopListening()
  }

  /**
   * Errors are only logged, so encryptPassword still goes on to initCipher. The key may be used
   * for decryption only after user authentication, with OAEP padding and a SHA-256 or SHA-512
   * digest.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private fun createKeyPair() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return
    }

    try {
      val keyGenerator = getKeyPairGenerator()
      keyGenerator?.initialize(KeyGenParameterSpec.Builder("fp_auth",
              KeyProperties.PURPOSE_DECRYPT)
              .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
              .setUserAuthenticationRequired(true)
              .build())
      keyGenerator?.generateKeyPair()

    } catch (invalidAlgoException: InvalidAlgorithmParameterException) {
      Log.e(SLFingerprintAuthCompat::class.simpleName ?: "Anonymous", "createKeyPair failed", invalidAlgoException)
    } catch (providerException: ProviderException) {
      providerException.log(SLFingerprintAuthCompat::class.simpleName ?: "Anonymous")
    }
  }

  private fun getKeyPairGenerator(): KeyPairGenerator? {
    var generator: KeyPairGenerator? = null

    try {
      generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
    } catch (genSecException: GeneralSecurityException) {
      Log.e(SLFingerprintAuthCompat::class.simpleName ?: "Anonymous", "getKeyPairGenerator failed", genSecException)
    }

    return generator
  }

  /**
   * The argument is the Base64 ciphertext, not a plain password; a block-size or padding error
   * gives null.
   */
  private fun decryptData(password: String): String? {
    var decryptedPass: String? = null
    try {
      val encryptData = Base64.decode(password, Base64.NO_WRAP)


      val decryptedData = cipher?.doFinal(encryptData)
      decryptedPass = String(decryptedData!!)

    } catch (illegalBlockException: IllegalBlockSizeException) {
      Log.e(SLFingerprintAuthCompat::class.simpleName ?: "Anonymous", "decryptData failed", illegalBlockException)
    } catch (badPaddingException: BadPaddingException) {
      Log.e(SLFingerprintAuthCompat::class.simpleName ?: "Anonymous", "decryptData failed", badPaddingException)
    }

    return decryptedPass
  }

  /**
   * Builds a fresh keystore handle and cipher on each call, and load(null) must run before
   * AndroidKeyStore entries can be read. Returns true once the cipher is initialised, and false on
   * a caught error or when no private key is found under the alias.
   */
  @RequiresApi(Build.VERSION_CODES.M)
  private fun initCipher(mode: Int, keyAlias: String): Boolean {
    try {
      keyStore = getKeystore()
      cipher = getCipher()
      keyStore?.load(null)

      if (mode == Cipher.ENCRYPT_MODE) {
        // Rebuilding the public key from its X.509 encoding gives a key object outside the
        // keystore provider; the authentication requirement applies when the private key is used.
        val certificate = keyStore?.getCertificate(keyAlias)
        val publicKey = certificate?.publicKey
        val factory = KeyFactory.getInstance(publicKey?.algorithm)
        val publicKeySpec = X509EncodedKeySpec(publicKey?.encoded)
        val key = factory.generatePublic(publicKeySpec)

        val oaepSpec = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
        cipher?.init(mode, key, oaepSpec)
      } else {
        // A missing entry, or one that is not a PrivateKey, ends init with false.
        val privateKey = keyStore?.getKey(keyAlias, null) as? PrivateKey ?: return false
        cipher?.init(Cipher.DECRYPT_MODE, privateKey)
      }

      return true

    } catch (keyEx: KeyException) {
      // An unusable key is reported to the caller as a failed init, without logging
    } catch (ex: GeneralSecurityException) {
      Log.e(SLFingerprintAuthCompat::class.simpleName ?: "Anonymous", "Cipher init failed", ex)
    } catch (ex: IOException) {
      Log.e(SLFingerprintAuthCompat::class.simpleName ?: "Anonymous", "Cipher init failed", ex)
    }

    return false
  }

  private fun getCipher(): Cipher? {
    var cipher: Cipher? = null

    try {
      // Asks for "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"; null is returned if no provider offers
      // it.
      cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_RSA + "/"
              + KeyProperties.BLOCK_MODE_ECB + "/"
              + "OAEPWithSHA-256AndMGF1Padding")
    } catch (genSecEx: GeneralSecurityException) {
      Log.e(SLFingerprintAuthCompat::class.simpleName ?: "Anonymous", "get cipher failed", genSecEx)
    }

    return cipher
  }

  private fun getKeystore(): KeyStore? {
    var keyStore: KeyStore? = null

    try {
      keyStore = KeyStore.getInstance("AndroidKeyStore")
    } catch (keyStoreException: KeyStoreException) {
      Log.e(SLFingerprintAuthCompat::class.simpleName ?: "Anonymous", "getKeystore failed", keyStoreException)
    }

    return keyStore
  }
}
