package app.knowledgebase.usecase

import result.OperationResult
import repository.ArticlesRepository

/**
 * The `ArticleSettings` class is responsible for fetching or changing settings related to article operations.
 *
 * @property articlesRepository The repository for accessing article data.
 */
internal class ArticleSettings(
    private val articlesRepository: ArticlesRepository
) {

    /**
     * Invokes the operation to fetch whether the feature is enabled.
     *
     * @return An [OperationResult] indicating whether the feature is enabled.
     */
    operator fun invoke() = articlesRepository.isFeatureEnabled()

    /**
     * Invokes the operation to check if auto-sync is enabled.
     *
     * @return An [OperationResult] indicating whether auto-sync is enabled.
     */
    fun isAutoSyncEnabled() = articlesRepository.isAutoSyncEnabled()

    /**
     * Invokes the operation to check if offline data is available.
     *
     * @return An [OperationResult] indicating whether offline data is available.
     */
    fun isOfflineAvailable() = articlesRepository.isOfflineAvailable()

    /**
     * Invokes the operation to fetch the last sync token.
     *
     * @return An [OperationResult] containing the last sync token.
     */
    fun getLastSyncToken() = articlesRepository.getLastSyncToken()

    /**
     * Invokes the operation to fetch the list of supported resource types.
     *
     * @return An [OperationResult] containing the list of supported resource types.
     */
    fun getSupportedResources() = articlesRepository.getSupportedResources()

    /**
     * Invoke the operation to fetch the list of departments.
     *
     * @return An [OperationResult] containing the list of departments.
     */
    fun getDepartments() = articlesRepository.getDepartments()

    /**
     * Invoke the operation to check if the search feature is enabled.
     *
     * @return An [OperationResult] indicating whether the search feature is enabled.
     */
    fun isSearchEnabled() = articlesRepository.isSearchEnabled()

    /**
     * Invoke the operation to check if the browsing feature is enabled.
     *
     * @return An [OperationResult] indicating whether the browsing feature is enabled.
     */
    fun isBrowsingEnabled() = articlesRepository.isBrowsingEnabled()

}
