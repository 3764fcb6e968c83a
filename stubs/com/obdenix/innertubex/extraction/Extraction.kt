// Stand-in for the maker's InnerTube client: the player request's hints and director.
package com.obdenix.innertubex.extraction

import com.obdenix.innertubex.InnerTube

data class ContentHints(val explicit: Boolean?, val isUploaded: Boolean?)

class PlayerClientDirector(val innerTube: InnerTube)
