/*
 * Models the category lists. A Category is one genre or list with its colours, and CategorySection
 * wraps it as a list row: either a header with only a title, or a row whose title is the
 * category's label.
 */
package xyz.gl.animesgratisbr.model

import xyz.gl.animesgratisbr.api.AnimeSource
import java.io.Serializable

/** A genre or list of a source: its page [link], shown as [label] in [color]. */
class Category(var link: String, var label: String, var color: ColorCategory, var src: AnimeSource) : Serializable

/** A row of a category list: a header with [title], or one [category]. */
class CategorySection(val isHeader: Boolean, val title: String, val category: Category? = null) {
    constructor(category: Category) : this(false, category.label, category)
}

/** A category's background [color] and the [textColor] readable on it. */
class ColorCategory(val color: Int, val textColor: Int) : Serializable
