/*
 * Loads a TiledMap for the libGDX AssetManager from a map file whose bytes pass through
 * ByteScrambler.decode before XML parsing, takes tile images from texture atlases, and turns
 * object shapes into map objects in a frame whose y grows upward. The AssetManager calls
 * getDependencies, then loadAsync, then loadSync on one instance: the first parses the file into
 * rootElement and declares each atlas, the second builds the map from that same rootElement into
 * the map field, and the third sets texture filters and returns the map. parseMap takes tilesets,
 * tile layers and map properties in document order, then object groups in a second pass. Tilesets
 * record per-tile collision shapes in the static tileEntries map, which that second pass reads to
 * place scaled and mirrored fixture shapes. tileEntries is shared by all instances and is cleared
 * at the start of each parse.
 */
package game.physics;

import com.badlogic.gdx.assets.AssetDescriptor;
import com.badlogic.gdx.assets.AssetLoaderParameters;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.AsynchronousAssetLoader;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.MapProperties;
import com.badlogic.gdx.maps.objects.EllipseMapObject;
import com.badlogic.gdx.maps.objects.PolygonMapObject;
import com.badlogic.gdx.maps.objects.PolylineMapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer.Cell;
import com.badlogic.gdx.maps.tiled.TiledMapTileSet;
import com.badlogic.gdx.maps.tiled.TiledMapTileSets;
import com.badlogic.gdx.maps.tiled.tiles.AnimatedTiledMapTile;
import com.badlogic.gdx.maps.tiled.tiles.StaticTiledMapTile;
import com.badlogic.gdx.math.Ellipse;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Polyline;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.StreamUtils;
import com.badlogic.gdx.utils.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Asynchronous loader producing a TiledMap, with TextureLoadParams as its options; parse state is
 * kept in instance fields between the three loader calls, so one instance handles one load at a
 * time.
 */
public final class MapAssets extends AsynchronousAssetLoader<TiledMap, MapAssets.TextureLoadParams> {

	/**
	 * MapProps holds no fields, so this one shared instance can serve every caller.
	 */
	public static final MapProps sentinel = new MapProps();
	/**
	 * Maps a global tile id (firstGid plus local id) to that tile's collision shapes and property
	 * template; loadTileSet fills it and parseMap reads it when it places tile objects.
	 */
	private static ObjectMap<Integer, TileEntry> tileEntries = new ObjectMap<Integer, TileEntry>();
	/**
	 * Read only by the parallax column bound in loadTileLayer; it is public and static, so a
	 * change affects every later load.
	 */
	public static float designWidth = 1280;
	/**
	 * Divisor in the parallax column bound; at zero the bound becomes infinite and no columns are
	 * trimmed.
	 */
	public static float unitScale = 0.2f;
	/**
	 * Reset on each parseMap from the map's tiledScale property (fallback 1) and multiplied into a
	 * region's original size when tile objects are resized.
	 */
	public float tiledScale = 1;
	/**
	 * Reused for the map document and for external tileset files.
	 */
	protected XmlReader xmlReader;
	/**
	 * Set by getDependencies and consumed by loadAsync, which depends on that call order.
	 */
	protected XmlReader.Element rootElement;
	/**
	 * Atlas textures gathered only when generateMipMaps is set; loadAsync clears the array and
	 * loadSync sets filters on whatever it holds.
	 */
	protected Array<Texture> textures;
	/**
	 * Built by loadAsync and returned by loadSync; it stays null when the parse fails.
	 */
	protected TiledMap map;
	/**
	 * Map height in pixels, used to flip file y (growing downward) to y growing upward; for
	 * example, 20 rows of 32 px give 640, so a file y of 100 becomes 540.
	 */
	protected int pixelHeight;
	/**
	 * Scratch vector reused for each resized tile object in parseMap.
	 */
	Vector2 offset;

	/**
	 * File names are resolved as internal files; the XML reader and texture list live as long as
	 * the loader.
	 */
	public MapAssets() {
		super(new InternalFileHandleResolver());
		this.xmlReader = new XmlReader();
		this.textures = new Array();
		this.offset = new Vector2();
	}

	/**
	 * Returns the name of the first tileset, in set order, that holds tileID, or null; callers
	 * concatenate the result, so a null appears as the text "null" in the generated name.
	 */
	public static String findTileSetName(int tileID, TiledMapTileSets tilesets) {
		for (TiledMapTileSet tileset : tilesets) {
			if (tileset.getTile(tileID) != null)
				return tileset.getName();
		}
		return null;
	}

