/*
 * Declares the suspend operations for assets: creating one, updating one from a log request,
 * uploading an image by URL or Base64, and fetching an asset's files. Creation, update and file
 * lookup return Result, while the two image uploads return state objects directly.
 */
package asset.remote

import app.asset.api.CreateAssetRequest
import app.asset.api.CreateAssetResponse
import app.asset.api.CreateLogRequest
import app.search.ActivityLog
import app.search.LookupState
import app.search.SearchState

interface AssetRepository {
    suspend fun createAsset(createAssetRequest: CreateAssetRequest): Result<CreateAssetResponse>

    suspend fun updateAsset(request: CreateLogRequest): Result<Unit>

    suspend fun uploadImageUrl(imageUrl: String): SearchState

    suspend fun uploadBase64Image(imageInBase64: String): LookupState

    suspend fun getAssetFiles(assetId: Long): Result<List<ActivityLog>>
}
