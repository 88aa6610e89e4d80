/*
 * Loads a sprite set through an ImageBank. Images become Sprites a few at a time in loadNext, and
 * the layout tables stored after them are then parsed once. Each piece is a range of cells bounded
 * by segmentStarts, and each cell names a sprite, an offset and a transform. paintPiece and
 * paintPieceFlipped place those sprites around a point. frameData holds the 20-byte per-frame
 * records that Actor reads for drawing offsets and hit boxes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteMap {
	public int segmentCount;
	public int cellCount;
	public int pieceCount;
	public short[] segmentStarts;
	public byte[] segmentOffsets;
	public byte[] segmentFlags;
	public byte[] cellSprites;
	public byte[] cellX;
	public byte[] cellY;
	public byte[] cellTransforms;
	public byte[] pieceIds;
	public byte[] pieceFlags;
	public byte[] frameData;
	public int hitboxCount;
	public int[] hitboxStarts;
	public int[] hitboxSizes;
	public byte[] hitboxTypes;
	public byte[] hitboxFlags;
	public byte[] hitboxWidths;
	public byte[] hitboxHeights;
	public byte[] palette;
	private int pointCount;
	private int pointTotal;
	public short[] pointStarts;
	public byte[] pointY;
	public byte[] pointX;
	public byte[] pointFlags;
	public byte[] pointData;
	private Sprite[] sprites;
	public char resourceId;
	private int spriteCount;
	private int loadedCount;
	private ImageBank imageBank;

	/**
	 * loadedCount starts at 1 and the bank was opened with frameIndex 1, so sprite slot 0 is never
	 * filled here. copySprites can supply it.
	 */
	public SpriteMap(char resourceId, int spriteCount) {
		this.resourceId = resourceId;
		this.spriteCount = spriteCount;
		this.sprites = new Sprite[this.spriteCount];
		this.imageBank = new ImageBank(this.resourceId, 1, 0);
		this.loadedCount = 1;
		// resource '0' is loaded completely up front
		if (this.resourceId == '0') {
			while (this.loadNext()) {
			}
		}
	}

	/**
	 * Loads up to five images per call, then marks -1, then parses the tables on the next call and
	 * marks -2. With spriteCount 12, calls load 1 to 5, 6 to 10, and 11, and the fourth call
	 * parses and returns false.
	 */
	public final boolean loadNext() {
		if (this.loadedCount < 0) {
			if (this.loadedCount == -1) {
				readData();
				this.imageBank.close();
				this.imageBank = null;
				this.loadedCount = -2;
			}
		} else {
			for (int i = 0; ((i < 5) & (this.loadedCount < this.spriteCount)) != false; ++i) {
				Image img;
				// A null image leaves its slot null, which the painters skip.
				if ((img = this.imageBank.nextImage()) != null) {
					this.sprites[this.loadedCount] = new Sprite(img);
				}
				++this.loadedCount;
			}
			if (this.loadedCount >= this.spriteCount) {
				this.loadedCount = -1;
			}
		}
		return this.loadedCount != -2;
	}

	/**
	 * Reads straight from the stream after the last image, and getStream keeps the frame index in
	 * step. A read error stops parsing and leaves later tables unset.
	 */
	private void readData() {
		DataInputStream dataStream = this.imageBank.getStream();
		try {
			this.segmentCount = dataStream.readUnsignedByte();
			this.segmentStarts = new short[this.segmentCount + 1];
			this.segmentOffsets = new byte[this.segmentCount];
			this.segmentFlags = new byte[this.segmentCount];
			for (int i = 0; i < this.segmentCount; i++) {
				this.segmentStarts[i] = dataStream.readShort();
				this.segmentOffsets[i] = dataStream.readByte();
				this.segmentFlags[i] = dataStream.readByte();
			}
			this.segmentStarts[this.segmentCount] = dataStream.readShort();
			// The terminating start entry doubles as the total cell count.
			this.cellCount = this.segmentStarts[this.segmentCount];
			this.cellSprites = new byte[this.cellCount];
			this.cellX = new byte[this.cellCount];
			this.cellY = new byte[this.cellCount];
			this.cellTransforms = new byte[this.cellCount];
			for (int i = 0; i < this.cellCount; i++) {
				this.cellSprites[i] = dataStream.readByte();
				this.cellX[i] = dataStream.readByte();
				this.cellY[i] = dataStream.readByte();
				this.cellTransforms[i] = dataStream.readByte();
			}
			this.pieceCount = dataStream.readUnsignedByte();
			this.pieceIds = new byte[this.pieceCount];
			this.pieceFlags = new byte[this.pieceCount];
			for (int i = 0; i < this.pieceCount; i++) {
				this.pieceIds[i] = dataStream.readByte();
				this.pieceFlags[i] = dataStream.readByte();
			}
			// segmentCount is reused here, so after parsing it holds the number of 20-byte frame
			// records, not the number of segments.
			this.segmentCount = dataStream.readUnsignedShort();
			this.frameData = new byte[20 * this.segmentCount];
			dataStream.readFully(this.frameData);
			// The count is read as a signed byte.
			this.hitboxCount = dataStream.readByte();
			this.hitboxStarts = new int[this.hitboxCount];
			this.hitboxSizes = new int[this.hitboxCount];
			this.hitboxTypes = new byte[this.hitboxCount];
			this.hitboxFlags = new byte[this.hitboxCount];
			this.hitboxWidths = new byte[this.hitboxCount];
			this.hitboxHeights = new byte[this.hitboxCount];
			for (int i = 0; i < this.hitboxCount; i++) {
				this.hitboxStarts[i] = dataStream.readInt();
				this.hitboxSizes[i] = dataStream.readInt();
				this.hitboxTypes[i] = dataStream.readByte();
				this.hitboxFlags[i] = dataStream.readByte();
				this.hitboxWidths[i] = dataStream.readByte();
				this.hitboxHeights[i] = dataStream.readByte();
			}
			this.palette = new byte[100];
			dataStream.readFully(this.palette);
			this.pointCount = dataStream.readUnsignedShort();
			this.pointStarts = new short[this.pointCount + 1];
			// The count+1 starts end with the total number of points, which sizes the four point
			// arrays.
			for (int i = 0; i <= this.pointCount; i++) {
				this.pointStarts[i] = dataStream.readShort();
			}
			this.pointTotal = this.pointStarts[this.pointCount];
			this.pointY = new byte[this.pointTotal];
			this.pointX = new byte[this.pointTotal];
			this.pointFlags = new byte[this.pointTotal];
			this.pointData = new byte[this.pointTotal];
			for (int i = 0; i < this.pointTotal; i++) {
				this.pointX[i] = dataStream.readByte();
				this.pointY[i] = dataStream.readByte();
				this.pointFlags[i] = dataStream.readByte();
				this.pointData[i] = dataStream.readByte();
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * The range is inclusive at both ends, and the target shares the same Sprite objects.
	 */
	public final void copySprites(final SpriteMap map, int start, int end) {
		for (int i = start; i <= end; i++) {
			map.sprites[i] = this.sprites[i];
		}
	}

	/**
	 * The reference pixel and transform are reset for every cell, because one Sprite can serve
	 * several cells.
	 */
	public final void paintPiece(final Graphics g, int pieceId, int x, int y) {
		short startIndex = this.segmentStarts[pieceId];
		short endIndex = this.segmentStarts[pieceId + 1];
		for (int i = startIndex; i < endIndex; i++) {
			if (this.sprites[cellSprites[i] & 0xFF] != null) {
				Sprite sprite;
				(sprite = this.sprites[cellSprites[i] & 0xFF]).defineReferencePixel(0, 0);
				sprite.setTransform(cellTransforms[i]);
				sprite.setRefPixelPosition(x + cellX[i], y + cellY[i]);
				sprite.paint(g);
			}
		}
	}

	/**
	 * Each cell's x is mirrored within the piece as segmentOffsets[pieceId] minus cellX. The
	 * transform gets bit 2 toggled, and if bit 4 is then set, it is also toggled by 3. For
	 * example, 0 becomes 2, and 5 becomes 7 and then 4.
	 */
	public final void paintPieceFlipped(final Graphics g, int pieceId, int x, int y) {
		short startIndex = this.segmentStarts[pieceId];
		short endIndex = this.segmentStarts[pieceId + 1];
		byte segStartX = this.segmentOffsets[pieceId];
		for (int i = startIndex; i < endIndex; i++) {
			if (this.sprites[cellSprites[i] & 0xFF] != null) {
				Sprite sprite;
				(sprite = this.sprites[cellSprites[i] & 0xFF]).defineReferencePixel(0, 0);
				int transform;
				if (((transform = cellTransforms[i] ^ 2) & 4) == 4) {
					transform ^= 3;
				}
				sprite.setTransform(transform);
				sprite.setRefPixelPosition(x + segStartX - cellX[i], y + cellY[i]);
				sprite.paint(g);
			}
		}
	}
}
