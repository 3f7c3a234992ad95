/*
 * Holds the key algorithm and claim names used by token verification.
 */
package com.cynorel.auth

object AuthConst {
    const val KEY_RSA = "RSA"
    const val CLAIM_DATA = "data"
}
