/*
 * Opens a resource named by one character, whose header is a frame-count byte and that many int
 * offsets, and serves frames from the bytes after it. With frameIndex 0, images are streamed in
 * order by nextImage. With a positive frameIndex, the bytes up to offsets[frameIndex] are
 * buffered, and loadFrame decodes frames from that buffer through an optional least-recently-used
 * cache of slots entries. The stream stays open until close.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ImageBank {
	private char resourceId;
	public int frameCount = 0;
	private int frameIndex = 0;
	private byte[] data;
	private int[] offsets;
	public Image currentImage;
	private DataInputStream stream;
	private int currentFrame;
	private short slotCount = 0;
	private Image[] cache;
	private short[] cacheKeys;
	private short[] cacheAge;
	private byte[] cacheParams;

	/**
	 * A failed open or header read is ignored, leaving offsets null or partly filled. currentFrame
	 * starts at frameIndex, so nextImage continues after the buffered frames.
	 */
	public ImageBank(char resourceId, int frameIndex, int slots) {
		this.resourceId = resourceId;
		this.frameIndex = frameIndex;
		this.currentFrame = 0;
		try {
			this.stream = new DataInputStream("".getClass().getResourceAsStream("/" + resourceId));
			this.frameCount = this.stream.readUnsignedByte();
			this.offsets = new int[this.frameCount];
			for (int idx = 0; idx < this.frameCount; ++idx) {
				this.offsets[idx] = this.stream.readInt();
			}
		} catch (Exception exception) {
		}
		this.slotCount = (short) slots;
		this.loadFrames();
		this.currentFrame = this.frameIndex;
	}

	private void loadFrames() {
		if (this.frameIndex <= 0) {
			return;
		}
		try {
			this.data = new byte[offsets[this.frameIndex]];
			this.stream.readFully(this.data);
		} catch (Exception exception) {
		}
		if (this.slotCount > 0) {
			this.cache = new Image[this.slotCount];
			this.cacheKeys = new short[this.slotCount];
			this.cacheAge = new short[this.slotCount];
			this.cacheParams = new byte[this.slotCount];
			clearCache();
		}
	}

	public final void close() {
		closeStream(this.stream);
		this.stream = null;
	}

	private static void closeStream(final DataInputStream stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Advances currentFrame so offsets stay aligned after the caller reads one frame's bytes
	 * directly.
	 */
	public final DataInputStream getStream() {
		this.currentFrame++;
		return this.stream;
	}

	/**
	 * A zero-length or unreadable frame returns null but still advances, so later frames keep
	 * their positions.
	 */
	public final Image nextImage() {
		Image frame = null;
		try {
			int len;
			if ((len = this.offsets[this.currentFrame + 1] - this.offsets[this.currentFrame]) > 0) {
				byte[] frameData = new byte[len];
				this.stream.readFully(frameData);
				frame = Image.createImage(frameData, 0, frameData.length);
			}
		} catch (Exception exception) {
		}
		currentFrame++;
		return frame;
	}

	/**
	 * On a miss, the slot with age 0, the least recently used, is overwritten.
	 */
	private short findSlot(final int frame, byte[] mods, int index) {
		for (short i = 0; i < this.slotCount; i++) {
			if (cacheKeys[i] == frame && (mods == null || cacheParams[i] == index)) {
				return i;
			}
		}
		short slot = 0;
		for (short i = 0; i < this.slotCount; i++) {
			if (cacheAge[i] == 0) {
				slot = i;
				break;
			}
		}
		cache[slot] = createFrame(frame, mods, index);
		cacheKeys[slot] = (short) frame;
		cacheParams[slot] = (byte) index;
		return slot;
	}

	public final void clearCache() {
		this.currentImage = null;
		for (short i = 0; i < this.slotCount; i++) {
			this.cacheKeys[i] = -1;
			this.cacheAge[i] = i;
			this.cache[i] = null;
			this.cacheParams[i] = -1;
		}
	}

	public final void loadFrame(int frame) {
		selectFrame(frame, null, -1);
	}

	/**
	 * Ages form a ranking from 0 to slotCount-1, with the newest last. With three slots aged
	 * [0,1,2], selecting slot 0 sets it to 3, then every age above 0 drops by one, giving [2,0,1].
	 */
	private void selectFrame(final int frame, byte[] mods, int index) {
		this.currentImage = null;
		short oldAge;
		if (this.slotCount > 0) {
			short slot = findSlot(frame, mods, index);
			oldAge = cacheAge[slot];
			cacheAge[slot] = this.slotCount;
			for (short i = 0; i < this.slotCount; i++) {
				if (cacheAge[i] > oldAge) {
					cacheAge[i]--;
				}
			}
			this.currentImage = cache[slot];
			return;
		}
		this.currentImage = createFrame(frame, mods, index);
	}

	/**
	 * Each variant in mods spans mods[0]*3+4 bytes after mods[0]. For example, mods[0]=2 gives 10
	 * bytes, and index 1 copies mods[11..20]. They are written into the buffer, so later decodes
	 * of that region see the patch.
	 */
	private Image createFrame(int frame, byte[] mods, int index) {
		Image image = null;
		try {
			int off;
			int len;
			if ((len = this.offsets[frame + 1] - (off = this.offsets[frame])) == 0) {
				return null;
			}
			if (mods != null) {
				int amount = mods[0] * 3 + 4;
				System.arraycopy(mods, index * amount + 1, this.data, off + 41, amount);
			}
			image = Image.createImage(this.data, off, len);
		} catch (Exception exception) {
		}
		return image;
	}
}
