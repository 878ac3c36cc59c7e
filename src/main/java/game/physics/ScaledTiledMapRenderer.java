/*
 * Draws the visible part of a tile layer by building one textured quad per tile into the inherited
 * batch. Each atlas region's trim offsets and size are first scaled by regionScale, then by
 * unitScale to reach world units. The visible column and row window comes from viewBounds. Rows
 * are walked from top to bottom and columns from left to right, and Tiled's flip and rotation
 * flags are applied to both the quad position and its UVs. The tint is the colour BackgroundColor
 * returns for the batch, with its alpha multiplied by the layer opacity. The setters change values
 * that the next renderTileLayer call uses.
 */
package game.physics;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer.Cell;
import com.badlogic.gdx.maps.tiled.renderers.BatchTiledMapRenderer;

import graphics.BackgroundColor;

public final class ScaledTiledMapRenderer extends BatchTiledMapRenderer {
	/**
	 * Multiplier from atlas-region pixels to tile pixels, applied before unitScale.
	 */
	float regionScale = 1.0f;

	public ScaledTiledMapRenderer(TiledMap map, float unitScale) {
		super(map, unitScale);
	}

	@Override
	public final void renderTileLayer(TiledMapTileLayer layer) {
		final Color batchColor = BackgroundColor.getColor(this.batch);
		// The tile width in world units, e.g. 32 px at unitScale
		// 1/32 gives 1.
		final float layerTileWidth = layer.getTileWidth() * this.unitScale;
		final float layerTileHeight = layer.getTileHeight() * this.unitScale;
		final float color = Color.toFloatBits(batchColor.r, batchColor.g,
				batchColor.b, batchColor.a * layer.getOpacity());
		final int layerWidth = layer.getWidth();
		final int layerHeight = layer.getHeight();
		// Example with tile width 1, viewBounds.x 3.5 and width 10: col1 is 3, and col2 is
		// min(layerWidth, 14). The extra tile width keeps a partly visible right-hand column in
		// the window.
		final int col1 = Math.max(0, (int) (this.viewBounds.x / layerTileWidth));
		final int col2 = Math.min(layerWidth, (int) ((this.viewBounds.x
				+ this.viewBounds.width + layerTileWidth) / layerTileWidth));
		final int row1 = Math.max(0, (int) (this.viewBounds.y / layerTileHeight));
		final int row2 = Math.min(layerHeight, (int) ((this.viewBounds.y
				+ this.viewBounds.height + layerTileHeight) / layerTileHeight));
		// y2 tracks row*layerTileHeight as row counts down. row2 may equal the layer height, and
		// getCell returns null for that row, so it is skipped.
		float y2 = row2 * layerTileHeight;
		final float x1 = col1 * layerTileWidth;
		int row = row2;
		final float[] vertices = this.vertices;
		while (row >= row1) {
			float x2 = x1;
			int col = col1;
			while (col < col2) {
				// Empty cells and cells without a tile still advance x2, which keeps x2 equal to
				// col*layerTileWidth.
				final TiledMapTileLayer.Cell cell = layer.getCell(col, row);
				if (cell == null) {
					x2 += layerTileWidth;
					col += 1;
				} else {
					final TiledMapTile tile = cell.getTile();
					if (tile != null) {
						final boolean flipX = cell.getFlipHorizontally();
						final boolean flipY = cell.getFlipVertically();
						final int rotations = cell.getRotation();
						// The tile textures must be AtlasRegions, since the trim offsets and
						// original sizes come from them; any other region type throws
						// ClassCastException.
						final TextureAtlas.AtlasRegion region = (TextureAtlas.AtlasRegion) tile
								.getTextureRegion();

						float x3 = region.offsetX * this.regionScale;
						float y3 = region.offsetY * this.regionScale;
						float width = region.getRegionWidth() * this.regionScale;
						float height = region.getRegionHeight() * this.regionScale;

						if (flipX) {
							// Mirrors the trim padding within the untrimmed width. With
							// originalWidth 32, offsetX 4 and width 20, x3 becomes 8.
							x3 = (region.originalWidth * this.regionScale) - x3 - width;
						}
						if (flipY) {
							y3 = (region.originalHeight * this.regionScale) - y3 - height;
						}

						// swap values of x3/y3 and
						// width/height due rotation
						if (rotations != Cell.ROTATE_0) {
							switch (rotations) {
							case Cell.ROTATE_90: {
								final float tempx = x3;
								// A quarter turn moves the bottom padding to the left side,
								// mirrored within the original height, and swaps the quad's width
								// and height.
								x3 = (region.originalHeight * this.regionScale) - y3 - height;
								y3 = tempx;

								final float tempv = height;
								height = width;
								width = tempv;

								break;
							}
							case Cell.ROTATE_180: {
								x3 = (region.originalWidth * this.regionScale) - x3 - width;
								y3 = (region.originalHeight * this.regionScale) - y3 - height;

								break;
							}
							case Cell.ROTATE_270: {
								final float tempx = x3;
								x3 = y3;
								y3 = (region.originalWidth * this.regionScale) - tempx - width;

								final float tempv = height;
								height = width;
								width = tempv;

								break;
							}
							}
						}

						// Scaled pixel offsets become world units and are added to the cell's
						// world corner (x2, y2) and the tile's own offset.
						x3 = x3 * this.unitScale + (tile.getOffsetX() * this.unitScale + x2);
						y3 = y3 * this.unitScale + (tile.getOffsetY() * this.unitScale + y2);

						// For an atlas region packed rotated, width and height are swapped once
						// more for the quad extent.
						float x4 = x3 + (region.rotate ? height : width)
								* this.unitScale;
						float y4 = y3 + (region.rotate ? width : height)
								* this.unitScale;

						// Vertex 1 is bottom-left, 2 top-left, 3 top-right and 4 bottom-right.
						// Because texture v grows downward, the bottom corners take getV2.
						float u1 = region.getU();
						float v1 = region.getV2();
						float u2 = region.getU2();
						float v2 = region.getV();

						vertices[Batch.X1] = x3;
						vertices[Batch.Y1] = y3;
						vertices[Batch.C1] = color;
						vertices[Batch.U1] = u1;
						vertices[Batch.V1] = v1;

						vertices[Batch.X2] = x3;
						vertices[Batch.Y2] = y4;
						vertices[Batch.C2] = color;
						vertices[Batch.U2] = u1;
						vertices[Batch.V2] = v2;

						vertices[Batch.X3] = x4;
						vertices[Batch.Y3] = y4;
						vertices[Batch.C3] = color;
						vertices[Batch.U3] = u2;
						vertices[Batch.V3] = v2;

						vertices[Batch.X4] = x4;
						vertices[Batch.Y4] = y3;
						vertices[Batch.C4] = color;
						vertices[Batch.U4] = u2;
						vertices[Batch.V4] = v1;

						// Swapping U between opposite corners mirrors the image within the same
						// quad without moving any vertex.
						if (flipX) {
							float temp = vertices[Batch.U1];
							vertices[Batch.U1] = vertices[Batch.U3];
							vertices[Batch.U3] = temp;
							temp = vertices[Batch.U2];
							vertices[Batch.U2] = vertices[Batch.U4];
							vertices[Batch.U4] = temp;
						}
						if (flipY) {
							float temp = vertices[Batch.V1];
							vertices[Batch.V1] = vertices[Batch.V3];
							vertices[Batch.V3] = temp;
							temp = vertices[Batch.V2];
							vertices[Batch.V2] = vertices[Batch.V4];
							vertices[Batch.V4] = temp;
						}
						// Rotation moves each corner's UVs to a neighbouring corner: one way round
						// for 90, the other way for 270, and to the opposite corner for 180.
						if (rotations != Cell.ROTATE_0) {
							switch (rotations) {
							case Cell.ROTATE_90: {
								final float temp = vertices[Batch.V1];
								vertices[Batch.V1] = vertices[Batch.V2];
								vertices[Batch.V2] = vertices[Batch.V3];
								vertices[Batch.V3] = vertices[Batch.V4];
								vertices[Batch.V4] = temp;

								final float tempv = vertices[Batch.U1];
								vertices[Batch.U1] = vertices[Batch.U2];
								vertices[Batch.U2] = vertices[Batch.U3];
								vertices[Batch.U3] = vertices[Batch.U4];
								vertices[Batch.U4] = tempv;
								break;
							}
							case Cell.ROTATE_180: {
								float tempu = vertices[Batch.U1];
								vertices[Batch.U1] = vertices[Batch.U3];
								vertices[Batch.U3] = tempu;
								tempu = vertices[Batch.U2];
								vertices[Batch.U2] = vertices[Batch.U4];
								vertices[Batch.U4] = tempu;
								float tempv = vertices[Batch.V1];
								vertices[Batch.V1] = vertices[Batch.V3];
								vertices[Batch.V3] = tempv;
								tempv = vertices[Batch.V2];
								vertices[Batch.V2] = vertices[Batch.V4];
								vertices[Batch.V4] = tempv;

								break;
							}
							case Cell.ROTATE_270: {
								final float temp = vertices[Batch.V1];
								vertices[Batch.V1] = vertices[Batch.V4];
								vertices[Batch.V4] = vertices[Batch.V3];
								vertices[Batch.V3] = vertices[Batch.V2];
								vertices[Batch.V2] = temp;

								final float tempv = vertices[Batch.U1];
								vertices[Batch.U1] = vertices[Batch.U4];
								vertices[Batch.U4] = vertices[Batch.U3];
								vertices[Batch.U3] = vertices[Batch.U2];
								vertices[Batch.U2] = tempv;

								break;
							}
							}
						}
						// The vertex array is reused for every tile, so it must be fully rewritten
						// before each draw.
						this.batch.draw(region.getTexture(), vertices, 0, NUM_VERTICES);
					}
					x2 += layerTileWidth;
					col += 1;
				}
			}
			// Steps down one row, keeping y2 in step with row.
			y2 -= layerTileHeight;
			row -= 1;
		}
	}

	public final void setRegionScale(float f) {
		this.regionScale = f;
	}

	public final void setUnitScale(float f) {
		this.unitScale = f;
	}
}
