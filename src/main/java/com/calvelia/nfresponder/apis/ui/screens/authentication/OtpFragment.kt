/*
 * Asks the user for a one-time code and hands it to a pluggable verifier off the main thread. The
 * verifier's result is sent to onDone or onCancel, and the fragment then pops itself off the back
 * stack. onCreateView reads the title, message, hint and input type once, so the setters only take
 * effect if they are called before the view is created. Anything that touches the lateinit holder
 * must run after onCreateView. The finished flag stops onDestroyView from calling onCancel(null)
 * after a result has already been delivered.
 */
package com.calvelia.nfresponder.apis.ui.screens.authentication

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.calvelia.nfresponder.apis.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util2.StringResolver

class OtpFragment<T>: Fragment() {

    companion object {
        /**
         * Shows the spinner and disables the send button so the code cannot be submitted twice
         * while it is being verified. The verifier runs on IO, and the button and spinner are
         * reset on Main.
         */
        private fun <T> onSendClicked(holder: ViewHolder, fragment: OtpFragment<T>, it: View) {
            holder.spinner.visibility = View.VISIBLE
            it.isEnabled = false

            fragment.lifecycleScope.launch(Dispatchers.IO) {
                val result = fragment.verifier(holder.textArea.text.toString())
                fragment.lifecycleScope.launch(Dispatchers.Main) {
                    holder.spinner.visibility = View.GONE
                    it.isEnabled = true
                }
                // markFailure switches to Main itself, so it is called here straight from the IO
                // coroutine.
                fragment.markFailure(result)
            }
        }

        /**
         * finished is set before dismiss so that the view teardown caused by the pop does not call
         * onCancel(null) a second time.
         */
        private fun <T> onCancelClicked(fragment: OtpFragment<T>, view: View) {
            fragment.finished = true
            fragment.onCancel(null)
            fragment.dismiss()

        }

        private fun ignoreFailure(it: Any?) {}

        private fun isNotBlank(s: String): Boolean = s.isNotBlank()

        /**
         * Default verifier. Until one is assigned, every submitted code ends in TOTAL_FAILURE,
         * which calls onCancel and closes the fragment.
         */
        private fun <T> createTotalFailure(it: String): IterationResult<T> = IterationResult(DoWhat.TOTAL_FAILURE, null, null)

        private fun showErrorMessage(fragment: OtpFragment<*>,errorMessage: String?)  {
            fragment.setErrorText(errorMessage)
        }

        private fun OtpFragment<*>.getHolder() = this.holder

        private fun closeFragment(fragment: OtpFragment<*>) {
            fragment.dismiss()
        }

        private fun ignoreDone(it: Any?) {

        }
    }

    /**
     * DONE calls onDone and closes. ONE_MORE_ITERATION shows errorMessage and keeps the fragment
     * open for another try. TOTAL_FAILURE calls onCancel and closes.
     */
    enum class DoWhat {
        TOTAL_FAILURE,
        ONE_MORE_ITERATION,
        DONE
    }

    /**
     * value reaches onDone for DONE, cast to T, or onCancel for TOTAL_FAILURE. errorMessage is
     * only displayed for ONE_MORE_ITERATION.
     */
    data class IterationResult<P>(val keepOn: DoWhat, val value: P?, val errorMessage: String? = null)
    {
    }

    private var title: String = StringResolver.resolve(this, R.string.twoPhaseRequiredMessage)
    private var message: String = ""
    private var hint: String =  StringResolver.resolve(this,R.string.promptOtp)
    private var inputType: Int = InputType.TYPE_CLASS_NUMBER
    var onDone: (T)->Unit = ::ignoreDone
    var onCancel: (T?)->Unit = ::ignoreFailure
    var verifier: (String)->IterationResult<T> = ::createTotalFailure
    /**
     * Decides after every edit whether send is enabled. The default accepts any non-blank text.
     */
    var validator: (String) -> Boolean = ::isNotBlank

    /**
     * Shown in the messages box; set from any thread.
     */
    var promptMessage: String? = null
        set(value) {
            field = value
            // Posted to Main so the setter can be called from any thread, but it still needs
            // holder to be set.
            lifecycleScope.launch(Dispatchers.Main) { setErrorText(value) }
        }

