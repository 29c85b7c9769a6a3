/*
 * Fixed-size ring buffer of int events, with both ends locked on the buffer so input callbacks and
 * a polling loop can share it. offer drops an event when the buffer is full. poll returns 0 when
 * empty, so a queued 0 can't be told apart from no event.
 */
package app.ui;

public class EventQueue {
	private int[] buffer;
	private int writeIndex;
	private int readIndex;
	private int count;

	public EventQueue(int capacity) {
		if (capacity <= 0) {
			capacity = 16;
		}
		buffer = new int[capacity];
		reset();
	}

	public void reset() {
		count = 0;
		writeIndex = 0;
		readIndex = 0;
	}

	public int poll() {
		synchronized (buffer) {
			if (count <= 0) {
				return 0;
			}
			int event = buffer[readIndex++];
			if (readIndex >= buffer.length) {
				readIndex = 0;
			}
			count--;
			return event;
		}
	}

	public boolean offer(int event) {
		synchronized (buffer) {
			if (count >= buffer.length) {
				return false;
			}
			buffer[writeIndex++] = event;
			if (writeIndex >= buffer.length) {
				writeIndex = 0;
			}
			count++;
			return true;
		}
	}
}
