/*
 * An IllegalStateException carrying the HTTP status code inside a readable message.
 */
package app.lordalix

class HttpStatusException(val status: Int) : IllegalStateException(
    "Request failed (HTTP $status). Check connection and credentials.",
)
