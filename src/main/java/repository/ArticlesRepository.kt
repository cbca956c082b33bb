package repository

import com.zoho.livechat.android.modules.knowledgebase.domain.entities.ArticleAction
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import com.zoho.livechat.android.modules.knowledgebase.ui.entities.Resource
import kotlinx.coroutines.flow.Flow
import result.OperationResult

/**
 * Knowledge-base articles: remote fetches and feedback, the local store observed as flows, and
 * the feature settings. Every call reports its outcome as an [OperationResult].
 */
interface ArticlesRepository {

    suspend fun likeArticle(articleId: String?): OperationResult<Unit>

    suspend fun dislikeArticle(articleId: String?): OperationResult<Unit>

    /** Fetches a page of articles; the result tells whether more can be loaded. */
    suspend fun fetchArticles(
        departmentId: String?,
        categoryId: String?,
        searchQuery: String?,
        isInitialCall: Boolean
    ): OperationResult<Boolean>

    suspend fun fetchArticle(articleId: String?): OperationResult<Unit>

    suspend fun refreshArticles(): OperationResult<Unit>

    suspend fun updateArticle(
        articleId: String?,
        languageCode: String?,
        articleAction: ArticleAction?
    ): OperationResult<Unit>

    suspend fun isArticleAvailable(articleId: String?, fetchFromRemoteIfNotExists: Boolean): OperationResult<Boolean>

    suspend fun hasArticles(
        departmentId: String?,
        parentCategoryId: String?,
        hasNoArticles: Boolean
    ): OperationResult<Boolean>

    fun getArticlesByCategory(
        departmentId: String?,
        categoryId: String?,
        fetchOnlyFromChildCategories: Boolean
    ): OperationResult<Flow<List<SalesIQResource.Data>>>

    fun getAllArticles(): OperationResult<Flow<List<SalesIQResource.Data>>>

    fun searchExcluding(exceptionalIds: List<String>, searchKey: String?): OperationResult<Flow<List<SalesIQResource.Data>>>

    fun searchArticles(
        categoryId: String?,
        departmentId: String?,
        searchKey: String?,
        shouldIgnoreCategoryCheck: Boolean,
        shouldSearchFromAll: Boolean
    ): OperationResult<Flow<List<SalesIQResource.Data>>>

    fun search(
        parentCategoryId: String?,
        departmentId: String?,
        searchKey: String?
    ): OperationResult<Flow<List<SalesIQResource.Search>>>

    fun getArticle(articleId: String): OperationResult<Flow<SalesIQResource.Data?>>

    fun getResource(articleId: String): OperationResult<Flow<Resource?>>

    fun isFeatureEnabled(): OperationResult<Boolean>

    fun isAutoSyncEnabled(): OperationResult<Boolean>

    fun isOfflineAvailable(): OperationResult<Boolean>

    fun getLastSyncToken(): OperationResult<String?>

    /** Names of the resource types the knowledge base serves. */
    fun getSupportedResources(): OperationResult<List<String>>

    /** Ids of the departments that have articles. */
    fun getDepartments(): OperationResult<List<String>>

    fun isSearchEnabled(): OperationResult<Boolean>

    fun isBrowsingEnabled(): OperationResult<Boolean>
}
