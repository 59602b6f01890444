/*
 * One character card as the widgets show it. The app stores characters in widgetQuizData with the
 * same keys as the character objects of assets/wotd.json, plus the card color and image name.
 */
package com.cyvetor.cards.widget

import org.json.JSONObject

data class WidgetCharacter(
    val id: Int,
    val color: String,
    val imageName: String,
    val chinese: String,
    val englishName: String,
    val pinyin: String,
    val audioId: Int,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("color", color)
        .put("imageName", imageName)
        .put("chinese", chinese)
        .put("en_US", englishName)
        .put("pinyin", pinyin)
        .put("audioId", audioId)

    companion object {
        /** Null when the entry has no id, no Chinese text or no English text. */
        fun fromJson(json: JSONObject): WidgetCharacter? {
            val id = json.optInt("id", -1)
            val chinese = json.optString("chinese")
            val english = json.optString("en_US")
            if (id < 0 || chinese.isBlank() || english.isBlank()) return null
            return WidgetCharacter(
                id = id,
                color = json.optString("color", "#FFFFFF"),
                imageName = json.optString("imageName", "illustration$id"),
                chinese = chinese,
                englishName = english,
                pinyin = json.optString("pinyin"),
                audioId = json.optInt("audioId"),
            )
        }
    }
}
