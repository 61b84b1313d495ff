/*
 * Lets Android keystore code run on the JVM: install() registers the provider once, and its
 * generator, store and cipher share one in-memory map of key pairs by alias that lasts only as
 * long as the process.
 */
package com.dorbetix.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.AlgorithmParameters
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.MGF1ParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * The device's Android keystore, which the JVM lacks: the "AndroidKeyStore" provider keeps the RSA
 * key pairs that its generator makes, under the spec's alias, as the device keeps them. A private
 * key stays inside: only the keystore's own OAEP cipher (MGF1 with SHA-1, the device's default)
 * works with it. It has no lock of its own: Robolectric's fingerprint manager reports the scan.
 */
object HostKeyStore {
    private const val NAME = "AndroidKeyStore"
    private val pairs = mutableMapOf<String, KeyPair>()

    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStore())
    }

    private class AndroidKeyStore : Provider(NAME, "1.0", "the host's Android keystore") {
        init {
            putService(Made(this, "KeyStore", NAME) { Store() })
            putService(Made(this, "KeyPairGenerator", "RSA") { Generator() })
            putService(Made(this, "Cipher", "RSA/ECB/OAEPWithSHA-256AndMGF1Padding") { OaepCipher() })
        }
    }

    private class Made(provider: Provider, type: String, algorithm: String, val make: () -> Any) :
            Provider.Service(provider, type, algorithm, Made::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = make()
    }

    private class Generator : KeyPairGeneratorSpi() {
        private var alias = ""

        override fun initialize(keysize: Int, random: SecureRandom?) {}

        /**
         * Only the alias is read from the spec. Key size, purposes and user authentication are
         * ignored and every pair is 2048-bit RSA, whereas the device's keystore follows the spec.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun generateKeyPair(): KeyPair =
                KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().also { pairs[alias] = it }
    }

    private class HostCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Any key passes here, unlike a real certificate, whose verify throws when the signature
         * does not check.
         */
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "certificate of $key"
        override fun getPublicKey() = key
    }

    private class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.let { KeptKey(it.private) }
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { HostCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * Always null here, where the device's keystore gives the entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Imports throw here, though the device's keystore accepts imported keys.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
                throw KeyStoreException("keys are made by the keystore's generator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
                throw KeyStoreException("keys are made by the keystore's generator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
                throw KeyStoreException("keys are made by the keystore's generator")
        override fun engineDeleteEntry(alias: String) {
            pairs.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in pairs
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = alias in pairs
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    private class KeptKey(val key: PrivateKey) : PrivateKey {
        override fun getAlgorithm() = "RSA"
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    private class OaepCipher : CipherSpi() {
        private val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE")
        private val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)

        override fun engineInit(opmode: Int, key: Key, random: SecureRandom?) =
                cipher.init(opmode, (key as? KeptKey ?: throw InvalidKeyException("not a keystore key")).key, oaep, random)
        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) =
                engineInit(opmode, key, random)
        override fun engineInit(opmode: Int, key: Key, params: AlgorithmParameters?, random: SecureRandom?) =
                engineInit(opmode, key, random)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int): ByteArray? = cipher.update(input, offset, len)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int, output: ByteArray, outOffset: Int) =
                cipher.update(input, offset, len, output, outOffset)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int): ByteArray = cipher.doFinal(input, offset, len)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int, output: ByteArray, outOffset: Int) =
                cipher.doFinal(input, offset, len, output, outOffset)
        override fun engineSetMode(mode: String) {}
        override fun engineSetPadding(padding: String) {}
        override fun engineGetBlockSize() = 0
        override fun engineGetOutputSize(inputLen: Int) = cipher.getOutputSize(inputLen)
        override fun engineGetIV(): ByteArray? = null
        override fun engineGetParameters(): AlgorithmParameters? = cipher.parameters
    }
}
