/*
 * Plays frame sequences packed into int arrays. Element 0 holds a per-update move, with x in the
 * low 16 bits and y in the high 16, both signed; pairs of a frame word and an offset word follow.
 * update steps through the pairs by their timing counts, moves the node, and then either loops or
 * ends by sending event 9 to the handler. paintSelf draws the current pair's item shifted by the
 * pair's offset.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public class Animation extends ItemFrame {

	protected int[][] sequences;
	protected int sequenceIndex;
	protected boolean looping;
	protected int[] currentSequence;
	protected int direction;
	protected int entryIndex;
	protected int entryOffset;
	protected boolean finished;
	protected boolean paused;

	public int deltaX;
	public int deltaY;

	public void setSequence(int[] seq) {
		sequences = new int[1][];
		sequences[0] = seq;
		play(0, false);
	}

	public void setSequences(int[][] seqs) {
		sequences = seqs;
		play(0, false);
	}

	public void play(int idx, boolean loop) {
		if (sequences == null) return;
		direction = 1;
		sequenceIndex = idx;
		looping = loop;
		currentSequence = sequences[idx];
		deltaX = (short) (currentSequence[0] & 0xFFFF);
		deltaY = (short) (currentSequence[0] >> 16 & 0xFFFF);
		reset();
	}

	public int getSequenceDeltaX() {
		return currentSequence[0] << 16 >> 16;
	}

	public int getSequenceDeltaY() {
		return currentSequence[0] >> 16;
	}

	public boolean isFinished() {
		return finished;
	}

	protected void notifySequenceEnd(int seqIdx) {
		if (handler != null) {
			handler.handleEvent(9, seqIdx, 0, this);
		}
	}

	public void setDirection(int dir) {
		direction = dir;
	}

	public void update(long timeMs) {
		// While paused, children are not updated either, because super.update is never reached.
		if (paused) return;
		super.update(timeMs);
		if (finished || currentSequence == null) return;

		if (!advance(direction)) {
			if (!looping) {
				finished = true;
				notifySequenceEnd(sequenceIndex);
				return;
			}
			reset();
		}

		move(deltaX, deltaY);
	}

	/**
	 * Adds steps to the time within the current pair, then moves two slots per pair until the time
	 * fits that pair's timing. Example: with timings 3 then 2 and steps 1, the third call reaches
	 * 3 and lands on pair two at time 0. Returns false, without stepping past the end, on the last
	 * pair going forward or the first pair going back.
	 */
	public boolean advance(int steps) {
		entryOffset += steps;

		int delta = currentSequence[entryIndex] & 0xFFF; // Timing
		while (entryOffset < 0 || entryOffset >= delta) {
			if (steps < 0) {
				if (entryIndex <= 1) {
					return false;
				}
				entryIndex -= 2;
				delta = currentSequence[entryIndex] & 0xFFF;
				entryOffset += delta;
			} else {
				if (entryIndex >= currentSequence.length - 2) {
					return false;
				}
				entryIndex += 2;
				entryOffset -= delta;
				delta = currentSequence[entryIndex] & 0xFFF;
			}
		}
		return true;
	}

	public void reset() {
		entryOffset = 0;
		finished = false;
		if (direction >= 0) {
			entryIndex = 1;
		} else {
			// Pairs start at odd indexes, so this is the last pair only when the array length is
			// odd.
			entryIndex = currentSequence.length - 2;
		}
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	protected void paintSelf(Graphics g) throws NullPointerException {
		if (items == null) return;

		// With no sequence, entry 0 selects item 0 at frame 0, with no offset.
		int entry = 0;
		int offsets = 0;
		if (currentSequence != null) {
			entry = currentSequence[entryIndex];
			offsets = currentSequence[entryIndex + 1];
			// The offset word holds x in bits 0-11 and y in bits 12-23, both sign-extended. The
			// translation is left in place, and Node.paint restores the origin once painting ends.
			g.translate(offsets << 20 >> 20, offsets << 8 >> 20);
		}

		int itemIdx = entry >> 12 & 0xFF; // item index, 255 means none
		if (itemIdx != 255) {
			drawItem(g, items[itemIdx], entry >> 20 & 0x3FF); // frame passed to the item
		}
	}

}
