/*
 * Wraps AssetApi calls into result types that callers branch on instead of catching exceptions.
 * Image upload and image search map failures by hand into LookupState or SearchState errors that
 * tell apart timeouts, other I/O errors, HTTP status codes and anything else. Log, create and
 * update calls hand that job to safeCall and return a Result. The only state the methods share is
 * the injected API, so they need no call order.
 */
package com.calvelia.nfresponder.apis.features.asset.zenbetix.repo

import app.asset.api.AssetImageUploadRequest
import app.asset.api.AssetSearchResponse
import app.asset.api.CreateAssetRequest
import app.asset.api.CreateAssetResponse
import app.asset.api.CreateLogRequest
import app.assets.api.AssetApi
import app.search.ActivityLog
import app.search.ActivityLogMapper
import app.search.LookupState
import app.search.SearchState
import asset.remote.AssetRepository
import com.calvelia.nfresponder.apis.features.asset.domain.toSearchResult
import com.calvelia.nfresponder.apis.utils.network.safeCall
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException

class ZenbeTixRepositoryImpl(
    private val zenbeTixApi: AssetApi
) : AssetRepository
{
    override suspend fun uploadBase64Image(imageInBase64: String): LookupState {
        // SocketTimeoutException is a subclass of IOException, so its catch must stay above the
        // IOException one or timeouts would be reported as plain I/O errors.
        return try {
            val response = zenbeTixApi.uploadAssetImage(assetImageUploadRequest = AssetImageUploadRequest(imageInBase64))
            return LookupState.Success(response.url)
        } catch (e: SocketTimeoutException) {
            LookupState.Error(isTimeout = true)
        } catch (e: IOException) {
            LookupState.Error(isJavaIO = true)
        } catch (e: HttpException) {
            LookupState.Error(code = e.code().toString())
        } catch (e: Exception) {
            LookupState.Error()
        }
    }

    override suspend fun getAssetFiles(assetId: Long): Result<List<ActivityLog>> {
        // Both the API call and the mapping to ActivityLog entries run inside the safeCall block.
        return safeCall { ActivityLogMapper.toLogEntries(zenbeTixApi.getAssetLogs(assetId = assetId)) }
    }

    override suspend fun createAsset(asset: CreateAssetRequest): Result<CreateAssetResponse> {
        return safeCall { zenbeTixApi.createAsset(createAssetRequest = asset) }
    }

    override suspend fun uploadImageUrl(imageUrl: String): SearchState {
        return try {
            val response = zenbeTixApi.assetSearch(imageUrl = imageUrl)
            return if (response.isSuccessful) {
                // A 204 carries no body, so it is reported as no results before the body is read.
                if (response.code() == 204) {
                    SearchState.NoResultsFound
                } else {
                    // If the body is null the cast throws, and the generic Exception handler turns
                    // that into a plain Error.
                    SearchState.Success((response.body() as AssetSearchResponse).toSearchResult())
                }
            } else {
                // For example, a 500 response becomes Error(code = "500").
                when (response.code()) {
                    400 -> SearchState.BadImageQuality
                    404 -> SearchState.NoResultsFound
                    else -> SearchState.Error(code = response.code().toString())
                }
            }
        } catch (e: SocketTimeoutException) {
            SearchState.Error(isTimeout = true)
        } catch (e: IOException) {
            SearchState.Error(isJavaIO = true)
        } catch (e: HttpException) {
            // Same status mapping as the unsuccessful-response branch, applied when the API throws
            // HttpException instead of returning a Response.
            when (e.code()) {
                400 -> SearchState.BadImageQuality
                404 -> SearchState.NoResultsFound
                else -> {
                    SearchState.Error(code = e.code().toString())
                }
            }
        } catch (e: Exception) {
            SearchState.Error()
        }
    }

    override suspend fun updateAsset(log: CreateLogRequest): Result<Unit> {
        // A non-2xx Response is rethrown as HttpException so that safeCall sees it as a failure,
        // while success yields Unit.
        return safeCall { zenbeTixApi.createLog(createLogRequest = log).let { if (!it.isSuccessful) throw HttpException(it) } }
    }
}
