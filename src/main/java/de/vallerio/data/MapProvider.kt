package de.vallerio.data

import androidx.annotation.StringRes
import de.vallerio.R
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.MapTileIndex

/**
 * Map styles to choose from. [key] is stored by [MapProviderStore]; renaming one loses the saved
 * choice.
 */
enum class MapProvider(val key: String, @StringRes val labelRes: Int) {
    OSM("osm", R.string.map_provider_osm),
    TOPO("topo", R.string.map_provider_topo),
    CARTO_POSITRON("carto_positron", R.string.map_provider_carto_positron),
    CARTO_DARK("carto_dark", R.string.map_provider_carto_dark),
    ESRI_SATELLITE("esri_satellite", R.string.map_provider_esri_satellite),
    ESRI_HYBRID("esri_hybrid", R.string.map_provider_esri_hybrid),
    STADIA_ALIDADE("stadia_alidade", R.string.map_provider_stadia_alidade),
    STADIA_OUTDOORS("stadia_outdoors", R.string.map_provider_stadia_outdoors);

    fun toTileSource(): ITileSource = when (this) {
        OSM -> TileSourceFactory.MAPNIK
        TOPO -> TileSourceFactory.OpenTopo
        CARTO_POSITRON -> UrlTemplateTileSource(
            "CartoPositron", 20, "https://a.basemaps.cartocdn.com/light_all/{z}/{x}/{y}.png",
            "© OpenStreetMap contributors, © CARTO"
        )
        CARTO_DARK -> UrlTemplateTileSource(
            "CartoDark", 20, "https://a.basemaps.cartocdn.com/dark_all/{z}/{x}/{y}.png",
            "© OpenStreetMap contributors, © CARTO"
        )
        ESRI_SATELLITE -> UrlTemplateTileSource(
            "EsriWorldImagery", 19,
            "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}",
            "© Esri"
        )
        // The imagery alone: a single tile source carries no second (labels) layer.
        ESRI_HYBRID -> UrlTemplateTileSource(
            "EsriHybrid", 19,
            "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}",
            "© Esri"
        )
        STADIA_ALIDADE -> UrlTemplateTileSource(
            "StadiaAlidadeSmooth", 20, "https://tiles.stadiamaps.com/tiles/alidade_smooth/{z}/{x}/{y}.png",
            "© Stadia Maps, © OpenMapTiles, © OpenStreetMap contributors"
        )
        STADIA_OUTDOORS -> UrlTemplateTileSource(
            "StadiaOutdoors", 20, "https://tiles.stadiamaps.com/tiles/outdoors/{z}/{x}/{y}.png",
            "© Stadia Maps, © OpenMapTiles, © OpenStreetMap contributors"
        )
    }

    companion object {
        val DEFAULT = OSM

        /** Null or unknown keys give [DEFAULT]. */
        fun fromKey(key: String?): MapProvider = entries.firstOrNull { it.key == key } ?: DEFAULT
    }
}

/** Online tile source whose tile URL fills {z}, {x} and {y} into a template. */
private class UrlTemplateTileSource(name: String, maxZoom: Int, private val template: String, copyright: String) :
    OnlineTileSourceBase(name, 0, maxZoom, 256, ".png", arrayOf(template), copyright) {
    override fun getTileURLString(pMapTileIndex: Long): String = template
        .replace("{z}", MapTileIndex.getZoom(pMapTileIndex).toString())
        .replace("{x}", MapTileIndex.getX(pMapTileIndex).toString())
        .replace("{y}", MapTileIndex.getY(pMapTileIndex).toString())
}
