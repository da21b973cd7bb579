/*
 * Holds a chapter title and its start time as text, and is Serializable.
 */
package app.player2

import java.io.Serializable

data class Chapter(
    var title: String,
    var startTime: String
) : Serializable
