/*
 * Exposes one value of type T as its token.
 */
package com.intellij.hub.auth.oauth2.consumer

interface TokenHolder<T> {
  val token: T
}
