/*
 * Runs a Retrofit call on the IO dispatcher and turns its outcome into Result.Success or
 * Result.Failure, logging the exchange and any error.
 */
package app.data.remote

import app.widget.Result
import app.geo.ErrorCodeException
import app.network.RetrofitClient
import cz.sysazo.chmu.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KLoggable
import mu.KLogger
import retrofit2.Call

class RemoteDataSource<T : Any>() : KLoggable {

    override val logger: KLogger = logger()

    // any exception thrown while executing the call is logged and returned as a failure
    suspend fun processStandardCallSynchronously(call: Call<T>): Result<T>{
        // The catch branch returns from the whole function, so past this block outcome always
        // holds a Response.
        val outcome = try {
            withContext(Dispatchers.IO) {
                call.execute()
            }
        } catch (e: Exception) {
            logger.debug{call.request()?.url()}
            logger.error{e}
            return Result.Failure(e)
        }

        // Reached only when execute returned a response, whatever its status code.
        RetrofitClient.logExchange(call, outcome)

        // A successful status with a null body still counts as a failure.
        if (outcome.isSuccessful && outcome.body() != null) {
            return Result.Success(outcome.body()!!)
        } else {
            if (App.isTestVersion) logger.error { "NoSuccessfulResponseException or response body is empty" }
            // Carries the HTTP code, the status message and the error body text, if there is one.
            val e = ErrorCodeException(outcome.code(), outcome.message(), outcome.errorBody()?.string())
            logger.error{ e }
            return Result.Failure(e)
        }
    }
}
