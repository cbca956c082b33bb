/*
 * Parses a hex color string into an Android ARGB color int, keeping only hex digits and accepting
 * 3, 4, 6 or 8 of them; any other count gives null.
 */
package app.color

import android.graphics.Color
import java.util.Locale

fun String.parseColor(): Int? {
    try {
        // Lowercases first so uppercase digits survive the filter, e.g. "#FF8800" becomes
        // "ff8800".
        when(val numberString = lowercase(Locale.ENGLISH).replace(Regex("[^0-9a-f]+"), "")) {
            else-> when(numberString.length) {
                6-> {
                    // Each pair becomes one channel, e.g. "ff8800" gives [255, 136, 0], with alpha
                    // fixed at 255.
                    val bytePlaces = numberString.chunked(2) { it.toString().toInt(16) }
                    return Color.argb(255, bytePlaces[0], bytePlaces[1], bytePlaces[2]) //aarrggbb
                }
                3-> {
                    // Multiplying by 17 repeats the nibble, e.g. "a" is 10 * 17 = 170 = 0xAA.
                    val nibblePlaces = numberString.chunked(1) { it.toString().toInt(16) * 17 } // 0xF * 17 = 0xFF
                    return Color.argb(255, nibblePlaces[0], nibblePlaces[1], nibblePlaces[2]) //aarrggbb
                }
                4-> {
                    val nibblePlaces = numberString.chunked(1) { it.toString().toInt(16) * 17 }
                    return Color.argb(nibblePlaces[0], nibblePlaces[1], nibblePlaces[2], nibblePlaces[3]) //aarrggbb
                }
                // Eight digits are read as AARRGGBB, so the first pair is alpha.
                8-> {
                    val bytePlaces = numberString.chunked(2) { it.toString().toInt(16) }
                    return Color.argb(bytePlaces[0], bytePlaces[1], bytePlaces[2], bytePlaces[3]) //aarrggbb
                }
            }
        }
    } catch(t: Exception){
    }
    // Reached for every other digit count, including empty input.
    return null
}
