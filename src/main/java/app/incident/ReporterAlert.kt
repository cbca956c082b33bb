/*
 * Describes an alert as five Int values, three nullable display flags with defaults, optional
 * callback lambdas and two mutable text fields, with equality and hashing over all fifteen
 * properties. Lambda expressions keep the default identity equals, so two alerts given separately
 * written but identical callbacks are not equal.
 */
package app.incident

class ReporterAlert(
    val title: Int,
    val body: Int,
    val yes: Int,
    val no: Int,
    val icon: Int,
    val hasNoButton: Boolean? = true,
    val hasCloseButton: Boolean? = true,
    val hasRedTitle: Boolean? = false,
    val yesAction: (() -> Unit)? = null,
    val noAction: (() -> Unit)? = null,
    val dismissAction: (() -> Unit)? = null,
    var extraBody: String? = null,
    var value: String? = null,
    val other: Int? = null,
    val otherAction: (() -> Int)? = null
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReporterAlert) return false

        if (title != other.title) return false
        if (body != other.body) return false
        if (yes != other.yes) return false
        if (no != other.no) return false
        if (icon != other.icon) return false
        // hasNoButton, hasCloseButton and hasRedTitle default to true, true and false but are
        // nullable. An explicit null is therefore a third state that equals and hashCode keep
        // apart from both.
        if (hasNoButton != other.hasNoButton) return false
        if (hasCloseButton != other.hasCloseButton) return false
        if (hasRedTitle != other.hasRedTitle) return false
        if (yesAction != other.yesAction) return false
        if (noAction != other.noAction) return false
        if (dismissAction != other.dismissAction) return false
        if (extraBody != other.extraBody) return false
        if (value != other.value) return false
        // The qualifier is needed because the parameter named other hides the property here.
        // Without this., the line would compare the parameter with its own property.
        if (this.other != other.other) return false
        if (otherAction != other.otherAction) return false

        return true
    }

    override fun hashCode(): Int {
        var result = title
        result = 31 * result + body
        result = 31 * result + yes
        result = 31 * result + no
        result = 31 * result + icon
        result = 31 * result + (hasNoButton?.hashCode() ?: 0)
        result = 31 * result + (hasCloseButton?.hashCode() ?: 0)
        result = 31 * result + (hasRedTitle?.hashCode() ?: 0)
        result = 31 * result + (yesAction?.hashCode() ?: 0)
        result = 31 * result + (noAction?.hashCode() ?: 0)
        result = 31 * result + (dismissAction?.hashCode() ?: 0)
        result = 31 * result + (extraBody?.hashCode() ?: 0)
        result = 31 * result + (value?.hashCode() ?: 0)
        // No parameter shadows it here, so other is the property, and null adds 0.
        result = 31 * result + (other ?: 0)
        result = 31 * result + (otherAction?.hashCode() ?: 0)
        return result
    }

    companion object {
        const val CAPACITY = 8
    }

    override fun toString(): String {
        return "ReporterAlert(title=$title, body=$body, yes=$yes, no=$no, icon=$icon, hasNoButton=$hasNoButton, hasCloseButton=$hasCloseButton, hasRedTitle=$hasRedTitle, yesAction=$yesAction, noAction=$noAction, dismissAction=$dismissAction, extraBody=$extraBody, value=$value, other=$other, otherAction=$otherAction)"
    }

}
