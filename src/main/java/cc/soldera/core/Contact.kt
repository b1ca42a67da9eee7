/*
 * Holds a contact's id, observation and detail text, plus an outcome that may be null.
 */
package cc.soldera.core

data class Contact(
    val id: String,
    val observation: Observation,
    val outcome: Outcome?,
    val detail: String,
)
