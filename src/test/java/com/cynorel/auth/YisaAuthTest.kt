/*
 * Tests YisaAuth against RSA-signed JWTs built in memory. A fresh 2048-bit key pair signs the
 * tokens, and its public half, PEM-wrapped, is passed to YisaAuth as a string, a temp file or a
 * stream. The tests check the returned data, claim reads after verification and the failure cases.
 * They also check the errors raised when claims are read before verification or after a failed
 * one.
 */
package com.cynorel.auth

import java.io.File
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.jose4j.jwk.RsaJsonWebKey
import org.jose4j.jwk.RsaJwkGenerator
import org.jose4j.jws.AlgorithmIdentifiers
import org.jose4j.jws.JsonWebSignature
import org.jose4j.jwt.JwtClaims

class YisaAuthTest {
    private val key = RsaJwkGenerator.generateJwk(2048)
    /**
     * Wraps the encoded public key, in MIME Base64 with its line breaks, between the PEM header
     * and footer.
     */
    private val pem = "-----BEGIN PUBLIC KEY-----\n" +
        Base64.getMimeEncoder().encodeToString(key.publicKey.encoded) + "\n-----END PUBLIC KEY-----\n"

    /**
     * A negative minutes value yields an already expired token, and another signer yields a
     * signature the pem key rejects.
     */
    private fun token(minutes: Float = 10f, signer: RsaJsonWebKey = key): String {
        val claims = JwtClaims()
        claims.subject = "alice"
        claims.setExpirationTimeMinutesInTheFuture(minutes)
        // assertData expects this claim back as the JSON text {"uid":7}.
        claims.setClaim("data", mapOf("uid" to 7))
        val jws = JsonWebSignature()
        jws.payload = claims.toJson()
        jws.key = signer.privateKey
        jws.algorithmHeaderValue = AlgorithmIdentifiers.RSA_USING_SHA256
        return jws.compactSerialization
    }

    private fun assertData(result: AuthResult) =
        assertEquals("{\"uid\":7}", assertIs<AuthResult.Success>(result).data)

    @Test
    fun verifiesThroughEveryKeyForm() {
        val file = File.createTempFile("key", ".pem").apply { deleteOnExit(); writeText(pem) }
        assertData(YisaAuth(token(), pem).verifyToken())
        assertData(YisaAuth(token(), file).verifyToken())
        assertData(YisaAuth(token(), pem.byteInputStream()).verifyToken())
        // These overloads take the token and key directly, without building an instance.
        assertData(YisaAuth.verifyToken(token(), file))
        assertData(YisaAuth.verifyToken(token(), pem.byteInputStream()))
    }

    @Test
    fun readsClaimsOfVerifiedToken() {
        val auth = YisaAuth(token(), pem)
        auth.verifyToken()
        assertEquals("alice", auth.getClaim("sub"))
        assertEquals("alice", auth.getClaims()?.get("sub"))
        assertTrue(auth.checkClaim("sub", "alice"))
        assertTrue(!auth.checkClaim("sub", "bob"))
    }

    @Test
    fun failsOnExpiredForeignSignatureOrBadKey() {
        assertIs<AuthResult.Fail>(YisaAuth(token(-10f), pem).verifyToken())
        assertIs<AuthResult.Fail>(YisaAuth(token(signer = RsaJwkGenerator.generateJwk(2048)), pem).verifyToken())
        assertIs<AuthResult.Fail>(YisaAuth(token(), "not a key").verifyToken())
    }

    @Test
    fun claimsNeedSuccessfulVerification() {
        // The expired token makes verification fail. Reading claims before verifyToken and after a
        // failed verifyToken both throw IllegalStateException, each with its own message.
        val auth = YisaAuth(token(-10f), pem)
        assertEquals("取值之前请先验证token", assertFailsWith<IllegalStateException> { auth.getClaim("sub") }.message)
        auth.verifyToken()
        assertEquals("Token验证失败，无法取值", assertFailsWith<IllegalStateException> { auth.getClaims() }.message)
    }
}
