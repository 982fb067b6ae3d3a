/*
 * Fills a plain list with the titles of a source's categories. onCreateView starts loadCategories
 * on an io thread, and the result arrives on the main thread straight into the adapter. The
 * subscription is kept so that onDestroyView can cancel it.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import xyz.gl.animesgratisbr.api.AnimeSource

/** Lists the categories of [source] from its loader's loadCategories(): headers and labels. */
abstract class CategoryListFragment(private val source: AnimeSource) : Fragment() {

    /**
     * Holds the load in flight for the current view. Each new view replaces it.
     */
    private var disposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)
        // The titles are added on the main thread, where the adapter may be touched. On an error
        // it is logged and the list stays empty.
        disposable = AnimeLoader.fromSource(source).loadCategories()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ sections -> adapter.addAll(sections.map { it.title }) }, { it.log() })
        // The ListView is returned at once and fills in when the load ends, since
        // ArrayAdapter.addAll notifies the list.
        return ListView(requireContext()).apply { this.adapter = adapter }
    }

    override fun onDestroyView() {
        // Disposing here stops a late result from filling the adapter of a view that no longer
        // exists.
        disposable?.dispose()
        super.onDestroyView()
    }
}
