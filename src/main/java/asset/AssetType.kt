/*
 * Models an asset type that converts to and from an org.json JSONObject through the
 * JsonSerializable methods. fromJson overwrites every field from the parser's object and returns
 * the same instance. toJson writes the same ten keys back, so a round trip keeps the key names.
 */
package asset

import app.json2.JsonBuilder
import app.json2.JsonParser2
import app.json2.JsonSerializable
import org.json.JSONObject

/**
 * Represents an asset type
 */
internal class AssetType : JsonSerializable {

    var assetTypeName: String = ""
        private set

    private var templateName: String = ""
    private var organizationId: Int = -1
    private var iconId: Int = -1
    private var assetCount: Int = -1
    var iconUrl: String = ""
        private set
    private var assetCategory: Int = 1
    private var templateId: String = ""
    private var assetTypeId: Int = 1
    private var isDefault: Boolean = true

    /**
     * A missing numeric key does not keep the field's earlier value; it takes the fallback given
     * here. For example, {"IconId":5} sets organizationId to -1, iconId to 5, assetCount to 0 and
     * assetTypeId to -1, although assetTypeId starts at 1.
     */
    override fun fromJson(jsonParser: JsonParser2): JsonSerializable {
        jsonParser.getJson().run {
            assetTypeName = optString("AssetTypeName") ?: assetTypeName
            templateName = optString("TemplateName") ?: templateName
            organizationId = optInt("OrganizationId", -1)
            iconId = optInt("IconId", -1)
            assetCount = optInt("AssetCount", 0)
            iconUrl = optString("IconUrl", "")
            assetCategory = optInt("AssetCategory", -1)
            templateId = optString("TemplateId", "")
            assetTypeId = optInt("AssetTypeID", -1)
            isDefault = optBoolean("isDefault", true)
        }
        return this
    }

    /**
     * Key spellings must match fromJson exactly, including AssetTypeID and the lowercase
     * isDefault.
     */
    override fun toJson(): JSONObject {
        return JsonBuilder()
            .putString("AssetTypeName", assetTypeName)
            .putString("TemplateName", templateName)
            .putNumber("OrganizationId", organizationId)
            .putNumber("IconId", iconId)
            .putNumber("AssetCount", assetCount)
            .putString("IconUrl", iconUrl)
            .putNumber("AssetCategory", assetCategory)
            .putString("TemplateId", templateId)
            .putNumber("AssetTypeID", assetTypeId)
            .putBoolean("isDefault", isDefault)
            .json
    }
}
