package com.evririo.kutils.http

import java.io.IOException

/**
 * Exception passed to the onError callback of [HttpRequest] when an error occurs
 *
 * @param msg detailed message describing the error
 */
class HttpRequestException(msg: String = "") : IOException(msg)
