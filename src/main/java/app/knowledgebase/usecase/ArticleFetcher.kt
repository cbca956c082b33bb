package app.knowledgebase.usecase

import result.OperationResult
import repository.ArticlesRepository

/**
 * The `ArticleFetcher` class is responsible for fetching articles and their content.
 *
 * @property articlesRepository The repository for accessing article data.
 */
internal class ArticleFetcher(private val articlesRepository: ArticlesRepository) {

    /**
     * Invokes the operation to fetch articles.
     *
     * @param departmentId The ID of the department.
     * @param categoryId The ID of the category to fetch articles from.
     * @param searchQuery The search query for filtering articles.
     * @param isInitialCall Whether this is the initial call to fetch data.
     * @return An [OperationResult] containing a boolean result.
     */
    suspend operator fun invoke(
        departmentId: String? = null,
        categoryId: String? = null,
        searchQuery: String? = null,
        isInitialCall: Boolean = true
    ) = articlesRepository.fetchArticles(
        departmentId = departmentId,
        categoryId = categoryId,
        searchQuery = searchQuery,
        isInitialCall = isInitialCall
    )


    /**
     * Invokes the operation to fetch the content of the specified article.
     *
     * @param articleId The ID of the article whose content needs to be fetched.
     * @return An [OperationResult] indicating the success or failure of the operation.
     */
    suspend operator fun invoke(articleId: String?) = articlesRepository.fetchArticle(articleId)


}
