/*
 * Fixes at compile time which of the three login types the app uses.
 */
package com.evririo.projects

object Config {
    @JvmStatic
    val LOGIN_TYPE: LoginType = LoginType.EMAIL

    enum class LoginType {
        NONE, EMAIL, PASSWORD
    }
}
