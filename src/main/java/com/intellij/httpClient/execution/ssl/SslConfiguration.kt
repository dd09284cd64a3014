/*
 * Provides the error types and PEM key helpers for loading SSL private keys. PemHelper accepts the
 * four Bouncy Castle PEM object kinds that hold a private key and turns each into a
 * PrivateKeyInfo, decrypting encrypted kinds with the given passphrase. Errors are reported as
 * HttpRequestSslConfigurationException with localized text.
 */
package com.intellij.httpClient.execution.ssl

import com.intellij.httpClient.execution.RestClientBundle
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.*
import org.bouncycastle.openssl.jcajce.*
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo

class HttpRequestSslConfigurationException(message: String, cause: Throwable?) : Exception(message, cause)

enum class SslErrorDescriptor { KEY }

class SslConfigurationContext(private val name: String) {
  /**
   * Name, descriptor and message fill placeholders in that order, e.g. "SSL configuration test,
   * KEY: Cannot read key: …".
   */
  fun getErrorMessage(descriptor: SslErrorDescriptor, message: String) =
    RestClientBundle.message("http.request.ssl.configuration.error", name, descriptor, message)
}

interface SslFilesFormatGuessStrategy<T> {
  /**
   * Returns null when no format can be guessed from the path.
   */
  fun guessFormat(path: java.nio.file.Path): T?

  val guessExplanation: String
}

internal object PemHelper {
  fun isKey(pemObject: Any?) =
    pemObject is PrivateKeyInfo || pemObject is PEMKeyPair || pemObject is PKCS8EncryptedPrivateKeyInfo || pemObject is PEMEncryptedKeyPair

  /**
   * Plain key pairs give their private part directly; encrypted forms call password first, so a
   * null passphrase fails before any decryption is tried; anything else is cast and throws if it
   * is not a PrivateKeyInfo.
   */
  fun readKey(pemObject: Any?, passphrase: String?): PrivateKeyInfo = when (pemObject) {
    is PEMKeyPair -> pemObject.privateKeyInfo
    is PEMEncryptedKeyPair ->
      pemObject.decryptKeyPair(JcePEMDecryptorProviderBuilder().setProvider(BouncyCastleProvider()).build(password(passphrase))).privateKeyInfo
    is PKCS8EncryptedPrivateKeyInfo ->
      pemObject.decryptPrivateKeyInfo(JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BouncyCastleProvider()).build(password(passphrase)))
    else -> pemObject as PrivateKeyInfo
  }

  private fun password(passphrase: String?) = passphrase?.toCharArray()
    ?: throw HttpRequestSslConfigurationException(RestClientBundle.message("http.request.ssl.no.passphrase.error"), null)
}
