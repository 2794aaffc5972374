/*
 * Reads big-endian values and byte runs from input streams, loads sprite sheets and sound data
 * from classpath resources, and keeps a progress figure counted in bytes. Each read or skip passes
 * its byte count to advanceProgress, which updates progressPercent and asks for repaints only
 * after startProgress has set a positive total. Exceptions from reads come back out unchecked
 * through sneakyThrow.
 */
import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {
	private static int progressCount = 0;
	private static int progressMark = 0;
	/**
	 * A total of zero or less turns progress tracking off.
	 */
	private static int progressTotal = -1;
	public static int progressPercent;

	public StreamUtil() {
		startProgress(-1);
	}

	public static int readInt(InputStream stream) {
		try {
			advanceProgress(4);
			return
			(stream.read() & 0xFF) << 24 |
			(stream.read() & 0xFF) << 16 |
			(stream.read() & 0xFF) << 8 |
			(stream.read() & 0xFF);
		}
		catch (Throwable thrown) {
			throw StreamUtil.<RuntimeException>sneakyThrow(thrown);
		}
	}

	public static int readUnsignedShort(InputStream stream) {
		try {
			advanceProgress(2);
			return (stream.read() & 0xFF) << 8 | (stream.read() & 0xFF);
		}
		catch (Throwable thrown) {
			throw StreamUtil.<RuntimeException>sneakyThrow(thrown);
		}
	}

	/**
	 * Returns the raw read() value, so the end of the stream comes back as -1.
	 */
	public static short readByte(InputStream stream) {
		try {
			advanceProgress(1);
			return (short)stream.read();
		}
		catch (Throwable thrown) {
			throw StreamUtil.<RuntimeException>sneakyThrow(thrown);
		}
	}

	/**
	 * Reads at most 128 bytes per call and returns early with the count so far when the stream
	 * yields nothing, so the result can be less than length.
	 */
	public static int readFully(InputStream stream, byte[] buffer, int offset, int length) {
		try {
			int total = 0;
			do {
				int chunk = length - total > 128 ? 128 : length - total;
				int read;
				if ((read = stream.read(buffer, offset, chunk)) < 1) {
					return total;
				}
				offset += read;
				total += read;
				advanceProgress(read);
			}
			while (total < length);
			return total;
		}
		catch (Throwable thrown) {
			throw StreamUtil.<RuntimeException>sneakyThrow(thrown);
		}
	}

	/**
	 * Stops quietly when skip makes no progress, so fewer bytes than asked may be skipped.
	 */
	public static void skipBytes(InputStream stream, int offset) {
		try {
			int total = 0;
			do {
				int skip;
				if ((skip = (int)stream.skip(offset - total)) < 1) {
					return;
				}
				total += skip;
				advanceProgress(skip);
			}
			while (total < offset);
		}
		catch (Throwable thrown) {
			throw StreamUtil.<RuntimeException>sneakyThrow(thrown);
		}
	}

	/**
	 * mimeIndex 0 gives an empty SoundPlayer without opening the resource. Otherwise the first two
	 * bytes are skipped and resourceSize(file) bytes are read. If building the SoundPlayer from
	 * that data throws, an empty one is returned.
	 */
	public static SoundPlayer loadArchive(String file, int mimeIndex) throws IOException {
		if(mimeIndex == 0) {
			return new SoundPlayer();
		}
		int length = GameEngine.resourceSize(file);
		InputStream stream;
		if ((stream = file.getClass().getResourceAsStream(file)) == null) {
			throw new IOException();
		}
		stream.read();
		stream.read();
		byte[] data = new byte[length];
		readFully(stream, data, 0, data.length);
		stream.close();
		try {
			return new SoundPlayer(data, mimeIndex);
		}
		catch (Exception e) {
			return new SoundPlayer();
		}
	}

	public static Sprite loadSpriteSheet(String path) throws IOException {
		InputStream stream;
		if ((stream = path.getClass().getResourceAsStream(path)) == null) {
			throw new IOException();
		}
		// The first two bytes are skipped, and Sprite parses the rest of the stream.
		stream.read();
		stream.read();
		Sprite sprite = new Sprite(stream);
		stream.close();
		return sprite;
	}

	public static void startProgress(int total) {
		progressTotal = total;
		progressCount = 0;
		progressMark = 0;
		progressPercent = 0;
	}

	/**
	 * Example: with a total of 1000, reading 300 bytes sets progressPercent to 30. A repaint comes
	 * on the first counted read and then whenever more than 128 bytes have passed since the last
	 * one.
	 */
	private static void advanceProgress(int progress) {
		if (progressTotal > 0) {
			progressPercent = (progressCount += progress) * 100 / progressTotal;
			MainCanvas instance;
			if ((instance = MainCanvas.getInstance()) == null) {
				return;
			}
			if (progressCount > progressMark + 128 || progressMark == 0) {
				MainCanvas.toggleOverlay();
				instance.repaintNow();
				progressMark = progressCount;
			}
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure makes the cast to T unchecked, so a checked exception gets past the
		// compiler; callers put throw before the call so the compiler sees that path end.
		throw (T) thrown;
	}
}
