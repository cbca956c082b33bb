/*
 * Wraps a list of task ID strings as one value.
 */
package tasks

class TaskIdList(val taskIds: List<String>)
