package app.knowledgebase.usecase

import result.OperationResult
import repository.ArticlesRepository

/**
 * The `CategoryHasArticles` class is responsible for
 * checking whether a category has articles.
 *
 * @property articlesRepository The repository for accessing article and department data.
 */
internal class CategoryHasArticles(
    private val articlesRepository: ArticlesRepository
) {
    /**
     * Checks if the category with the given id has available data.
     *
     * @param departmentId The ID of the department where the category resides.
     * @param parentCategoryId The ID of the category to check.
     * @param hasNoArticles Whether the category is known to have no articles.
     * @return An [OperationResult] indicating whether the category has available data.
     */
    suspend operator fun invoke(
        departmentId: String?,
        parentCategoryId: String?,
        hasNoArticles: Boolean
    ) = articlesRepository.hasArticles(
        departmentId,
        parentCategoryId,
        hasNoArticles
    )
}