    /**
     * Lets code outside the send flow end the fragment with a result, using the same Main-thread
     * handling as the verifier.
     */
    fun doneOtp(value: T) = markFailure(IterationResult(DoWhat.DONE, value))

    fun cancelOtp(value: T?) = markFailure(IterationResult(DoWhat.TOTAL_FAILURE, value))

    private lateinit var holder: ViewHolder

    private var finished = false

    /**
     * Handles all three outcomes, not only failures, always on the main thread.
     */
    fun markFailure(result: IterationResult<T>) {

        lifecycleScope.launch(Dispatchers.Main) {
            when (result.keepOn) {
                DoWhat.DONE -> {
                    finished = true
                    @Suppress("UNCHECKED_CAST")
                    onDone(result.value as T)
                    closeFragment(this@OtpFragment)
                }
                DoWhat.ONE_MORE_ITERATION -> showErrorMessage(this@OtpFragment, result.errorMessage)
                DoWhat.TOTAL_FAILURE -> {
                    finished = true
                    onCancel(result.value)
                    closeFragment(this@OtpFragment)
                }
            }
        }
    }

    fun setHint(value: String) {
        hint = value
    }

    fun setInputType(value: Int) {
        inputType = value
    }

    fun setMessage(value: String) {
        message = value
    }

    fun setTitle(value: String) {
        title = value
    }

    /**
     * Pops the top back-stack entry, so it only closes this fragment when the fragment was added
     * in that entry.
     */
    private fun dismiss() {
        fragmentManager?.popBackStack()
    }

    private fun setErrorText(errorMessage: String?) {
        holder.messagesBox.text = errorMessage ?: ""
    }

    private class InputWatcher(private val view: ViewHolder, private val fragment: OtpFragment<*>) :
        TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
            // A null Editable is checked as "", which the default validator rejects.
            view.sendButton.isEnabled = fragment.validator(s?.toString() ?: "")
            // Any previous error is cleared as soon as the user edits the code
            fragment.getHolder().messagesBox.let {
                if (it.text.isNotEmpty()) {
                    it.text = ""
                }
            }
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.otp_layout, container,false)
        view.elevation = 10.0f
        val holder = ViewHolder(view)
        holder.title.text = title
        holder.messageView.text=message
        holder.textArea.hint =hint
        // Changes only the keyboard type. The default TYPE_CLASS_NUMBER gives a numeric keypad.
        holder.textArea.setRawInputType(inputType)
        holder.textArea.addTextChangedListener(InputWatcher(holder, this))
        holder.textArea.requestFocus()
        holder.sendButton.setOnClickListener { onSendClicked(holder, this, it) }
        // Send starts disabled because the empty field has not yet passed the validator.
        holder.sendButton.isEnabled = false
        holder.cancelButton.setOnClickListener { onCancelClicked(this, it) }
        // Must be assigned before showResend, whose coroutine reads holder.
        this.holder = holder
        // Hides the resend button by default until a caller supplies an action.
        showResend(null)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // onCancel gets null on view teardown only when neither onDone nor onCancel has already
        // run.
        if (!finished) onCancel(null)
    }

    /**
     * Looks up each child of otp_layout once, so later code reuses these references.
     */
    private class ViewHolder(view: View)
    {
        val title: TextView = view.findViewById(R.id.otpFragmentTitle)
        val messageView: TextView = view.findViewById(R.id.otpFragmentMessage)
        val textArea: EditText = view.findViewById(R.id.otpFragmentTextArea)
        val sendButton: Button = view.findViewById(R.id.otpFragmentSend)
        val cancelButton: Button = view.findViewById(R.id.otpFragmentCancel)
        val spinner: ProgressBar = view.findViewById(R.id.otpFragmentSpinner)
        val resendButton: Button = view.findViewById(R.id.otpFragmentResend)
        val messagesBox: TextView = view.findViewById(R.id.otpFragmentMessagesBox)

    }

    // The resend button is only shown when a resend action is given
    fun showResend(onResend: (() -> Unit)?) {
        // Posted to Main so showResend is usable from any thread after the view exists.
        lifecycleScope.launch(Dispatchers.Main) {
            holder.resendButton.visibility = if(onResend!=null) View.VISIBLE else View.GONE
            if(null!=onResend) {
                holder.resendButton.setOnClickListener { onResend() }
            }
        }
    }

}
