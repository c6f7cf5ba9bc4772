/*
 * Holds one serializable game record: id, title, version and a links string that defaults to the
 * text []. Its search text and its suggestion label are both the title.
 */
package cyou.joiplay.joiplay.utilities

import kotlinx.serialization.Serializable

@Serializable
class GameEntry(val id: Int, val title: String, val version: String, val links: String = "[]") {
    /** The text a typed title is matched against. */
    val searchText: String get() = title

    /** The text a suggestion shows. */
    val label: String get() = title

    /**
     * Entries are equal only when id, title, version and links all match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is GameEntry)
            return false

        return id == other.id && title == other.title && version == other.version && links == other.links
    }
    override fun hashCode(): Int {
        // Starts from the id and folds in each field with the multiplier 31, so equal entries
        // always hash alike.
        var result = id
        result = 31 * result + title.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + links.hashCode()
        return result
    }

    override fun toString(): String {
        return "GameEntry(id=$id, title=$title, version=$version, links=$links)"
    }
}
