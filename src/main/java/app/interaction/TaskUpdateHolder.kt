/*
 * Wraps one SDK interaction data model whose payload is TaskUpdateData.
 */
package app.interaction

import com.pelberen.sdk.models.interactionData.InteractDataModel
import com.pelberen.sdk.models.interactionData.TaskUpdateData

class TaskUpdateHolder(val interactDataModel: InteractDataModel<TaskUpdateData>)
