/*
 * An outgoing multiple-choice question. The base class builds the UserMessage JSON, and toJson
 * then adds the labels from setLabels as MultipleChoices entries that carry only answer text. Each
 * setLabels call replaces earlier labels and keeps the given order.
 */
package com.calvelia.nfresponder.apis.subsystems.messagesubsystem.data_types

import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import org.json.JSONObject

class MultipleChoiceMessage : OutgoingMessage() {
    private val choices = ArrayList<LabelChoice>()

    override fun initKind() {
        kind = MessageKind.MULTIPLE_CHOICE_QUESTION
    }

    fun setLabels(labels: Collection<String>): MultipleChoiceMessage {
        choices.clear()
        labels.forEach {
            choices.add(
                LabelChoice().withAnswerText(
                    it
                )
            )
        }
        return this
    }

    override fun toJson(): JSONObject {
        // Starts from the base JSON so that all shared fields are present before MultipleChoices
        // is added inside the same UserMessage section.
        val walker = JsonBuilder().setJson(super.toJson())
        val userMessage = walker.enterSection("UserMessage")
        userMessage.putList("MultipleChoices", choices)
        return walker.json
    }

    private class LabelChoice : JsonSerializable {
        var answerText: String = ""

        fun withAnswerText(answerText: String): LabelChoice {
            this.answerText = answerText
            return this
        }

        override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
            // getRawString may yield null, in which case the current text is kept.
            answerText = jsonParser.getRawString("AnswerText", answerText) ?: answerText
            return this
        }

        override fun toJson(): JSONObject {
            return JsonBuilder().putString("AnswerText", answerText).json
        }
    }
}
