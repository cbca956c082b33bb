package app.knowledgebase.usecase

import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource
import result.OperationResult
import repository.ArticlesRepository

/**
 * The `ObserveSearchResults` class is responsible for searching articles based on a search key.
 *
 * @property articlesRepository The repository for accessing article data.
 */
internal class ObserveSearchResults(
    private val articlesRepository: ArticlesRepository
) {

    /**
     * Invokes the search operation on articles based on the provided search key.
     *
     * @param parentCategoryId The ID of the parent category to search within.
     * @param departmentId The ID of the department where the search is performed.
     * @param searchKey The search key to match articles against.
     * @return An [OperationResult] containing a flow of list of [SalesIQResource.Search]
     * that match the search criteria.
     */
    operator fun invoke(
        parentCategoryId: String?,
        departmentId: String?,
        searchKey: String?
    ) = articlesRepository.search(parentCategoryId, departmentId, searchKey)
}
