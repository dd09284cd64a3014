/*
 * Tests PrivateKeyFormat: guessing the format by file extension, reading plain, encrypted and DER
 * RSA keys, and its two failure messages. A single generated RSA key is written to temp files in
 * several encodings, and each test compares what is read back against it. A main function guesses
 * and reads a key from a command-line path.
 */
package com.intellij.httpClient.execution.ssl

import java.security.KeyPairGenerator
import kotlin.io.path.*
import kotlin.test.*
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.openssl.*
import org.bouncycastle.openssl.jcajce.*

class PrivateKeyFormatTest {
  private val pair = KeyPairGenerator.getInstance("RSA").genKeyPair()
  private val key = pair.private
  // Two encrypted encodings of one key under passphrase "secret": PKCS#8 with AES-256-CBC, and the
  // OpenSSL-style PEM form with AES-128-CBC.
  private val pkcs8 = JcaPKCS8Generator(key, JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC)
    .setProvider(BouncyCastleProvider()).setPassword("secret".toCharArray()).build())
  private val openssl = JcaMiscPEMGenerator(key, JcePEMEncryptorBuilder("AES-128-CBC").setProvider(BouncyCastleProvider()).build("secret".toCharArray()))

  private fun read(passphrase: String?, vararg objects: Any) = createTempFile(suffix = ".pem").let { path ->
    JcaPEMWriter(path.bufferedWriter()).use { writer -> objects.forEach(writer::writeObject) }
    // Yields the key or the exception message, so successes and failures compare in one
    // assertEquals.
    runCatching { PrivateKeyFormat.guessFormat(path)!!.readKey(path, passphrase, SslConfigurationContext("test")) }.getOrElse { it.message }
  }

  @Test
  fun guessFormat() = assertEquals("[PEM, PEM, DER, null]", "${listOf("a.pem", "a.KEY", "a.der", "a").map { PrivateKeyFormat.guessFormat(Path(it)) }}")

  @Test
  fun readPem() = assertEquals(listOf(key, key), listOf(read(null, pair.public, JcaPKCS8Generator(key, null)), read(null, key)))

  @Test
  fun readEncryptedPem() = assertEquals(listOf(key, key), listOf(read("secret", pkcs8), read("secret", openssl)))

  @Test
  fun readDer() = assertEquals(key, PrivateKeyFormat.DER.readKey(createTempFile().apply { writeBytes(key.encoded) }, null, SslConfigurationContext("")))

  @Test
  fun failures() = assertEquals(listOf("SSL configuration test, KEY: Cannot read key: No private key in file", "The key needs a passphrase"),
    listOf(read(null), read(null, openssl)))
}

fun main(args: Array<String>) {
  val path = Path(args[0])
  val format = PrivateKeyFormat.guessFormat(path) ?: error(PrivateKeyFormat.guessExplanation)
  // Prints the guessed format and key algorithm, e.g. "PEM RSA"; the optional second argument is
  // the passphrase.
  println("$format ${format.readKey(path, args.getOrNull(1), SslConfigurationContext(args[0]))?.algorithm}")
}
