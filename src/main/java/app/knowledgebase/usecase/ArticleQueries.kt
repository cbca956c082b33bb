package app.knowledgebase.usecase

import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.Resource
import result.OperationResult
import repository.ArticlesRepository

/**
 * The `ArticleQueries` class is responsible for performing queries on articles based on various criteria.
 *
 * @property articlesRepository The repository for accessing article data.
 */
internal class ArticleQueries(
    private val articlesRepository: ArticlesRepository
) {

    /**
     * Invokes the operation to fetch articles belonging to a particular category.
     *
     * @param departmentId The ID of the department.
     * @param categoryId The ID of the category for which articles are requested.
     * @param fetchOnlyFromChildCategories Whether to fetch articles only from sub-categories.
     * @return An [OperationResult] containing a flow of list of [SalesIQResource.Data]
     * for the specified criteria.
     */
    operator fun invoke(
        departmentId: String? = null,
        categoryId: String?,
        fetchOnlyFromChildCategories: Boolean = false
    ) = articlesRepository.getArticlesByCategory(
        departmentId,
        categoryId,
        fetchOnlyFromChildCategories
    )

    /**
     * Invokes the operation to fetch articles from all categories.
     *
     * @return An [OperationResult] containing a flow of list of [SalesIQResource.Data]
     * from all categories.
     */
    operator fun invoke() = articlesRepository.getAllArticles()

    /**
     * Invokes the operation to fetch articles excluding any articles with the given exceptional IDs
     * that match the search key.
     *
     * @param exceptionalIds The list of exceptional article IDs to exclude.
     * @param searchKey The search key to match articles against.
     * @return An [OperationResult] containing a flow of list of [SalesIQResource.Data]
     * excluding the exceptional articles.
     */
    fun exceptExceptionalIds(
        exceptionalIds: List<String>,
        searchKey: String?
    ) = articlesRepository.searchExcluding(exceptionalIds, searchKey)

    /**
     * Invokes the operation to search for articles within the specified category or department.
     *
     * @param departmentId The ID of the department where the search is performed.
     * @param categoryId The ID of the category to search within.
     * @param searchKey The search key to match articles against.
     * @param shouldIgnoreCategoryCheck Whether to ignore the category check.
     * @param shouldSearchFromAll Whether to perform the search across all categories.
     * @return An [OperationResult] containing a flow of list of [SalesIQResource.Data]
     * that match the search criteria.
     */
    fun searchArticles(
        departmentId: String?,
        categoryId: String?,
        searchKey: String?,
        shouldIgnoreCategoryCheck: Boolean,
        shouldSearchFromAll: Boolean
    ) = articlesRepository.searchArticles(
        categoryId,
        departmentId,
        searchKey,
        shouldIgnoreCategoryCheck,
        shouldSearchFromAll
    )

    /**
     * Invokes the operation to check if the article with the given unique sequence ID
     * is available in the data source.
     *
     * @param articleId The unique sequence ID of the article.
     * @param fetchFromRemoteIfNotExists Whether to fetch from the remote source if not found in the data source.
     * @return An [OperationResult] indicating whether the article is available.
     */
    suspend operator fun invoke(
        articleId: String?,
        fetchFromRemoteIfNotExists: Boolean
    ) = articlesRepository.isArticleAvailable(articleId, fetchFromRemoteIfNotExists)

    /**
     * Fetch an article by id from the data source.
     * @param articleId The unique sequence ID of the article.
     * @return An [OperationResult] containing a flow of [SalesIQResource.Data]
     * for the specified criteria.
     */
    operator fun invoke(articleId: String) = articlesRepository.getArticle(articleId)

    /**
     * Fetch the resource of an article by id.
     * @param articleId The unique sequence ID of the article.
     * @return An [OperationResult] containing a flow of [Resource].
     */
    fun getResource(articleId: String) = articlesRepository.getResource(articleId)

}
