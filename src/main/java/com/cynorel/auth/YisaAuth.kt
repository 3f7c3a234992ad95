/*
 * Verifies an RSA-signed JWT against a PEM public key and exposes its claims. verifyToken must run
 * first: it checks the signature and time claims, stores the parsed context, and returns the data
 * claim as JSON or a failure message. The claim readers share that stored context and throw
 * IllegalStateException if verification has not run or has failed.
 */
package com.cynorel.auth

import com.google.gson.Gson
import java.io.File
import java.io.InputStream
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.atomic.AtomicBoolean
import org.jose4j.base64url.Base64
import org.jose4j.jwt.consumer.InvalidJwtException
import org.jose4j.jwt.consumer.JwtConsumerBuilder
import org.jose4j.jwt.consumer.JwtContext
import org.jose4j.jwt.consumer.NumericDateValidator

class YisaAuth(private val tokenStr: String, private val pkcs8Str: String) {

    /**
     * 当前是否已经进行过token验证
     */
    private val isTokenVerified = AtomicBoolean(false)
    /**
     * Set only when processing succeeds, so it stays null after a rejected token, which
     * checkJwtContext reports.
     */
    private var jwtContext: JwtContext? = null

    constructor(tokenStr: String, pkcs8File: File) : this(tokenStr, String(pkcs8File.readBytes()))

    constructor(tokenStr: String, pkcs8Stream: InputStream) : this(tokenStr, String(pkcs8Stream.readBytes()))

    companion object {
        @JvmStatic
        fun verifyToken(tokenStr: String, file: File): AuthResult {
            // One-shot check: the instance is dropped, so claims cannot be read afterwards.
            return YisaAuth(tokenStr, String(file.readBytes())).verifyToken()
        }

        @JvmStatic
        fun verifyToken(tokenStr: String, ins: InputStream): AuthResult {
            return YisaAuth(tokenStr, String(ins.readBytes())).verifyToken()
        }
    }

    fun verifyToken(): AuthResult {
        return try {
            // Only the PEM header and footer are stripped before the rest is Base64-decoded into
            // an X.509 public key.
            val keyBase64 = pkcs8Str.replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
            val kf = KeyFactory.getInstance(AuthConst.KEY_RSA)
            val key = kf.generatePublic(X509EncodedKeySpec(Base64.decode(keyBase64)))
            // Default validators are skipped, so only the signature and time-claim checks apply.
            val jwtConsumer = JwtConsumerBuilder()
                .setSkipAllDefaultValidators()
                .registerValidator(NumericDateValidator())
                .setVerificationKey(key)
                .build()
            jwtContext = jwtConsumer.process(tokenStr)
            // A missing data claim yields the JSON text null.
            val dataStr = Gson().toJson(jwtContext!!.jwtClaims.getClaimValue(AuthConst.CLAIM_DATA))
            AuthResult.Success(dataStr)
        } catch (exception: InvalidJwtException) {
            AuthResult.Fail(exception.errorDetails.joinToString())
        } catch (exception: Exception) {
            AuthResult.Fail(exception.localizedMessage ?: exception.toString())
        } finally {
            // Set even on failure, so later reads can tell an unchecked token from a rejected one.
            isTokenVerified.set(true)
        }
    }

    fun getClaim(flag: String): Any? {
        checkJwtContext()
        return jwtContext?.jwtClaims?.getClaimValue(flag)
    }

    fun getClaims(): Map<String, Any>? {
        checkJwtContext()
        return jwtContext?.jwtClaims?.claimsMap
    }

    /**
     * 判断指定claim的值是否与expect相同
     */
    fun checkClaim(key: String, expect: Any): Boolean {
        checkJwtContext()
        val claimValue = jwtContext?.jwtClaims?.getClaimValue(key)
        // Uses equals, so an Int expected value does not match a Long claim.
        return expect == claimValue
    }

    private fun checkJwtContext() {
        if (!isTokenVerified.get()) {
            throw IllegalStateException("取值之前请先验证token")
        }
        if (jwtContext == null) {
            throw IllegalStateException("Token验证失败，无法取值")
        }
    }
}
