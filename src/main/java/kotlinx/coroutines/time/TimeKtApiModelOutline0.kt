/*
 * Forwards calls to HTTP connection, string joiner and future APIs through static functions that
 * keep no state.
 */
package kotlinx.coroutines.time

object TimeKtApiModelOutline0 {
    @JvmStatic
    fun contentLength(httpURLConnectionImpl: okhttp3.internal.huc.HttpURLConnectionImpl): Long {
        // The Long result can report bodies larger than Int.MAX_VALUE bytes; -1 means the length
        // is unknown.
        return httpURLConnectionImpl.getContentLengthLong()
    }

    @JvmStatic
    fun headerLong(httpURLConnectionImpl: okhttp3.internal.huc.HttpURLConnectionImpl, name: String?, default: Long): Long {
        // Returns default when the header is absent or does not parse as a number.
        return httpURLConnectionImpl.getHeaderFieldLong(name, default)
    }

    @JvmStatic
    fun newStringJoiner(delimiter: CharSequence?, prefix: CharSequence?, suffix: CharSequence?): java.util.StringJoiner? {
        return java.util.StringJoiner(delimiter, prefix, suffix)
    }

    @JvmStatic
    fun newCompletableFuture(): java.util.concurrent.CompletableFuture<*>? {
        return java.util.concurrent.CompletableFuture<Any?>()
    }
}
