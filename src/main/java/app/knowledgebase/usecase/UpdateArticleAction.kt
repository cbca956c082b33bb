package app.knowledgebase.usecase

import com.zoho.livechat.android.modules.knowledgebase.domain.entities.ArticleAction
import result.OperationResult
import repository.ArticlesRepository

/**
 * The `UpdateArticleAction` class is responsible for handling
 * actions performed on articles.
 *
 * @property articlesRepository The repository for accessing article data.
 */
internal class UpdateArticleAction(
    private val articlesRepository: ArticlesRepository
) {

    /**
     * Invokes the action on the specified article.
     *
     * @param articleId The ID of the article.
     * @param languageCode The language code for the article content.
     * @param articleAction The action to be performed.
     * @return An [OperationResult] indicating the success or failure of the operation.
     */
    suspend operator fun invoke(
        articleId: String?,
        languageCode: String?,
        articleAction: ArticleAction?
    ) = articlesRepository.updateArticle(articleId, languageCode, articleAction)
}
