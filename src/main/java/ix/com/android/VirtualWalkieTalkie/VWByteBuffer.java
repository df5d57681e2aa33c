package ix.com.android.VirtualWalkieTalkie;

/**
 * The byte queue between the thread that receives audio and the play thread. It holds four
 * seconds of 16-bit mono PCM at 11025 Hz.
 */
public class VWByteBuffer {

	private static final int CAPACITY = 4 * VirtualWalkieTalkie.SAMPLING_RATE * 2;
	private final byte[] mBytes = new byte[CAPACITY];
	private int mLength = 0;

	/**
	 * Returns false, and takes nothing, when the bytes do not fit.
	 */
	public synchronized boolean append(byte[] aBytes, int aOffset, int aLength) {
		if (mLength + aLength > CAPACITY) {
			return false;
		}
		System.arraycopy(aBytes, aOffset, mBytes, mLength, aLength);
		mLength += aLength;
		return true;
	}

	public synchronized int length() {
		return mLength;
	}

	public synchronized void setLength(int aLength) {
		mLength = aLength;
	}

	public synchronized byte[] getFirstXBytes(int aCount) {
		byte[] first = new byte[aCount];
		System.arraycopy(mBytes, 0, first, 0, aCount);
		return first;
	}

	public synchronized void removeXBytesFromBeginning(int aCount) {
		System.arraycopy(mBytes, aCount, mBytes, 0, mLength - aCount);
		mLength -= aCount;
	}
}
