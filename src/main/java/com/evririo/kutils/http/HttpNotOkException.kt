/*
 * IOException for a non-OK HTTP response, carrying its code and message.
 */
package com.evririo.kutils.http

import java.io.IOException

class HttpNotOkException(code: Int, httpMessage: String)
    : IOException("Http not OK. code $code: $httpMessage")