	/**
	 * A null name counts as present, so callers that merge properties skip nameless entries. Only
	 * an element named r13p is searched, and only r52p children that carry both r20p and r21p
	 * attributes count, so a property whose value is element text is not found.
	 */
	protected static boolean hasNamedProperty(String propertyName,
											  XmlReader.Element element) {
		if (propertyName == null)
			return true;
		if (element.getName().equals("r13p")) {
			for (XmlReader.Element property : element.getChildrenByName("r52p")) {
				String propName = property.getAttribute("r20p", null);
				String propValue = property.getAttribute("r21p", null);
				if (propName != null && propValue != null) {
					if (propName.equals(propertyName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * When the root has an r13p child, only an r52p named r53p with a non-empty value, taken from
	 * the attribute or else the text, gives the atlas, resolved relative to the map file. With no
	 * r13p child it falls back to a sibling with the map's base name, for example maps/level1.tmx
	 * gives maps/level1.atlas, and only if that file exists.
	 */
	protected static FileHandle findAtlasFile(XmlReader.Element rootElement,
											  FileHandle tmxFile) {
		XmlReader.Element properties = rootElement.getChildByName("r13p");
		if (properties != null) {
			Iterator<XmlReader.Element> iterator = properties.getChildrenByName("r52p").iterator();
			while (iterator.hasNext()) {
				XmlReader.Element property = iterator.next();
				String propName = property.getAttribute("r20p", null);
				String atlasFileName = property.getAttribute("r21p", null);
				if (propName.equals("r53p")) {
					if (atlasFileName == null) {
						atlasFileName = property.getText();
					}

					if (atlasFileName != null && atlasFileName.length() != 0) {
						FileHandle atlasHandle = getRelativeFileHandle(tmxFile, atlasFileName);
						return atlasHandle;
					}
				}
			}
			// With an r13p block present but no usable r53p entry, null comes back here and the
			// sibling .atlas file is not tried.
			return null;
		}

		FileHandle tmxFileNoExt = tmxFile.sibling(tmxFile.nameWithoutExtension() + ".atlas");
		return !tmxFileNoExt.exists() ? null : tmxFileNoExt;
	}

	/**
	 * Handles visible object elements whose id resolves to a loaded tile. The element is rewritten
	 * in place: it gets an r13p block, a generated name if it has none, an r43p property holding
	 * the raw id, and r63p/r64p properties taken from the scale attributes. Its r43p attribute is
	 * then cleared and r60p is set to imagescene, so loadObject builds a plain shape with no gid
	 * property.
	 */
	private void loadImageObject(TiledMap map, MapLayer layer, XmlReader.Element element) {
		if (!element.getName().equals("object")) {
			return;
		}
		boolean showObject = element.getIntAttribute("r39p", 1) == 1;
		if (!showObject) {
			return;
		}
		int gid = -1;
		String gidRaw = element.getAttribute("r43p", "-1");
		// Parsed as long because a raw id with the top flip bit set exceeds int range; for
		// example, 2147483653 masks to tile id 5.
		long rawid = Long.parseLong(gidRaw);
		if (rawid != -1) {
			// the lower 29 bits hold the tile id, the upper bits the flip flags
			gid = (int) (0x1fffffffL & rawid);
		}
		if (gid > 0 && map.getTileSets().getTile(gid) != null) {

			AtlasRegion region = (AtlasRegion) map.getTileSets().getTile(gid).getTextureRegion();
			XmlReader.Element properties = element.getChildByName("r13p");
			if (properties == null) {
				// This block gets element as its parent but is only attached by the addChild
				// further down.
				properties = new XmlReader.Element("r13p", element);
			}
			// The generated name is the tileset name, then the r28p attribute, then the element's
			// identity hash, so two unnamed objects of one tile still get distinct names.
			if ("".equals(element.getAttribute("r20p", ""))) {
				element.setAttribute("r20p", findTileSetName(gid, map.getTileSets())
						+ element.getAttribute("r28p", "") + element.hashCode());
			}
			// The raw id, flip bits included, is kept as a property because the r43p attribute is
			// set to -1 below; loadObject's final loadProperties then stores it as text under
			// r43p.
			XmlReader.Element tileProp = new XmlReader.Element("r52p", properties);
			tileProp.setAttribute("r20p", "r43p");
			tileProp.setAttribute("r21p", String.valueOf(rawid));
			properties.addChild(tileProp);
			// Both scales default to 1 and may have been written by the resizing pass at the start
			// of an object group in parseMap.
			float scaleX = element.getFloatAttribute("r63p", 1);
			float scaleY = 1;
			scaleY = element.getFloatAttribute("r64p", 1);

			// Existing r63p entries are removed so the fresh entry added below, from the
			// attribute, is the one loadProperties copies last.
			if (hasNamedProperty("r63p", properties)) {
				for (int k = 0; k < properties.getChildrenByName("r52p").size; k++) {
					XmlReader.Element prop = properties.getChildrenByName("r52p").get(k);
					if ("r63p".equals(prop.getAttribute("r20p"))) {
						properties.removeChild(prop);
					}
				}
			}
			if (hasNamedProperty("r64p", properties)) {
				for (int k = 0; k < properties.getChildrenByName("r52p").size; k++) {
					XmlReader.Element prop = properties.getChildrenByName("r52p").get(k);
					if ("r64p".equals(prop.getAttribute("r20p"))) {
						properties.removeChild(prop);
					}
				}
			}
			XmlReader.Element scaleXProp = new XmlReader.Element("r52p", properties);
			scaleXProp.setAttribute("r20p", "r63p");
			scaleXProp.setAttribute("r21p", String.valueOf(scaleX));
			properties.addChild(scaleXProp);

			XmlReader.Element scaleYProp = new XmlReader.Element("r52p", properties);
			scaleYProp.setAttribute("r20p", "r64p");
			scaleYProp.setAttribute("r21p", String.valueOf(scaleY));
			properties.addChild(scaleYProp);

			// If properties is the element's own r13p child, it is detached and then re-added,
			// which moves it to the end of the children.
			if (element.getChildByName("r13p") != null) {
				element.removeChild(element.getChildByName("r13p"));
			}
			element.addChild(properties);
			element.setAttribute("r43p", "-1");
			element.setAttribute("r60p", "imagescene");
			// After the rewrite, loadObject sees a gid-less object of type imagescene that keeps
			// its scales and raw id as properties.
			loadObject(layer, element);

		}
	}

	/**
	 * Resolves path against the parent of file, splitting on forward and back slashes. A ".."
	 * token goes up one level and empty tokens are skipped; for example, maps/a/l.tmx with
	 * "../atlas/t.atlas" gives maps/atlas/t.atlas.
	 */
	public static FileHandle getRelativeFileHandle(FileHandle file, String path) {
		StringTokenizer tokenizer = new StringTokenizer(path, "\\/");
		FileHandle result = file.parent();

		while (tokenizer.hasMoreElements()) {
			String token = tokenizer.nextToken();
			if (token.equals("..")) {
				result = result.parent();
			} else {
				result = result.child(token);
			}
		}

		return result;
	}

	/**
	 * The first pass adds tilesets and tile layers as they appear in the document, so tilesets
	 * must come before the layers that use them, and a map-level r13p must come before any r14p
	 * for loadTileSet to see the r53p atlas property. The second pass builds object groups after
	 * all tile layers, so object layers always follow tile layers in the map's layer list.
	 */
	protected final TiledMap parseMap(final XmlReader.Element root,
									  final FileHandle tmxFile,
									  final MapResources mapResources,
									  final TextureLoadParams parameter) {
		final TiledMap map = new TiledMap();

		// Missing size attributes default to 0; the four sizes are always stored, while r7p and
		// r12p are stored only when present.
		String mapOrientation = root.getAttribute("r7p", null);
		int mapWidth = root.getIntAttribute("r2p", 0);
		int mapHeight = root.getIntAttribute("r3p", 0);
		int tileWidth = root.getIntAttribute("r4p", 0);
		int tileHeight = root.getIntAttribute("r5p", 0);
		String mapBackgroundColor = root.getAttribute("r12p", null);

		MapProperties mapProperties = map.getProperties();
		if (mapOrientation != null) {
			mapProperties.put("r7p", mapOrientation);
		}
		mapProperties.put("r2p", mapWidth);
		mapProperties.put("r3p", mapHeight);
		mapProperties.put("r4p", tileWidth);
		mapProperties.put("r5p", tileHeight);
		if (mapBackgroundColor != null) {
			mapProperties.put("r12p", mapBackgroundColor);
		}
		pixelHeight = mapHeight * tileHeight;
		// Cleared before any tileset is read, so shapes from a previous map never reach this one.
		tileEntries.clear();
		final int n = root.getChildCount();
		for (int i = 0; i < n; ++i) {
			XmlReader.Element element = root.getChild(i);
			String elementName = element.getName();
			if (elementName.equals("r13p")) {
				loadProperties(map.getProperties(), element);
			} else if (elementName.equals("r14p")) {
				loadTileSet(map, element, tmxFile, mapResources, parameter);
			} else if (elementName.equals("r15p")) {
				loadTileLayer(map, element);
			}
		}
		// Read after the first pass, so map-level r13p properties are already loaded whatever
		// their position in the document.
		tiledScale = MapPropertyUtils.getPropertyOr(map.getProperties(), "tiledScale", 1F);
		// A second walk over the same children, so object groups see every tileset and every
		// collision shape whatever their order in the document.
		final int nObject = root.getChildCount();
		for (int i = 0; i < nObject; ++i) {
			XmlReader.Element objectnodes = root.getChild(i);

			if (objectnodes.getName().equals("r16p")) {

				final String layerName = objectnodes.getAttribute("r20p", null);
				// A hidden group skips the resizing pass but still yields a layer with visibility
				// off, and its objects are still loaded below.
				int visible = objectnodes.getIntAttribute("r39p", 1);
				boolean shouldShow = visible == 1 ? true : false;
				if (shouldShow) {

					// sized tile objects are reset to the region size and keep the requested size as a scale
					for (XmlReader.Element objectEle : objectnodes.getChildrenByName("object")) {
						float width = objectEle.getFloatAttribute("r2p", 0);
						float height = objectEle.getFloatAttribute("r3p", 0);
						float rot = objectEle.getFloatAttribute("r62p", 0);
						// Worked case: with tiledScale 1, a 64x32 region and an object 128 wide
						// with height 0, height becomes 32, r63p becomes 2 and r64p becomes 1, and
						// the offset (32, 0) moves tx right by 32.
						if (width > 0 || height > 0) {
							String gidRaw = objectEle.getAttribute("r43p", "-1");
							long rawid = Long.parseLong(gidRaw);
							int gid = -1;
							if (rawid != -1) {
								gid = (int) (0x1fffffffL & rawid);
							}

							if (gid > 0 && map.getTileSets().getTile(gid) != null) {

								AtlasRegion region = (AtlasRegion) map.getTileSets().getTile(gid).getTextureRegion();
								if (region != null) {
									// Zeroed so the requested size now lives only in the r63p/r64p
									// scale attributes written below; later shape building sees a
									// zero-size object.
									objectEle.setAttribute("r2p", "0");
									objectEle.setAttribute("r3p", "0");

									float regionWidth = tiledScale * region.originalWidth;
									float regionHeight = tiledScale * region.originalHeight;
									if (width <= 0) {
										width = regionWidth;
									}
									if (height <= 0) {
										height = regionHeight;
									}
									float offSetScaleY = height / regionHeight;
									float offSetScaleX = width / regionWidth;
									objectEle.setAttribute("r63p", String.valueOf(offSetScaleX));
									objectEle.setAttribute("r64p", String.valueOf(offSetScaleY));

									float tx = objectEle.getFloatAttribute("r58p", 0);
									float ty = objectEle.getFloatAttribute("r59p", 0);
									// The gap between the requested centre and the region centre
									// is rotated by the negated object rotation (degrees) so the
									// shift follows the rotated object; y is subtracted because
									// file y grows downward.
									offset.set(width / 2 - regionWidth / 2, height / 2 - regionHeight / 2);
									offset.rotate(-rot);
									tx = tx + offset.x;
									ty = ty - offset.y;

									objectEle.setAttribute("r58p", String.valueOf(tx));
									objectEle.setAttribute("r59p", String.valueOf(ty));
								}
							}
						}
					}
				}
				// The layer keeps the group's name and visibility even when the group is hidden.
				final MapLayer mapLayer = new MapLayer();
				mapLayer.setName(layerName);
				mapLayer.setVisible(shouldShow);

				boolean isImageScene = false;
				XmlReader.Element properties = objectnodes.getChildByName("r13p");
				if (properties != null) {
					loadProperties(mapLayer.getProperties(), properties);
					// The cast holds because loadProperties stores only strings; only the exact
					// text "true" turns every tile object in the group into an image object.
					final String hasImageScene = (String) mapLayer.getProperties().get("imagescene");
					isImageScene = (hasImageScene != null && hasImageScene.equals("true")) ? true : false;

				}
				// Routing: in an image-scene group any tile object goes to loadImageObject;
				// otherwise r60p tileRegion goes to loadObject with its gid kept, r60p imagescene
				// goes to loadImageObject, and everything else, including objects without r43p,
				// takes the collision-shape path.
				for (XmlReader.Element objectEle : objectnodes.getChildrenByName("object")) {
					String gidRaw = objectEle.getAttribute("r43p", "-1");
					long rawid = Long.parseLong(gidRaw);
					final String layerTypeKey = objectEle.getAttribute("r60p", "");
					if (isImageScene && rawid > 0) {
						loadImageObject(map, mapLayer, objectEle);
					} else if (rawid > 0 && layerTypeKey.equals("tileRegion")) {
						loadObject(mapLayer, objectEle);
					} else if (rawid > 0 && layerTypeKey.equals("imagescene")) {
						loadImageObject(map, mapLayer, objectEle);
					} else {
						if (objectEle.getName().equals("object")) {
							// Hidden objects on this path are dropped entirely rather than loaded
							// with visibility off.
							boolean showObj = objectEle.getIntAttribute("r39p", 1) == 1 ? true : false;
							if (showObj) {

								long rawid1 = -1;
								gidRaw = objectEle.getAttribute("r43p", "-1");
								rawid1 = Long.parseLong(gidRaw);
								int gid = -1;
								boolean flipHorizontally = false;
								boolean flipVertically = false;
								boolean flipDiagonally = false;
								if (rawid1 != -1) {
									gid = (int) (0x1fffffffL & rawid1);
									// Bit 31 marks a horizontal flip, bit 30 a vertical flip and
									// bit 29 a diagonal flip; ~0x7fffffffL tests bit 31 and
									// anything above it.
									flipHorizontally = (rawid1 & ~0x7fffffffL) != 0;
									flipVertically = (rawid1 & 0x40000000L) != 0;
									flipDiagonally = (rawid1 & 0x20000000L) != 0;
									// The shape path has no diagonal transform, so a diagonal flag
									// is taken as a flip on both axes; for example, raw id
									// 2684354567 gives gid 7 and both flips.
									if (flipDiagonally) {
										flipVertically = true;
										flipHorizontally = true;
									}
								}

								// Only tiles that loadTileSet gave collision shapes take this
								// path; other objects drop their gid and are loaded as plain
								// shapes in the else branch.
								if (gid > 0 && tileEntries.get(gid) != null) {
									// The origin is the tileset's tile width and height, stored by
									// loadTileSet.
									float gotOriginX = tileEntries.get(gid).originX;
									float gotOriginY = tileEntries.get(gid).originY;
									XmlReader.Element objectProperties = objectEle.getChildByName("r13p");
									if (objectProperties == null) {
										objectProperties = new XmlReader.Element("r13p", objectEle);
									}
									if ("".equals(objectEle.getAttribute("r20p", ""))) {
										objectEle.setAttribute("r20p", findTileSetName(gid, map.getTileSets())
												+ objectEle.getAttribute("r28p", "") + objectEle.hashCode());
									}
									float tx = objectEle.getFloatAttribute("r58p");
									// ty is moved up by one tile height (file y grows downward),
									// and the shape offsets below are added from that point.
									float ty = objectEle.getFloatAttribute("r59p") - gotOriginY;
									XmlReader.Element tileProp = new XmlReader.Element("r52p", objectProperties);
									tileProp.setAttribute("r20p", "r43p");
									tileProp.setAttribute("r21p", String.valueOf(rawid1));
									objectProperties.addChild(tileProp);

									// Template properties from the tile's r13p are added only
									// where the object lacks the same name, so the object's own
									// values win.
									XmlReader.Element tileElement = tileEntries.get(gid).templateElement;
									if (tileElement != null) {
										for (int k = 0; k < tileElement.getChildrenByName("r52p").size; k++) {
											XmlReader.Element prop = tileElement.getChildrenByName("r52p").get(k);
											String name = prop.getAttribute("r20p", null);
											if (!hasNamedProperty(name, objectProperties)) {
												objectProperties.addChild(prop);
											}
										}
									}
									// Object scales default to 1; the resizing pass may have set
									// them from the requested size.
									float scaleX = objectEle.getFloatAttribute("r63p", 1);
									float scaleY = objectEle.getFloatAttribute("r64p", 1);
									if (hasNamedProperty("r63p", objectProperties)) {
										for (int k = 0; k < objectProperties.getChildrenByName("r52p").size; k++) {
											XmlReader.Element prop = objectProperties.getChildrenByName("r52p").get(k);
											if ("r63p".equals(prop.getAttribute("r20p"))) {
												objectProperties.removeChild(prop);
											}
										}
									}
									if (hasNamedProperty("r64p", objectProperties)) {
										for (int k = 0; k < objectProperties.getChildrenByName("r52p").size; k++) {
											XmlReader.Element prop = objectProperties.getChildrenByName("r52p").get(k);
											if ("r64p".equals(prop.getAttribute("r20p"))) {
												objectProperties.removeChild(prop);
											}
										}
									}
									XmlReader.Element scaleXProp = new XmlReader.Element("r52p", objectProperties);
									scaleXProp.setAttribute("r20p", "r63p");
									scaleXProp.setAttribute("r21p", String.valueOf(scaleX));
									objectProperties.addChild(scaleXProp);

									XmlReader.Element scaleYProp = new XmlReader.Element("r52p", objectProperties);
									scaleYProp.setAttribute("r20p", "r64p");
									scaleYProp.setAttribute("r21p", String.valueOf(scaleY));
									objectProperties.addChild(scaleYProp);

									if (objectEle.getChildByName("r13p") != null) {
										objectEle.removeChild(objectEle.getChildByName("r13p"));
									}
									// The object itself is loaded first as a gid-less body, so in
									// the layer it precedes the fixture shapes added after it.
									objectEle.addChild(objectProperties);
									objectEle.setAttribute("r43p", "-1");
									objectEle.setAttribute("r60p", "body");
									loadObject(mapLayer, objectEle);

									// The unmirrored shapes stay in tile-local file coordinates;
									// flipped placements use cached mirrored copies, or build them
									// here on first use.
									Array<MapObject> tempObjects = tileEntries.get(gid).objects;
									Array<MapObject> objects = null;
									if (flipHorizontally || flipVertically) {
										if (flipHorizontally && flipVertically) {
											objects = tileEntries.get(gid).mirroredXYObjects;
										} else if (flipHorizontally) {
											objects = tileEntries.get(gid).mirroredXObjects;
										} else if (flipVertically) {
											objects = tileEntries.get(gid).mirroredYObjects;
										}
										// mirrored shapes are built once per tile and cached on the entry
										if (objects == null) {
											float originX = tileEntries.get(gid).originX;
											float originY = tileEntries.get(gid).originY;

											MapObject mirroredObject = null;
											for (int shapeIndex = 0; shapeIndex < tempObjects.size; shapeIndex++) {
												MapObject o = tempObjects.get(shapeIndex);
												if (o instanceof PolygonMapObject) {
													Polygon polygon = ((PolygonMapObject) o).getPolygon();
													float[] vertices = polygon.getVertices();
													float[] TempVerts = new float[vertices.length];

													float x = polygon.getX();
													float y = polygon.getY();
													// Mirroring about the tile centre in local vertex
													// terms: with originX 32, polygon x 4 and a vertex
													// at 10, rx is 12 and the vertex becomes 14, world
													// 18, the mirror of world 14 about 16. ry is negated
													// because the stored vertex y values are negated.
													float rx = originX / 2 - x;
													float ry = originY / 2 - y;

													ry = -ry;
													for (int j = 0; j < vertices.length / 2; j++) {
														TempVerts[j * 2] = vertices[j * 2];
														TempVerts[(j * 2) + 1] = vertices[(j * 2) + 1];
													}
													for (int j = 0; j < TempVerts.length / 2; j++) {
														if (flipHorizontally) {
															TempVerts[j * 2] = rx * 2 - TempVerts[j * 2];
														}
														if (flipVertically) {
															TempVerts[(j * 2) + 1] = ry * 2 - TempVerts[(j * 2) + 1];
														}
													}
													polygon = new Polygon(TempVerts);
													polygon.setPosition(x, y);
													mirroredObject = new PolygonMapObject(polygon);

												} else if (o instanceof PolylineMapObject) {
													Polyline polyline = ((PolylineMapObject) o).getPolyline();
													float[] vertices = polyline.getVertices();

													float[] TempVerts = new float[vertices.length];

													float x = polyline.getX();
													float y = polyline.getY();
													float rx = originX / 2 - x;
													float ry = originY / 2 - y;
													ry = -ry;
													for (int j = 0; j < vertices.length / 2; j++) {
														TempVerts[j * 2] = vertices[j * 2];
														TempVerts[(j * 2) + 1] = vertices[(j * 2) + 1];
													}
													for (int j = 0; j < TempVerts.length / 2; j++) {
														if (flipHorizontally) {
															TempVerts[j * 2] = rx * 2 - TempVerts[j * 2];
														}
														if (flipVertically) {
															TempVerts[(j * 2) + 1] = ry * 2 - TempVerts[(j * 2) + 1];
														}
													}
													polyline = new Polyline(TempVerts);
													polyline.setPosition(x, y);

													mirroredObject = new PolylineMapObject(polyline);

												} else if (o instanceof EllipseMapObject) {
													Ellipse ellipse = ((EllipseMapObject) o).getEllipse();
													float x = ellipse.x;
													float y = ellipse.y;
													// The box is mirrored about the tile centre; for
													// example, a box at x 4, 8 wide, in a 32-wide tile
													// moves to x 20, spanning 20 to 28 instead of 4 to
													// 12.
													if (flipHorizontally)
														x = originX - ellipse.width - x;
													if (flipVertically)
														y = originY - ellipse.height - y;
													mirroredObject = new EllipseMapObject(x, y, ellipse.width, ellipse.height);
												} else if (o instanceof RectangleMapObject) {
													Rectangle rectangle = ((RectangleMapObject) o).getRectangle();
													float x = rectangle.x;
													float y = rectangle.y;

													if (flipHorizontally)
														x = originX - rectangle.width - x;
													if (flipVertically)
														y = originY - rectangle.height - y;
													mirroredObject = new RectangleMapObject(x, y, rectangle.width, rectangle.height);
												}

												if (mirroredObject == null) {
													break;
												}
												// objects is set only when the last shape has been
												// appended, so a partly built cache is never used
												// for placement.
												if (flipHorizontally && flipVertically) {
													if (tileEntries.get(gid).mirroredXYObjects == null)
														tileEntries.get(gid).mirroredXYObjects = new Array<MapObject>();
													tileEntries.get(gid).mirroredXYObjects.add(mirroredObject);
													if (shapeIndex == tileEntries.get(gid).objects.size - 1)
														objects = tileEntries.get(gid).mirroredXYObjects;
												} else if (flipHorizontally) {
													if (tileEntries.get(gid).mirroredXObjects == null)
														tileEntries.get(gid).mirroredXObjects = new Array<MapObject>();
													tileEntries.get(gid).mirroredXObjects.add(mirroredObject);
													if (shapeIndex == tileEntries.get(gid).objects.size - 1)
														objects = tileEntries.get(gid).mirroredXObjects;
												} else if (flipVertically) {
													if (tileEntries.get(gid).mirroredYObjects == null)
														tileEntries.get(gid).mirroredYObjects = new Array<MapObject>();
													tileEntries.get(gid).mirroredYObjects.add(mirroredObject);
													if (shapeIndex == tileEntries.get(gid).objects.size - 1)
														objects = tileEntries.get(gid).mirroredYObjects;
												}
											}
										}
									} else {
										// Unflipped placements read the shared shapes directly;
										// the loop below only reads them and builds new objects.
										objects = tempObjects;
									}

									if (objects != null) {
										for (int shapeIndex = 0; shapeIndex < objects.size; shapeIndex++) {
											MapObject object = objects.get(shapeIndex);
											MapObject newObject = null;
											if (object instanceof PolygonMapObject) {
												Polygon polygon = ((PolygonMapObject) object).getPolygon();
												Polygon newPolygon = new Polygon(new float[polygon.getVertices().length]);
												// Scales the shape's offset about the tile centre
												// and flips y with pixelHeight; for example, tx 100,
												// tile 32, shape x 4 and scaleX 2 give 100 + 16 -
												// 12*2 = 92.
												float x = tx + gotOriginX / 2 - (gotOriginX / 2 - polygon.getX()) * scaleX;
												float y = pixelHeight - (ty + gotOriginY / 2 - (gotOriginY / 2 - polygon.getY()) * scaleY);
												newPolygon.setPosition(x, y);
												for (int j = 0; j < polygon.getVertices().length / 2; j++) {
													newPolygon.getVertices()[j * 2] = polygon.getVertices()[j * 2] * scaleX;
													newPolygon.getVertices()[(j * 2) + 1] = polygon.getVertices()[(j * 2) + 1]
															* scaleY;
												}
												newObject = new PolygonMapObject(newPolygon);
											} else if (object instanceof PolylineMapObject) {
												Polyline polyline = ((PolylineMapObject) object).getPolyline();
												Polyline newPolyline = new Polyline(new float[polyline.getVertices().length]);
												float x = tx + gotOriginX / 2 - (gotOriginX / 2 - polyline.getX()) * scaleX;
												float y = pixelHeight - (ty + gotOriginY / 2 - (gotOriginY / 2 - polyline.getY()) * scaleY);
												newPolyline.setPosition(x, y);
												for (int j = 0; j < polyline.getVertices().length / 2; j++) {
													newPolyline.getVertices()[j * 2] = polyline.getVertices()[j * 2] * scaleX;
													newPolyline.getVertices()[(j * 2) + 1] = polyline.getVertices()[(j * 2) + 1]
															* scaleY;
												}
												newObject = new PolylineMapObject(newPolyline);
											} else if (object instanceof EllipseMapObject) {
												Ellipse ellipse = ((EllipseMapObject) object).getEllipse();
												float x = tx + gotOriginX / 2 - (gotOriginX / 2 - ellipse.x) * scaleX;
												float y = pixelHeight - (ty + gotOriginY / 2 - (gotOriginY / 2 - ellipse.y) * scaleY);
												float w = ellipse.width * scaleX;
												float h = ellipse.height * scaleY;
												// Moves y from the top edge to the bottom edge so
												// the box's corner matches a frame whose y grows
												// upward.
												y -= h;
												newObject = new EllipseMapObject(x, y, w, h);
											} else if (object instanceof RectangleMapObject) {
												Rectangle rectangle = ((RectangleMapObject) object).getRectangle();
												float x = tx + gotOriginX / 2 - (gotOriginX / 2 - rectangle.x) * scaleX;
												float y = pixelHeight - (ty + gotOriginY / 2 - (gotOriginY / 2 - rectangle.y) * scaleY);
												float w = rectangle.width * scaleX;
												float h = rectangle.height * scaleY;
												y -= h;
												newObject = new RectangleMapObject(x, y, w, h);
											}

											// Every fixture carries the owning object's name and
											// negated rotation, since flipping y reverses the
											// sense of the angle.
											String name = objectEle.getAttribute("r20p", null);
											newObject.setName(name);
											String rotation = objectEle.getAttribute("r62p", null);
											if (rotation != null) {
												newObject.getProperties().put("r61p", -Float.parseFloat(rotation));
											}
											newObject.getProperties().put("r60p", "fixture");
											newObject.getProperties().put("r43p", -1);
											boolean objectVisible = objectEle.getIntAttribute("r39p", 1) == 1 ? true : false;
											newObject.setVisible(objectVisible);
											// Runs after the puts, so any key in objectProperties
											// wins; the r43p entry added above replaces the int -1
											// with the raw id as text.
											loadProperties(newObject.getProperties(), objectProperties);
											mapLayer.getObjects().add(newObject);
										}
									}
								} else {
									// Without collision shapes the object is loaded as a plain
									// shape with no gid property.
									objectEle.setAttribute("r43p", "-1");
									loadObject(mapLayer, objectEle);
								}
							}
						}
					}
				}
				// Added after the first pass has finished, so object layers follow all tile
				// layers.
				map.getLayers().add(mapLayer);
			}
		}

		return map;
	}

	/**
	 * Builds one shape from the object: a polygon from r46p, a polyline from r47p, an ellipse from
	 * r48p, otherwise a rectangle. Vertex y values are negated and positions flipped with
	 * pixelHeight; for example, pixelHeight 640, y 100 and height 20 give a box at y 520.
	 * r58p/r59p record that bottom-left corner as floats, and r13p properties are copied last as
	 * text, so they override any earlier key.
	 */
	protected final void loadObject(final MapLayer layer, final XmlReader.Element element) {
		if (element.getName().equals("object")) {
			MapObject object = null;
			float x = element.getFloatAttribute("r58p", 0);
			float y = this.pixelHeight - element.getFloatAttribute("r59p", 0);
			float width = 0;
			float height = 0;

			width = element.getFloatAttribute("r2p", 0);
			height = element.getFloatAttribute("r3p", 0);

			final int childCount = element.getChildCount();
			if (childCount > 0) {
				XmlReader.Element child = null;
				if ((child = element.getChildByName("r46p")) != null) {
					// Points are space-separated "x,y" pairs; for example, "0,0 10,5" gives
					// vertices 0, 0, 10, -5.
					final String[] points = child.getAttribute("r49p").split(" ");
					final float[] vertices = new float[points.length * 2];
					for (int i = 0; i < points.length; ++i) {
						final String[] xy = points[i].split(",");
						vertices[i * 2] = Float.parseFloat(xy[0]);
						vertices[i * 2 + 1] = -Float.parseFloat(xy[1]);
					}
					final Polygon polygon = new Polygon(vertices);
					polygon.setPosition(x, y);
					object = new PolygonMapObject(polygon);
				} else if ((child = element.getChildByName("r47p")) != null) {
					final String[] points = child.getAttribute("r49p").split(" ");
					final float[] vertices = new float[points.length * 2];
					for (int i = 0; i < points.length; ++i) {
						final String[] xy = points[i].split(",");
						vertices[i * 2] = Float.parseFloat(xy[0]);
						vertices[i * 2 + 1] = -Float.parseFloat(xy[1]);
					}
					final Polyline polyline = new Polyline(vertices);
					polyline.setPosition(x, y);
					object = new PolylineMapObject(polyline);
				} else if ((child = element.getChildByName("r48p")) != null) {
					object = new EllipseMapObject(x, y - height, width, height);
				}
			}
			if (object == null) {
				object = new RectangleMapObject(x, y - height, width, height);
			}
			final String name = element.getAttribute("r20p", null);
			object.setName(name);
			final String rotation = element.getAttribute("r62p", null);
			if (rotation != null) {
				object.getProperties().put("r61p", -Float.parseFloat(rotation));
			}
			final String type = element.getAttribute("r60p", null);
			if (type != null) {
				object.getProperties().put("r60p", type);
			}
			final String gidRaw = element.getAttribute("r43p", "-1");
			final long rawid = Long.parseLong(gidRaw);
			if (rawid != -1) {
				// Only the masked gid is stored, as an Integer; flip bits are dropped here.
				final int gid = (int) (0x1fffffffL & rawid);
				object.getProperties().put("r43p", gid);
			}
			final String animationId = element.getAttribute("r28p", "");
			// r28p is copied only when non-empty.
			if (!animationId.equals("")) {
				object.getProperties().put("r28p", element.getAttribute("r28p", ""));
			}

			object.getProperties().put("r58p", x);
			object.getProperties().put("r59p", y - height);
			boolean visible = false;
			visible = (element.getIntAttribute("r39p", 1) == 1) ? true : false;
			object.setVisible(visible);

			XmlReader.Element properties = element.getChildByName("r13p");
			if (properties != null) {
				loadProperties(object.getProperties(), properties);
			}
			layer.getObjects().add(object);
		}
	}

	/**
	 * First of the three loader calls: reads and decodes the file, keeps the parsed root for
	 * loadAsync, and lists one TextureAtlas dependency for each map property whose name starts
	 * with r53p, each resolved relative to the map file. loadTileSet reads only the exact key
	 * r53p.
	 */
	@Override
	public final Array<AssetDescriptor> getDependencies(final String fileName,
														final FileHandle tmxFile, final TextureLoadParams parameter) {
		final Array<AssetDescriptor> dependencies = new Array();
		try {
			byte[] rawBytes = tmxFile.readBytes();
			// The clone gives an output buffer of the same length for decode to write into.
			byte[] decoded = rawBytes.clone();
			ByteScrambler.decode(rawBytes, decoded, ByteScrambler.key.getBytes());
			String decrypted = new String(decoded, "UTF-8");
			this.rootElement = this.xmlReader.parse(decrypted);

			XmlReader.Element properties = this.rootElement.getChildByName("r13p");
			if (properties != null) {
				for (Iterator<XmlReader.Element> prop = properties.getChildrenByName("r52p").iterator(); prop.hasNext(); ) {
					XmlReader.Element property = prop.next();
					String name = property.getAttribute("r20p");
					// A value without an r21p attribute is the element text, as in loadProperties.
					String value = property.getAttribute("r21p", property.getText());
					if (name.startsWith("r53p")) {
						FileHandle pathFileHandle = getRelativeFileHandle(tmxFile, value);
						dependencies.add(new AssetDescriptor(pathFileHandle, TextureAtlas.class));
					}
				}
			}
			return dependencies;
		} catch (IOException exc) {
			throw new GdxRuntimeException("Unable to parse .tmx file.");
		}
	}

	/**
	 * Builds a tile layer from r15p: an optional row and column window from its properties, tile
	 * ids from CSV (r40p) or base64 (r37p) data, optionally r41p gzip or r42p zlib compressed, and
	 * cells only inside the window, with file rows flipped so row 0 lands at the top.
	 */
	protected final void loadTileLayer(final TiledMap map, final XmlReader.Element element) {
		if (element.getName().equals("r15p")) {

			final String name = element.getAttribute("r20p", null);
			final int width = element.getIntAttribute("r2p", 0);
			final int height = element.getIntAttribute("r3p", 0);
			final int tileWidth = element.getParent().getIntAttribute("r4p", 0);
			final int tileHeight = element.getParent().getIntAttribute("r5p", 0);
			final boolean visible = (element.getIntAttribute("r39p", 1) == 1) ? true : false;
			final float opacity = element.getFloatAttribute("r38p", 1.0f);

			final TiledMapTileLayer layer = new TiledMapTileLayer(width, height, tileWidth, tileHeight);
			layer.setVisible(visible);
			layer.setOpacity(opacity);
			layer.setName(name);
			int xMin = 0;
			int xMax = width;
			int yMin = 0;
			int yMax = height;

			float slowFactorX = 1;
			float zoom = 1;
			if (element.getChildByName("r13p") != null) {
				int size = element.getChildByName("r13p").getChildCount();

				for (int i = 0; i < size; i++) {
					XmlReader.Element property = element.getChildByName("r13p").getChild(i);
					String prop = property.get("r20p");
					// Only attribute values count here; a property whose value is element text is
					// skipped, though loadProperties below still copies it.
					if (!"".equals(property.get("r21p", ""))) {
						if ("ymax".equals(prop)) {
							yMax = property.getIntAttribute("r21p", height);
						} else if ("ymin".equals(prop)) {
							yMin = property.getIntAttribute("r21p", 0);
						} else if ("xmax".equals(prop)) {
							xMax = property.getIntAttribute("r21p", width);
						} else if ("xmin".equals(prop)) {
							xMin = property.getIntAttribute("r21p", 0);
						} else if ("slowFactorX".equals(prop)) {
							slowFactorX = property.getFloatAttribute("r21p", 1);
						} else if ("zoom".equals(prop)) {
							zoom = property.getFloatAttribute("r21p", 1);
						}
					}
				}
			}

			// slow parallax layers only need the columns that can scroll into view
			if (slowFactorX > 1) {
				// Example: designWidth 1280, tileWidth 32, zoom 1, unitScale 0.2, width 1000
				// and slowFactorX 4 give 40/0.2 + 250 = 450 columns.
				float parallxMax = (designWidth / tileWidth) / zoom / unitScale + width / slowFactorX;

				// The bound is applied only when it is lower than the current xMax, rounding to
				// the nearest column.
				if (xMax > parallxMax) {
					xMax = Math.round(parallxMax);
				}
			}

			// Runs before the checks below, so a reversed x window such as xmin 50 with xmax 40
			// keeps xMax 40 and restarts at column 0.
			if (xMin > xMax) {
				xMin = 0;
			}

			// A negative or reversed row window falls back to every row; the clamps below then cap
			// each upper bound at the layer size.
			if (yMin < 0 || yMax < 0 || yMax < yMin) {
				yMin = 0;
				yMax = height;
			}
			if (xMin < 0 || xMax < 0 || xMax < xMin) {
				xMin = 0;
				xMax = width;
			}
			if (yMax > height) {
				yMax = height;
			}
			if (xMax > width) {
				xMax = width;
			}

			final XmlReader.Element dataElement = element.getChildByName("r35p");
			final String encoding = dataElement.getAttribute("r36p", null);
			// Tile data written as plain XML elements has no encoding attribute and is rejected.
			if (encoding == null) {
				throw new GdxRuntimeException("Unsupported encoding (XML) for TMX Layer Data");
			}
			// Zero entries mean empty cells, since the tilesets hold no tile with id 0.
			int[] ids = new int[width * height];
			if (encoding.equals("r40p")) {
				final String[] array = dataElement.getText().split(",");
				for (int k = 0; k < array.length; ++k) {
					// Parsed as long and cast to int so ids with flip bits keep those bits; for
					// example, "2147483653" becomes 0x80000005.
					ids[k] = (int) Long.parseLong(array[k].trim());
				}
			} else {
				if (!encoding.equals("r37p")) {
					throw new GdxRuntimeException("Unrecognised encoding (" + encoding + ") for TMX Layer Data");
				}
				InputStream in = null;
				try {
					final String compression = dataElement.getAttribute("compression", null);
					final byte[] bytes = Base64Coder.decode(dataElement.getText());
					if (compression == null) {
						in = new ByteArrayInputStream(bytes);
					} else if (compression.equals("r41p")) {
						in = new GZIPInputStream(new ByteArrayInputStream(bytes), bytes.length);
					} else {
						if (!compression.equals("r42p")) {
							throw new GdxRuntimeException("Unrecognised compression (" + compression + ") for TMX Layer Data");
						}
						in = new InflaterInputStream(new ByteArrayInputStream(bytes));
					}
					// read may return fewer bytes than asked, so the inner loop keeps filling the
					// rest of the four-byte buffer; end of stream stops it, and a short buffer
					// raises the premature-end error.
					final byte[] buffer = new byte[4];
					for (int y = 0; y < height; ++y) {
						for (int x = 0; x < width; ++x) {
							int index;
							int readAmount;
							for (index = in.read(buffer); index < 4; index += readAmount) {
								readAmount = in.read(buffer, index, 4 - index);
								if (readAmount == -1) {
									break;
								}
							}
							if (index != 4) {
								throw new GdxRuntimeException("Error Reading TMX Layer Data: Premature end of tile data");
							}
							// little-endian 32-bit gid
							ids[y * width + x] = (((buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16
									| (buffer[3] & 0xFF) << 24));
						}
					}
				} catch (IOException e) {
					// Only the message is kept; the cause is not attached.
					throw new GdxRuntimeException("Error Reading TMX Layer Data - IOException: " + e.getMessage());
				} finally {
					// Also runs after an error, and copes with in still being null.
					StreamUtils.closeQuietly(in);
				}
			}

			final TiledMapTileSets sets = map.getTileSets();

			for (int l = yMin; l < yMax; ++l) {
				for (int m = xMin; m < xMax; ++m) {
					// Rows are taken in file order from the top; only cells in the window are
					// filled, and tiles not found in any tileset leave the cell empty.
					final int id = ids[l * width + m];
					final boolean flipHorizontally = (id & 0x80000000) != 0x0;
					final boolean flipVertically = (id & 0x40000000) != 0x0;
					final boolean flipDiagonally = (id & 0x20000000) != 0x0;
					final TiledMapTile tile = sets.getTile(id & 0x1FFFFFFF);
					if (tile != null) {
						final Cell cell = new Cell();
						// setRotation takes the Cell quarter-turn count, so 1 and 3 are 90 and 270
						// degrees; each diagonal combination maps to a rotation plus at most one
						// flip.
						if (flipDiagonally) {
							if (flipHorizontally && flipVertically) {
								cell.setFlipHorizontally(true);
								cell.setRotation(3);
							} else if (flipHorizontally) {
								cell.setRotation(3);
							} else if (flipVertically) {
								cell.setRotation(1);
							} else {
								cell.setFlipVertically(true);
								cell.setRotation(3);
							}
						} else {
							cell.setFlipHorizontally(flipHorizontally);
							cell.setFlipVertically(flipVertically);
						}
						cell.setTile(tile);
						// File row l lands at height - 1 - l; for example, with 20 rows, row 0
						// becomes row 19.
						layer.setCell(m, height - 1 - l, cell);
					}

				}
			}
			// Layer properties are loaded after the cells and can hold the window keys read above.
			final XmlReader.Element properties = element.getChildByName("r13p");
			if (properties != null) {
				loadProperties(layer.getProperties(), properties);
			}
			map.getLayers().add(layer);
		}
	}

	/**
	 * Builds a tileset from an inline r14p element or from the external file named by r18p, with
	 * tiles taken from atlas regions. Per-tile elements then add image tiles, animations, terrain
	 * and probability values, inherited properties, and collision shapes recorded in tileEntries.
	 */
	protected final void loadTileSet(final TiledMap map, final XmlReader.Element element,
									 final FileHandle tmxFile, final MapResources mapResources, final TextureLoadParams parameter) {
		if (element.getName().equals("r14p")) {
			XmlReader.Element tilesetElement;
			String name = element.get("r20p", null);
			// firstGid always comes from the map's element, even when the rest comes from an
			// external file.
			final int firstGid = element.getIntAttribute("r19p", 1);


			int tileWidth = element.getIntAttribute("r4p", 0);
			int tileHeight = element.getIntAttribute("r5p", 0);

			int spacing = element.getIntAttribute("r22p", 0);
			int margin = element.getIntAttribute("r23p", 0);
			XmlReader.Element tileOffset = null;
			int offsetX = 0;
			int offsetY = 0;
			final String source = element.getAttribute("r18p", null);

			int imageWidth = 0;
			int imageHeight = 0;
			String imageSource = "";

			if (source != null) {
				final FileHandle tsx = getRelativeFileHandle(tmxFile, source);
				try {
					XmlReader.Element imageElem = null;
					// An external tileset is parsed as plain XML, without the decode step used for
					// the map. Any failure is reported as one error.
					tilesetElement = this.xmlReader.parse(tsx);
					// The external file's values replace the inline name, sizes, spacing and
					// margin.
					name = tilesetElement.get("r20p", null);
					tileWidth = tilesetElement.getIntAttribute("r4p", 0);
					tileHeight = tilesetElement.getIntAttribute("r5p", 0);
					spacing = tilesetElement.getIntAttribute("r22p", 0);
					margin = tilesetElement.getIntAttribute("r23p", 0);

					tileOffset = tilesetElement.getChildByName("r25p");
					if (tileOffset != null) {
						offsetX = tileOffset.getIntAttribute("r58p", 0);
						offsetY = tileOffset.getIntAttribute("r59p", 0);
					}

					imageElem = tilesetElement.getChildByName("r26p");
					// A tileset of per-tile images has no image of its own.
					if (imageElem != null) {
						imageSource = imageElem.getAttribute("r18p");
						imageWidth = imageElem.getIntAttribute("r2p", 0);
						imageHeight = imageElem.getIntAttribute("r3p", 0);
					}

				} catch (Exception exc) {
					// The cause is not attached, so the message names no detail of the failure.
					throw new GdxRuntimeException("Error parsing external tileset.");
				}
			} else {
				tilesetElement = element;
				tileOffset = element.getChildByName("r25p");
				if (tileOffset != null) {
					offsetX = tileOffset.getIntAttribute("r58p", 0);
					offsetY = tileOffset.getIntAttribute("r59p", 0);
				}

				XmlReader.Element imageElement = element.getChildByName("r26p");
				if (imageElement != null) {
					imageSource = imageElement.getAttribute("r18p");
					imageWidth = imageElement.getIntAttribute("r2p", 0);
					imageHeight = imageElement.getIntAttribute("r3p", 0);
				}
			}


			// The exact map property r53p names the atlas, else a sibling .atlas with the map's
			// base name is used; both are resolved relative to the map file and then through the
			// loader's resolver.
			String atlasName = map.getProperties().get("r53p", String.class);
			if (atlasName == null) {
				FileHandle atlasHandle = tmxFile.sibling(tmxFile.nameWithoutExtension() + ".atlas");
				if (atlasHandle.exists()) {
					atlasName = atlasHandle.name();
				}
			}
			if (atlasName == null) {
				throw new GdxRuntimeException("The map is missing the 'atlas' property");
			} else {

				final FileHandle atlasHandle = this.resolve(getRelativeFileHandle(tmxFile, atlasName).path());
				// The atlas is fetched by path from MapResources, built over the AssetManager,
				// where getDependencies queued it.
				final TextureAtlas atlas = mapResources.getAtlas(atlasHandle.path());
				final String atlasFileName = atlasHandle.nameWithoutExtension();

				// Only collected textures get the filters in loadSync. This array is cleared at
				// each load.
				if (parameter != null && parameter.generateMipMaps) {
					// Collected only under generateMipMaps; loadSync sets filters on these
					// textures alone.
					for (final Texture texture : atlas.getTextures()) {
						this.textures.add(texture);
					}
				}

				final TiledMapTileSet tileset = new TiledMapTileSet();
				final MapProperties props = tileset.getProperties();
				tileset.setName(name);
				props.put("r19p", firstGid);
				props.put("r54p", imageSource);
				props.put("r55p", imageWidth);
				props.put("r56p", imageHeight);

				props.put("r4p", tileWidth);
				props.put("r5p", tileHeight);

				props.put("r23p", margin);
				props.put("r22p", spacing);

				// For example, a 256x128 image with 32 px tiles gives 32 tiles; a tileset of
				// per-tile images has image size 0, so no indexed region is taken.
				int tilesetWidth = imageWidth / tileWidth;
				int tilesetHeight = imageHeight / tileHeight;
				int tilesetSize = tilesetWidth * tilesetHeight;

				// atlas regions named after the atlas file carry the tile index
				Array<TextureAtlas.AtlasRegion> regions = atlas.findRegions(atlasFileName);
				for (final AtlasRegion region : regions) {
					if (region != null) {

						// The region index plus one is compared with the global id range; for
						// example, firstGid 33 with 32 tiles takes indexes 32 to 63.
						int regionId = region.index + 1;
						if (regionId < firstGid || regionId >= firstGid + tilesetSize)
							continue;
						final TiledMapTile tile = new StaticTiledMapTile(region);
						tile.setId(regionId);
						tile.setOffsetX(offsetX);
						// Negated because the file's y offset grows downward.
						tile.setOffsetY(-offsetY);

						tileset.putTile(regionId, tile);
					}
				}

				final Array<XmlReader.Element> tileElements = tilesetElement.getChildrenByName("r24p");
				final Array<AnimatedTiledMapTile> animatedTiles = new Array<>();

				for (final XmlReader.Element tileElement : tileElements) {
					final int localtid = tileElement.getIntAttribute("r28p", 0);
					// The local id is kept for the tileEntries key; tileId is the same value as
					// firstGid + localtid.
					final int tileId = firstGid + tileElement.getIntAttribute("r28p", 0);
					TiledMapTile createdTile = tileset.getTile(tileId);
					if (createdTile == null) {
						XmlReader.Element image = tileElement.getChildByName("r26p");
						if (image != null) {
							final String imageName = image.getAttribute("r18p");
							// The file extension is dropped to get the region name; for example,
							// "img/rock.png" gives "img/rock".
							final String regionName = imageName.substring(0, imageName.lastIndexOf('.'));
							final AtlasRegion region = atlas.findRegion(regionName);
							// A missing region fails the whole map load.
							if (region == null) {
								throw new GdxRuntimeException("Tileset region not found: " + regionName);
							}
							final StaticTiledMapTile tile = new StaticTiledMapTile(region);
							tile.setId(tileId);
							tile.setOffsetX(offsetX);

							tile.setOffsetY(-offsetY);
							tileset.putTile(tileId, tile);
							createdTile = tile;
						}
					}
					if (createdTile != null) {
						final XmlReader.Element animationElement = tileElement.getChildByName("r31p");
						if (animationElement != null) {
							final Array<StaticTiledMapTile> staticTiles = new Array<StaticTiledMapTile>();
							final IntArray intervals = new IntArray();
							for (final XmlReader.Element frame : animationElement.getChildrenByName("r57p")) {
								// Frames name local ids (r50p) with durations (r51p); animated
								// tiles are stored only after this loop, so frame lookups here
								// still find static tiles.
								staticTiles.add((StaticTiledMapTile) tileset.getTile(firstGid + frame.getIntAttribute("r50p")));
								intervals.add(frame.getIntAttribute("r51p"));
							}
							// The animated tile takes the base tile's id and replaces it in the
							// set after the loop.
							final AnimatedTiledMapTile animatedTile = new AnimatedTiledMapTile(intervals, staticTiles);
							animatedTile.setId(createdTile.getId());
							animatedTiles.add(animatedTile);
							createdTile = animatedTile;
						}
						final String terrain = tileElement.getAttribute("r29p", null);
						if (terrain != null) {
							// Terrain and probability are stored as raw text.
							createdTile.getProperties().put("r29p", terrain);
						}
						final String probability = tileElement.getAttribute("r30p", null);
						if (probability != null) {
							createdTile.getProperties().put("r30p", probability);
						}
						// tiles inherit the tileset properties they do not define themselves
						XmlReader.Element tileProperties = tileElement.getChildByName("r13p");
						if (tileProperties == null) {
							tileProperties = tilesetElement.getChildByName("r13p");
							if (tileProperties != null) {
								// With no own r13p, the tile gets the tileset's r13p element
								// itself as a child.
								tileElement.addChild(tileProperties);
							}
						} else {
							XmlReader.Element tilesetProperties = tilesetElement.getChildByName("r13p");
							if (tilesetProperties != null) {
								for (XmlReader.Element property : tilesetProperties.getChildrenByName("r52p")) {
									// Tile values win; nameless tileset entries count as present
									// and are not copied.
									if (!hasNamedProperty(property.getAttribute("r20p", null), tileProperties)) {
										tileProperties.addChild(property);
									}
								}
							}
						}
						if (tileProperties != null) {
							loadProperties(createdTile.getProperties(), tileProperties);
						}
						// The collision origin is the tileset's tile size; parseMap mirrors about
						// its centre.
						float originX = tileWidth;
						float originY = tileHeight;
						// Only tiles whose r16p holds at least one child get an entry.
						if (tileElement.getChildByName("r16p") != null && tileElement.getChildByName("r16p").getChildCount() >= 1) {
							int tid = firstGid + localtid;
							TileEntry tileEntry = tileEntries.get(tid, null);
							if (tileEntry == null)
								tileEntry = new TileEntry();
							tileEntry.originX = originX;
							tileEntry.originY = originY;

							// parseMap copies this block's properties into each placed object that
							// lacks them.
							tileEntry.templateElement = tileElement.getChildByName("r13p");

							if (tileEntry.objects == null)
								tileEntry.objects = new Array<MapObject>();
							// Shapes stay in tile-local file coordinates (y down, vertex y
							// negated); parseMap converts them at placement.
							for (int i = 0; i < tileElement.getChildByName("r16p").getChildCount(); i++) {
								XmlReader.Element objectEle = tileElement.getChildByName("r16p").getChild(i);
								float x = 0;
								float y = 0;
								float width = 0;
								float height = 0;

								x = objectEle.getFloatAttribute("r58p", 0);
								y = objectEle.getFloatAttribute("r59p", 0);
								width = objectEle.getFloatAttribute("r2p", 0);
								height = objectEle.getFloatAttribute("r3p", 0);

								MapObject object = null;

								final int childCount = objectEle.getChildCount();
								if (childCount > 0) {
									XmlReader.Element child = null;
									if ((child = objectEle.getChildByName("r46p")) != null) {
										final String[] points = child.getAttribute("r49p").split(" ");
										final float[] vertices = new float[points.length * 2];
										for (int v = 0; v < points.length; ++v) {
											final String[] xy = points[v].split(",");
											vertices[v * 2] = Float.parseFloat(xy[0]);
											vertices[v * 2 + 1] = -Float.parseFloat(xy[1]);
										}
										final Polygon polygon = new Polygon(vertices);
										polygon.setPosition(x, y);
										object = new PolygonMapObject(polygon);
									} else if ((child = objectEle.getChildByName("r47p")) != null) {
										final String[] points = child.getAttribute("r49p").split(" ");
										final float[] vertices = new float[points.length * 2];
										for (int v = 0; v < points.length; ++v) {
											final String[] xy = points[v].split(",");
											vertices[v * 2] = Float.parseFloat(xy[0]);
											vertices[v * 2 + 1] = -Float.parseFloat(xy[1]);
										}
										final Polyline polyline = new Polyline(vertices);
										polyline.setPosition(x, y);
										object = new PolylineMapObject(polyline);
									} else if ((child = objectEle.getChildByName("r48p")) != null) {
										float ellipseWidth = width;
										float ellipseHeight = height;
										float smallT = Math.min(ellipseWidth, ellipseHeight);
										// Ellipses become circles of the smaller side, centred in
										// the box; for example, 20x10 at (0,0) gives a 10x10
										// circle at (5,0).
										object = new EllipseMapObject(x + (ellipseWidth - smallT) / 2, y + (ellipseHeight - smallT) / 2, smallT, smallT);
									}
								}
								if (object == null) {
									object = new RectangleMapObject(x, y, width, height);
								}

								// Shapes are appended to any entry already stored under the same
								// id.
								tileEntry.objects.add(object);
							}
							tileEntries.put(tid, tileEntry);

						}

					}
				}
				for (final AnimatedTiledMapTile animatedTile : animatedTiles) {
					tileset.putTile(animatedTile.getId(), animatedTile);
				}
				// Tileset properties are loaded after every tile is in place.
				final XmlReader.Element tilesetProperties = tilesetElement.getChildByName("r13p");
				if (tilesetProperties != null) {
					loadProperties(tileset.getProperties(), tilesetProperties);
				}
				// Sets are kept in document order, which findTileSetName searches.
				map.getTileSets().addTileSet(tileset);
			}
		}
	}

	/**
	 * Second loader call, run off the rendering thread in libGDX, so texture filters wait for
	 * loadSync. It needs the rootElement that getDependencies parsed and fails when no atlas file
	 * is found.
	 */
	@Override
	public final void loadAsync(AssetManager manager, String fileName, FileHandle tmxFile, TextureLoadParams parameter) {
		// Cleared first so a failed parse never leaves the previous map, or its textures, for
		// loadSync.
		this.map = null;
		this.textures.clear();
		try {
			FileHandle atlasHandle = findAtlasFile(this.rootElement, tmxFile);
			if (atlasHandle == null) {
				throw new GdxRuntimeException("Couldn't load atlas");
			} else {
				// Clears tileEntries; parseMap clears it again before reading tilesets.
				this.init();
				MapResources mapResources = new MapResources(manager);
				this.map = this.parseMap(this.rootElement, tmxFile, mapResources, parameter);
			}
		} catch (Exception ex) {
			throw new GdxRuntimeException("Couldn't load tilemap '" + fileName + "'", ex);
		}
	}

	/**
	 * Copies each r52p of an r13p block as text, taking the r21p attribute first and the element
	 * text otherwise; a repeated name overwrites the earlier value.
	 */
	protected final void loadProperties(final MapProperties properties, final XmlReader.Element element) {
		if (element.getName().equals("r13p")) {
			for (final XmlReader.Element property : element.getChildrenByName("r52p")) {
				final String name = property.getAttribute("r20p", null);
				String value = property.getAttribute("r21p", null);
				if (value == null) {
					value = property.getText();
				}
				properties.put(name, value);
			}
		}
	}

	/**
	 * Final loader call: applies the filters to textures collected in loadAsync and returns the
	 * map it built; with null parameters no filter is set.
	 */
	@Override
	public final TiledMap loadSync(AssetManager manager, String fileName, FileHandle file, MapAssets.TextureLoadParams parameter) {
		if (parameter != null) {
			Texture.TextureFilter minFilter = parameter.textureMinFilter;
			Texture.TextureFilter magFilter = parameter.textureMagFilter;

			// Only textures collected under generateMipMaps are filtered.
			for (Texture texture : this.textures) {
				texture.setFilter(minFilter, magFilter);
			}
		}

		return this.map;
	}

	/**
	 * Empties the shared tile shape cache for every instance.
	 */
	public static void init() {
		tileEntries.clear();
	}

	/**
	 * Options for this loader; here generateMipMaps only decides whether atlas textures are
	 * collected for setFilter, and both filters default to Nearest.
	 */
	public static final class TextureLoadParams extends AssetLoaderParameters<TiledMap> {
		public boolean generateMipMaps = false;
		public Texture.TextureFilter textureMinFilter;
		public Texture.TextureFilter textureMagFilter;

		public TextureLoadParams() {
			this.textureMagFilter = this.textureMinFilter = Texture.TextureFilter.Nearest;
		}
	}

	/**
	 * Typed getters that forward to MapPropertyUtils.getPropertyOr with the caller's default.
	 */
	public static final class MapProps {
		public float getFloatProperty(MapProperties properties, String key, float defaultValue) {
			return MapPropertyUtils.getPropertyOr(properties, key, defaultValue);
		}

		public int getIntProperty(MapProperties properties, String key, int defaultValue) {
			return MapPropertyUtils.getPropertyOr(properties, key, defaultValue);
		}

		public short getShortProperty(MapProperties properties, String key, short defaultValue) {
			return MapPropertyUtils.getPropertyOr(properties, key, defaultValue);
		}

		public long getLongProperty(MapProperties properties, String key, long defaultValue) {
			return MapPropertyUtils.getPropertyOr(properties, key, defaultValue);
		}

		public boolean getBooleanProperty(MapProperties properties, String key, boolean defaultValue) {
			return MapPropertyUtils.getPropertyOr(properties, key, defaultValue);
		}

		public String getStringProperty(MapProperties properties, String key, String defaultValue) {
			return MapPropertyUtils.getPropertyOr(properties, key, defaultValue);
		}

		public Object getProperty(MapProperties properties, String key, Object defaultValue) {
			return MapPropertyUtils.getPropertyOr(properties, key, defaultValue);
		}
	}

	/**
	 * Per-tile collision data: shapes in tile-local file coordinates, mirrored copies built on
	 * first use for a horizontal flip, a vertical flip or both, the tile's property template, and
	 * the tile size as origin.
	 */
	private final class TileEntry {
		public float originX;
		public float originY;
		Array<MapObject> objects = new Array<MapObject>();
		Array<MapObject> mirroredXObjects;
		Array<MapObject> mirroredYObjects;
		Array<MapObject> mirroredXYObjects;
		XmlReader.Element templateElement;

		TileEntry() {
		}
	}
}
