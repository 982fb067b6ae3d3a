/*
 * Supplies a fixed set of color categories, each pairing a background color parsed from a hex
 * string with black or white as the second color, and picks one of them at random. getCategories
 * builds a new list of six entries on each call, and randomCategory draws an index into that fresh
 * list.
 */
package unnamed

import android.graphics.Color
import xyz.gl.animesgratisbr.model.ColorCategory
import java.util.Random

object ColorPalette
{


    @JvmStatic
    fun getCategories() : MutableList<ColorCategory> {

        var categories = mutableListOf<ColorCategory>()

        categories.add(
            ColorCategory(
                parseColor("#fcd230"),
                Color.BLACK
            )
        );

        categories.add(
            ColorCategory(
                parseColor("#27e5fd"),
                Color.BLACK
            )
        );

        categories.add(
            ColorCategory(
                parseColor("#4768fd"),
                Color.WHITE
            )
        );

        categories.add(
            ColorCategory(
                parseColor("#202124"),
                Color.WHITE
            )
        );

        categories.add(
            ColorCategory(
                parseColor("#e6e6e6"),
                Color.BLACK
            )
        );

        categories.add(
            ColorCategory(
                parseColor("#31e7b6"),
                Color.BLACK
            )
        );

        return categories

    }


    @JvmStatic
    fun parseColor(colorCode: String) : Int = Color.parseColor(colorCode)


    @JvmStatic
    fun randomCategory() : ColorCategory
    {

        var categories = getCategories();

        // nextInt(size) returns 0 to 5 for the six entries, so the index always falls inside the
        // list; a new Random is made on each call.
        var index = Random().nextInt(categories.size);

        return categories.get(index);

    }


}
