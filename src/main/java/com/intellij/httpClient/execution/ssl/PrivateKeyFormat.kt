/*
 * Loads a private key from a file in one of two encodings and converts it to a JCA PrivateKey.
 * Each constant implements readKeyInfo to produce a BouncyCastle PrivateKeyInfo. readKey converts
 * that result and turns any failure into an HttpRequestSslConfigurationException. The companion
 * picks a constant from the file extension and returns null for unknown extensions.
 */
package com.intellij.httpClient.execution.ssl

import com.intellij.httpClient.execution.RestClientBundle
import java.io.FileInputStream
import java.io.FileReader
import java.nio.file.Path
import java.security.PrivateKey
import kotlin.io.path.extension
import kotlin.io.use
import kotlin.jvm.JvmStatic
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo
import org.bouncycastle.crypto.util.PrivateKeyFactory
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter

enum class PrivateKeyFormat {
  PEM {
    override fun readKeyInfo(path: Path, passphrase: String?): PrivateKeyInfo {
      return PEMParser(FileReader(path.toFile())).use { pemParser ->
        val keyObject = generateSequence { pemParser.readObject() }.firstOrNull(PemHelper::isKey)
        if (!PemHelper.isKey(keyObject)) {
          // error throws IllegalStateException, which readKey wraps with the context message.
          error(RestClientBundle.message("http.request.ssl.no.key.in.file.error"))
        }
        PemHelper.readKey(keyObject, passphrase)
      }
    }
  },
  DER {
    override fun readKeyInfo(path: Path, passphrase: String?): PrivateKeyInfo {
      return FileInputStream(path.toFile()).use { inputStream ->
        val key = PrivateKeyFactory.createKey(inputStream)
        PrivateKeyInfoFactory.createPrivateKeyInfo(key)
      }

    }
  };

  protected abstract fun readKeyInfo(path: Path, passphrase: String?): PrivateKeyInfo

  internal fun readKey(path: Path, passphrase: String?, context: SslConfigurationContext): PrivateKey? {
    return runCatching { readKeyInfo(path, passphrase) }
      .mapCatching { JcaPEMKeyConverter().getPrivateKey(it) }
      .getOrElse { cause ->
        throw if (cause is HttpRequestSslConfigurationException) {
          cause
        }
        else {
          val message = context.getErrorMessage(SslErrorDescriptor.KEY,
                                                RestClientBundle.message("http.request.ssl.cannot.read.key.error",
                                                                         cause.localizedMessage))
          HttpRequestSslConfigurationException(message, cause)
        }
      }
  }

  companion object : SslFilesFormatGuessStrategy<PrivateKeyFormat> {
    @JvmStatic
    override fun guessFormat(path: Path): PrivateKeyFormat? {
      // For example, "client.KEY" lowercases to "key" and gives PEM, while "cert.p12" gives null.
      return when (path.extension.lowercase()) {
        "pem", "key" -> PEM
        "der" -> DER
        else -> null
      }
    }

    override val guessExplanation: String = ".pem, .key -> PEM; .der -> DER"
  }
}
