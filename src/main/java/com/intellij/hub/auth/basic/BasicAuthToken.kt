/*
 * Holds a username and password pair, which Header turns into HTTP Basic credentials.
 */
package com.intellij.hub.auth.basic

class BasicAuthToken(val username: String, val password: String)
