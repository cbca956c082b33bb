package app.common2

import android.content.Intent
import com.calvelia.nfresponder.apis.features.dynamic_uu.model.FieldRecordDeprecated
import java.text.DateFormat
import java.text.SimpleDateFormat

private val dateFormat: DateFormat = SimpleDateFormat(
    "MMMM d, yyyy"
)

fun collectRecordValues(
    records: List<FieldRecordDeprecated>
): List<FieldRecordDeprecated.FieldValue> {
    // Keeps input order. Records whose value6 is null are skipped, and an empty list gives an
    // empty list.
    return records
        .filter {
            it.fieldValue.value != null
        }
        .map {
            it.fieldValue
        }
}

/**
 * @param [extraParam] extra param that should exist in [intent]
 * @return  [Int] extra if [intent] has extras (0 if the extra is missing there), -1 otherwise
 */
fun getIntExtra(intent: Intent?, extraParam: String): Int {
    // Bundle.getInt gives 0 for a missing key, so -1 appears only when the intent or its extras
    // are null.
    return intent?.extras?.getInt(extraParam) ?: -1
}

/**
 * @param [extraParam] extra param that should exist in [intent]
 * @return  [String] extra if exists, empty String otherwise
 */
fun getStringExtra(intent: Intent?, extraParam: String): String {
    // A missing intent, extras or key all give "", indistinguishable from a stored empty string.
    return intent?.extras?.getString(extraParam) ?: ""
}

/**
 * The record helpers above, for callers that name them through FieldRecordUtils.
 */
object FieldRecordUtils {
    fun collectRecordValues(records: List<FieldRecordDeprecated>): List<FieldRecordDeprecated.FieldValue> =
        app.common2.collectRecordValues(records)
}
