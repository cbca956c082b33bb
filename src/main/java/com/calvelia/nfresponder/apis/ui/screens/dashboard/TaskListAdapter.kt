/*
 * Shows task descriptors (incidents or messages) as rows of the one_synopsis_cell layout in a
 * RecyclerView. The adapter keeps its own copy of the list. The constructor and setTasks replace
 * that copy on the main thread through JobManager.runMain. A runnable registered for
 * "OrgConfigUpdatedEvent" redraws every row when the org configuration changes, and
 * unregisterConfigListener removes that registration. A tap on a row reaches the optional listener
 * with the position and task recorded at bind time.
 */
package com.calvelia.nfresponder.apis.ui.screens.dashboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import distance.DistanceFormatter
import app.time2.TimeFormatter
import util.ifNullOrEmpty
import image.loader.ImageLoader
import com.calvelia.nfresponder.apis.R
import com.calvelia.nfresponder.apis.model.configuration.ConfigurationStore
import com.calvelia.nfresponder.apis.model.configuration.permresolvers.PermissionProfileResolver
import com.calvelia.nfresponder.apis.model.dashboard.data_structs.TaskDescriptor
import com.calvelia.nfresponder.apis.utils.locale.Localisation
import com.calvelia.nfresponder.apis.utils.threading.JobManager

/**
 * Adapter to display tasks in a recycler view.
 */
class TaskListAdapter(
    private val context: Context,
    private val imageCache: ImageLoader,
    tasks: ArrayList<TaskDescriptor>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is the adapter's private copy. replaceTasks fills it with addAll, so the adapter does
     * not keep the caller's list object.
     */
    private val tasks = ArrayList<TaskDescriptor>()
    /**
     * The key is read once, when the adapter is built. Each incident row parses this stored value,
     * so a later change to the setting does not reach this adapter.
     */
    private val locale = Localisation.getUnitSystemKey()
    /**
     * A single instance is kept so the same object is passed to both register and unregister.
     */
    private val refreshRunnable = RefreshRunnable()

    interface OnTaskClickListener {
        fun onTaskSelected(index: Int, item: TaskDescriptor?)
    }

    /**
     * This block runs after the property initialisers above, so tasks and refreshRunnable already
     * exist. Here the name tasks means the constructor parameter, not the field.
     */
    init {
        ConfigurationStore.instance.registrar.register("OrgConfigUpdatedEvent", refreshRunnable)
        setTasks(tasks)
    }

    /**
     * When this is null, taps on rows do nothing.
     */
    var listener: TaskListAdapter.OnTaskClickListener? = null

    companion object {
        /**
         * The whole list is replaced and every row is redrawn through notifyDataSetChanged. Items
         * are not compared or diffed.
         */
        private fun replaceTasks(adapter: TaskListAdapter, add: MutableList<TaskDescriptor>) {
            adapter.tasks.clear()
            adapter.tasks.addAll(add)
            adapter.notifyDataSetChanged()
        }
    }

    private inner class RefreshRunnable: Runnable {
        private fun refresh(adapter: TaskListAdapter) = adapter.notifyDataSetChanged()
        /**
         * The event may fire on any thread. The notify is posted through runMain because
         * RecyclerView notifications must run on the main thread.
         */
        override fun run() = JobManager.runMain { refresh(this@TaskListAdapter) }
    }

    override fun getItemCount() = tasks.size

    fun unregisterConfigListener() {
        ConfigurationStore.instance.registrar.unregister("OrgConfigUpdatedEvent", refreshRunnable)
    }

    /**
     * The elements are copied into the adapter when the main-thread job runs, not when this method
     * is called.
     */
    fun setTasks(tasks: ArrayList<TaskDescriptor>) {
        JobManager.runMain {
            replaceTasks(this, tasks)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // A stale position is skipped without binding. For example, position 3 is skipped when
        // only 3 tasks remain.
        if (position >= itemCount) {
            return
        }
        if (tasks.isEmpty()) {
            return
        }
        var item = tasks[position]
        (holder as TaskListAdapter.TaskViewHolder).bind(item).setPosition(position)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.one_synopsis_cell, parent, false)
        return TaskViewHolder(view)
    }

    /**
     * Holders are recycled between rows. Each type branch in bind therefore sets the icon,
     * distance, kind, indicator and details, so a row that switches between incident and message
     * keeps no old values.
     */
    private inner class TaskViewHolder(parent: View): RecyclerView.ViewHolder(parent), View.OnClickListener {
        /**
         * This is set through setPosition on every bind and reported by onClick.
         */
        private var position: Int = 0
        private var task: TaskDescriptor? = null
        private val icon: ImageView = parent.findViewById(R.id.incidentKindImage)
        private val timeView: TextView = parent.findViewById(R.id.synopsisListTime)
        private val distanceView: TextView = parent.findViewById(R.id.synopsisListDist)
        private val kindView: TextView = parent.findViewById(R.id.synopsisListItemKind)
        private val pointIndicator: ImageView = parent.findViewById(R.id.synopsisCellPointToPointIndicator)
        private val detailsView: TextView = parent.findViewById(R.id.synopsisListItemDetails)
        private val callerView: TextView = parent.findViewById(R.id.synopsisListCallerName)


        init { parent.setOnClickListener(this) }

        fun setPosition(position: Int): TaskViewHolder {
            this.position = position
            return this
        }

        fun bind(task: TaskDescriptor): TaskViewHolder {
            this.task = task

            // A createdMillis of zero or less shows the unknownTime string instead of a relative
            // time.
            timeView.text = if (task.createdMillis > 0) {
                TimeFormatter.formatTimeAgo(timeView.context, task.createdMillis)
            } else {
                context.getString(R.string.unknownTime)
            }

            when (task.type) {

                TaskDescriptor.Type.INCIDENT -> {
                    imageCache.display(task.iconUri?.toString(), icon)
                    // The distance is formatted with the unit system parsed from the key captured
                    // at construction.
                    distanceView.text = DistanceFormatter.format(
                        context.resources,
                        Localisation.UnitSystem.parse(locale),
                        task.distance)
                    kindView.text = task.kindName
                    // Flag incidents that have waypoints:
                    pointIndicator.visibility = when(task.hasIncidentWaypoints) {
                        true -> View.VISIBLE
                        else -> View.GONE
                    }
                    // Fall back to a blank when there's no location text:
                    detailsView.text = task.locationName.ifNullOrEmpty(" ")
                }

                TaskDescriptor.Type.MESSAGE -> {
                    icon.setImageResource(R.drawable.dash_message_icon)
                    distanceView.text = ""
                    kindView.text = task.messageHeader
                    pointIndicator.visibility = View.GONE
                    detailsView.text = task.messageBody
                }

                else -> { /* NOP */ }
            }

            // If there's a caller name and contact information may be shown on dashboards,
            // show the caller name:
            if (PermissionProfileResolver.shouldDisplayContactsOnDashboards()) {
                // takeIf gives null for a null, empty or whitespace-only name, such as "  ". The
                // elvis run then hides the view, and otherwise the name is shown.
                task.callerName.takeIf { !it.isNullOrBlank() }?.let {
                    callerView.text = task.callerName
                    callerView.visibility = View.VISIBLE
                } ?: run { callerView.visibility = View.GONE }
            } else {
                callerView.visibility = View.GONE
            }

            return this
        }

        override fun onClick(view: View) {
            listener?.onTaskSelected(position, task)
        }
    }
}
