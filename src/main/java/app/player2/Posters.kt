/*
 * Holds a poster image URL and its height, which defaults to 0.
 */
package app.player2

data class Posters (val url:String? = null,val height:Int? = 0)
