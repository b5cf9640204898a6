package tv.belvavio.app.data

import tv.belvavio.app.model.StreamLink

/** Language filter in function form, backed by [Repository.english]. */
internal class EnglishFilter : (StreamLink) -> Boolean {
    /**
     * An instance can be passed straight to filter as a predicate.
     */
    override fun invoke(link: StreamLink): Boolean = Repository.english(link)
}
