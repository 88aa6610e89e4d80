/*
 * Reads a table of strings from a stream (an unsigned short count, then that many readUTF strings)
 * and hands them back by index through getString.
 */
import java.io.DataInputStream;

/**
 * Strings read from a resource stream: a short count, then each string in readUTF form.
 */
public final class TextList {
	public int count;
	private String[] strings;

	public TextList(DataInputStream stream) {
		try {
			this.count = stream.readUnsignedShort();
			this.strings = new String[this.count];
			for (int i = 0; i < this.count; i++) {
				this.strings[i] = stream.readUTF();
			}
		} catch (Exception ex) {
		}
	}

	public final String getString(int index) {
		return this.strings[index];
	}
}
