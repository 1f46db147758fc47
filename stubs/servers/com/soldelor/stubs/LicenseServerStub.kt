/*
 * Stand-in for the licence (activation) server, for tests and runs on this machine only: an https
 * server on 127.0.0.1 with a certificate made for the run. It answers POST /api/activate and
 * /api/deactivate the way LicenseManager reads them, and it always refuses: it holds no codes and
 * never issues a licence, so a malformed code gets invalid_code and any other gets not_found.
 * Point the app at it with the system property soldelor.activation.api = base.
 */
package com.soldelor.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.json.JSONObject

class LicenseServerStub : AutoCloseable {
    /** The run's self-signed certificate for 127.0.0.1; clients that trust it can connect. */
    val certificate: X509Certificate
    /** Paths of the POST requests received, in order. */
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "https://127.0.0.1:${server.address.port}"

    init {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val now = System.currentTimeMillis()
        @Suppress("DEPRECATION")
        certificate = X509V3CertificateGenerator().run {
            setSerialNumber(BigInteger.valueOf(now)); setSignatureAlgorithm("SHA256withECDSA")
            setIssuerDN(X500Principal("CN=127.0.0.1")); setSubjectDN(X500Principal("CN=127.0.0.1"))
            setNotBefore(Date(now - 60_000)); setNotAfter(Date(now + 86_400_000)); setPublicKey(keys.public)
            addExtension(Extension.subjectAlternativeName, false, GeneralNames(GeneralName(GeneralName.iPAddress, "127.0.0.1")))
            generate(keys.private)
        }
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null); setKeyEntry("stub", keys.private, CharArray(0), arrayOf(certificate))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, CharArray(0)) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/api/") { ex ->
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val known = ex.requestMethod == "POST" && ex.requestURI.path in listOf("/api/activate", "/api/deactivate")
            if (known) requests += ex.requestURI.path
            val code = runCatching { JSONObject(body).optString("code") }.getOrDefault("")
            val error = if (known && ex.requestURI.path == "/api/activate" && !code.matches(CODE)) "invalid_code" else "not_found"
            val reply = JSONObject().put("ok", false).put("error", error).toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(if (error == "invalid_code") 400 else 404, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private companion object {
        val CODE = Regex("[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}")
    }
}
