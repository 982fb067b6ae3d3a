/*
 * Web fragment whose base URL comes from its arguments: newInstance stores it under ARG_BASE_URL,
 * and onCreate reads it back.
 */
package unnamed

import android.os.Bundle
import androidx.fragment.app.Fragment

class BaseUrlFragment : BaseWebFragment() {

	private lateinit var baseUrl: String

	override fun getBaseUrl(): String {
		return baseUrl
	}

	override fun getFullUrl(): String {
		return super.getFullUrl() + baseUrl
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		// This runs before super.onCreate so baseUrl is set if the superclass asks for it there; a
		// missing argument throws.
		baseUrl = requireArguments().getString(ARG_BASE_URL)!!
		super.onCreate(savedInstanceState)
	}

	companion object {

		fun newInstance(baseUrl: String): Fragment {
			val fragment = BaseUrlFragment()
			val bundle = Bundle()
			bundle.putString(ARG_BASE_URL, baseUrl)
			fragment.arguments = bundle
			return fragment
		}

		private const val ARG_BASE_URL = "base_url"
	}
}
