/*
 * Token check outcome: Success carries the data claim as JSON, Fail an error message.
 */
package com.cynorel.auth

sealed class AuthResult {
    class Success(val data: String) : AuthResult()

    class Fail(val msg: String) : AuthResult()
}
