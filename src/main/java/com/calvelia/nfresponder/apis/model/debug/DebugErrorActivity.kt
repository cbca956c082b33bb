/*
 * Shows a title and a scrolling list of text lines, both taken from the launching intent's extras
 * under TitleString and ListOfStrings. onCreate takes the extras from the intent, or from the
 * saved state if the intent has none, and onSaveInstanceState puts the same bundle back.
 * LinesAdapter turns each string into one row of the RecyclerView.
 */
package com.calvelia.nfresponder.apis.model.debug

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.DebugErrorBinding
import com.applanga.android.Applanga
import com.calvelia.nfresponder.apis.R

/**
 * A simple activity to display an error.
 */
class DebugErrorActivity : AppCompatActivity() {

  private lateinit var binding: DebugErrorBinding

  /**
   * Starts empty and is replaced in onCreate, so onSaveInstanceState always has a bundle to copy.
   */
  private var intentExtras: Bundle = Bundle()

  override fun attachBaseContext(newBase: Context) {
      super.attachBaseContext(Applanga.v(newBase))
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Intent extras win; the saved bundle is only used when the intent carries none, and an empty
    // bundle keeps the lookups below from failing on null.
    intentExtras = this.intent?.extras ?: savedInstanceState ?: Bundle()
    binding = DebugErrorBinding.inflate(layoutInflater)
    setContentView(binding.root)

    binding.titleText.setText(intentExtras.getString("TitleString"))

    val recycler = binding.recycler
    recycler.layoutManager = LinearLayoutManager(this)
    // Without a ListOfStrings array the list shows a single placeholder line.
    recycler.adapter = LinesAdapter(intentExtras.getStringArray("ListOfStrings") ?: arrayOf("Nothing here"))
    recycler.setHasFixedSize(true)
  }

  override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
      Applanga.g(name, context, attrs)
      return super.onCreateView(name, context, attrs)
  }

  /**
   * Copying the extras into outState lets a recreation whose intent has no extras fall back to
   * this bundle in onCreate.
   */
  override fun onSaveInstanceState(outState: Bundle) {

    // Keeps the extras in outState and hands outState to the super implementation.
    outState.putAll(intentExtras)
    super.onSaveInstanceState(outState)

  }

  /**
   * Shows one text line per string.
   */
  class LinesAdapter(private val lines: Array<String>) : RecyclerView.Adapter<LinesAdapter.LineViewHolder>() {

    /**
     * Holds the text view of one line.
     */
    class LineViewHolder(private val view: View): RecyclerView.ViewHolder(view) {
      val textView: TextView = view.findViewById(R.id.debugActivityErrorLineText)
    }

    override fun onBindViewHolder(holder: LineViewHolder, position: Int) {
      // position ranges from 0 to getItemCount() - 1, so it always indexes within lines.
      holder.textView.text = lines[position]
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineViewHolder {
      val context = parent.context
      // attachToRoot is false because the RecyclerView adds the row view to the parent itself.
      return LineViewHolder(LayoutInflater.from(context).inflate(R.layout.debug_activity_error_line, parent, false))
    }

    override fun getItemCount(): Int = lines.size

  }

  companion object
}
