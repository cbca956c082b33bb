package app.knowledgebase.usecase

import result.OperationResult
import repository.ArticlesRepository

/**
 * The `ArticleFeedback` class is responsible for liking or disliking articles.
 *
 * @property articlesRepository The repository for accessing article data.
 */
internal class ArticleFeedback(
    private val articlesRepository: ArticlesRepository
) {

    /**
     * Invokes the operation to like the specified article.
     *
     * @param articleId The ID of the article to be liked.
     * @return An [OperationResult] indicating the success or failure of the operation.
     */
    suspend fun likeArticle(articleId: String?) = articlesRepository.likeArticle(articleId)

    /**
     * Invokes the operation to dislike the specified article.
     *
     * @param articleId The ID of the article to be disliked.
     * @return An [OperationResult] indicating the success or failure of the operation.
     */
    suspend fun dislikeArticle(articleId: String?) = articlesRepository.dislikeArticle(articleId)
}
