package app.knowledgebase.usecase

import result.OperationResult
import repository.ArticlesRepository

/**
 * The `RefreshArticles` class is responsible for refreshing article data.
 *
 * @property articlesRepository The repository for accessing article data.
 */
internal class RefreshArticles(
    private val articlesRepository: ArticlesRepository
) {

    /**
     * Invokes the operation to refresh article content.
     *
     * @return An [OperationResult] indicating the success or failure of the operation.
     */
    suspend operator fun invoke() = articlesRepository.refreshArticles()
}
