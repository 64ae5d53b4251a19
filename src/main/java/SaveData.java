/*
 * The player's progress, kept in one record of the RMS record store "progress": the name, the
 * unlocked difficulties (difficulty 0 is open from the start), the best grade of each stage, the last
 * test's category scores, visits and coins, and PuzzleScreen's best scores and times with their names.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData {
	public String playerName = "";
	public boolean unlocked[][] = new boolean[18][3];
	public int grades[] = new int[18];
	public int scores[] = new int[4];
	public int visits;
	public int coins;

	public SaveData() {
		for (int stage = 0; stage < 18; stage++) {
			unlocked[stage][0] = true;
			grades[stage] = -1;
		}
	}

	/** Keeps the best grade of the stage and saves. */
	public void recordResult(int stage, int grade) {
		grades[stage] = Math.max(grades[stage], grade);
		save();
	}

	/** Keeps the last test's category scores and saves. */
	public void recordScores(int categoryScores[]) {
		System.arraycopy(categoryScores, 0, scores, 0, scores.length);
		save();
	}

	public void load() {
		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				playerName = in.readUTF();
				for (int stage = 0; stage < 18; stage++) {
					grades[stage] = in.readInt();
					for (int d = 0; d < 3; d++) {
						unlocked[stage][d] = in.readBoolean();
						PuzzleScreen.bestScores[stage][d] = in.readInt();
						PuzzleScreen.bestScoreNames[stage][d] = readName(in);
					}
				}
				for (int i = 0; i < scores.length; i++) {
					scores[i] = in.readInt();
				}
				visits = in.readInt();
				coins = in.readInt();
				for (int set = 0; set < 2; set++) {
					for (int d = 0; d < 3; d++) {
						PuzzleScreen.bestTimes[set][d] = in.readInt();
						PuzzleScreen.bestNames[set][d] = readName(in);
					}
				}
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			System.out.println("SaveData.load() :: " + ex);
		}
	}

	public void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(playerName);
			for (int stage = 0; stage < 18; stage++) {
				out.writeInt(grades[stage]);
				for (int d = 0; d < 3; d++) {
					out.writeBoolean(unlocked[stage][d]);
					out.writeInt(PuzzleScreen.bestScores[stage][d]);
					writeName(out, PuzzleScreen.bestScoreNames[stage][d]);
				}
			}
			for (int i = 0; i < scores.length; i++) {
				out.writeInt(scores[i]);
			}
			out.writeInt(visits);
			out.writeInt(coins);
			for (int set = 0; set < 2; set++) {
				for (int d = 0; d < 3; d++) {
					out.writeInt(PuzzleScreen.bestTimes[set][d]);
					writeName(out, PuzzleScreen.bestNames[set][d]);
				}
			}
			byte data[] = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception ex) {
			System.out.println("SaveData.save() :: " + ex);
		}
	}

	// A name that was never set is stored as a missing one.
	private static void writeName(DataOutputStream out, String name) throws Exception {
		out.writeBoolean(name != null);
		if (name != null) {
			out.writeUTF(name);
		}
	}

	private static String readName(DataInputStream in) throws Exception {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
