/*
 * Callback with one method that gets each response body as a plain string; NewLocationService only
 * logs it.
 */
package com.app.phlebio.service

/**
 * Receives the body of each response of a WebServiceHandler, on OkHttp's worker thread. Java code
 * may assign it as a lambda.
 */
interface WebServiceListener {
    fun onResponse(response: String)
}
