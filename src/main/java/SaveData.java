/*
 * Keeps a 50-byte buffer mirrored in record 1 of a record store. It is loaded on construction, and
 * an empty zeroed record is added when the store has none. save writes the whole buffer back.
 */
import javax.microedition.rms.RecordStore;

public final class SaveData {

	private byte[] data = new byte[50];

	public SaveData() {
		loadRecord();
	}

	public final void save() {
		RecordStore recordStore = null;
		try {
			if ((recordStore = RecordStore.openRecordStore("samurai2_v1.1", true)) == null) {
				return;
			}
			recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeStore(recordStore);
		}
	}

	private void loadRecord() {
		RecordStore recordStore = null;
		try {
			if ((recordStore = RecordStore.openRecordStore("samurai2_v1.1", true)) == null) {
				return;
			}
			if (recordStore.getNumRecords() == 0) {
				data = null;
				data = new byte[50];
				recordStore.addRecord(data, 0, 50);
			} else {
				data = null;
				data = recordStore.getRecord(1);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			closeStore(recordStore);
		}
	}

	private static void closeStore(final RecordStore recordStore) {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The low nibble of n is the field width in bytes and the rest is the base. Key 0x23 with
	 * index 4 reads bytes 14..16, little-endian. Bytes past 49 are dropped, and a start at 50 or
	 * beyond gives 0.
	 */
	public final int readField(int n, int n2) {
		int n3 = 0;
		int n4 = n & 15;
		int n5 = 0;
		if ((n5 += (n >> 4) + n2 * n4) >= 50) {
			return 0;
		}
		int n6 = n5;
		int n7 = 0;
		while (n6 < 50 && n7 < n4) {
			n3 |= (255 & data[n6]) << (n7 << 3);
			++n6;
			++n7;
		}
		return n3;
	}

	public final void writeField(int n, int n2, int n3) {
		int n4 = n2 & 15;
		int n5 = 0;
		if ((n5 += (n2 >> 4) + n3 * n4) >= 50) {
			return;
		}
		int n6 = n5;
		int n7 = 0;
		while (n6 < 50 && n7 < n4) {
			data[n6] = (byte) (255 & n);
			n >>= 8;
			++n6;
			++n7;
		}
	}
}
