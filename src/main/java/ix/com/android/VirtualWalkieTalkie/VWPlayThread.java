/*
 * Plays 16-bit mono PCM that other code feeds in through putBytesToPlay, which appends into a
 * VWByteBuffer. The thread opens a streaming AudioTrack at SAMPLING_RATE and, if play fails,
 * retries at 22050 Hz, doubling each sample before writing. The loop waits until enough bytes are
 * buffered, pausing the track while it waits. It then writes one batch, removes only the bytes the
 * track accepted and publishes a rough amplitude to VirtualWalkieTalkie. requestStopAndQuit sets a
 * volatile flag that ends the loop, after which the track is stopped and released.
 */
package ix.com.android.VirtualWalkieTalkie;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class VWPlayThread extends Thread {

	private volatile boolean mStopped = false;
	private VWByteBuffer mBBIn;
	private long mAmpMedium = 0;
	private static AudioTrack mTrack;
	private static int mSamplingRate = VirtualWalkieTalkie.SAMPLING_RATE;
	/**
	 * Set when both play attempts fail, so the caller can ask isTrackError once the thread has
	 * returned.
	 */
	private boolean mTrackError = false;
	
	
	public VWPlayThread () {
		mTrackError = false;
	}
	
	public boolean isTrackError () {
		return mTrackError;
	}
	
	@Override
	public void run () {

    	int intPlayBufferSize = AudioTrack.getMinBufferSize(VirtualWalkieTalkie.SAMPLING_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO,
    			AudioFormat.ENCODING_PCM_16BIT);
    	mSamplingRate = VirtualWalkieTalkie.SAMPLING_RATE;
    	
    	if (intPlayBufferSize <=0) {
    		intPlayBufferSize = 4096;
    	}
    	// The buffer holds at least 2048 bytes per rate ratio; with a ratio of 1, a reported
    	// minimum of 1024 becomes 2048.
    	if (intPlayBufferSize < mSamplingRate /VirtualWalkieTalkie.SAMPLING_RATE *2048) {
    		intPlayBufferSize = mSamplingRate /VirtualWalkieTalkie.SAMPLING_RATE *2048;
    	}
		
		mTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				mSamplingRate,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				intPlayBufferSize,
				AudioTrack.MODE_STREAM);
		// The input buffer is created only here, so clearPlayBuffer checks for null before run has
		// started.
		mBBIn = new VWByteBuffer();
		
		try {
			// IllegalStateException here triggers a single retry at 22050 Hz; a second failure
			// sets the error flag and ends the thread.
			mTrack.play();
		} catch (IllegalStateException ise) {
			// fallback
			mTrack.release();
	    	intPlayBufferSize = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_CONFIGURATION_MONO,
	    			AudioFormat.ENCODING_PCM_16BIT);
	    	mSamplingRate = 22050;
	    	if (intPlayBufferSize <=0) {
	    		intPlayBufferSize = 8192;
	    	}
	    	if (intPlayBufferSize < mSamplingRate /VirtualWalkieTalkie.SAMPLING_RATE *2048) {
	    		intPlayBufferSize = mSamplingRate /VirtualWalkieTalkie.SAMPLING_RATE *2048;
	    	}
			
			mTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					mSamplingRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					intPlayBufferSize,
					AudioTrack.MODE_STREAM);
			try {
				mTrack.play();
			} catch (IllegalStateException ise2) {
				ise2.printStackTrace();
				mTrack.release();
				mTrackError = true;
				return;
			}
		}
		
		while (!mStopped) {
			boolean localWasPaused = false;
			try {
				// Thresholds divide by the rate ratio because the track counts output bytes, and
				// at the doubled rate each input byte becomes two; with a ratio of 2 and a
				// 4096-byte buffer the loop waits for 2048 input bytes.
				while (!mStopped && mBBIn.length() < intPlayBufferSize / (mSamplingRate / VirtualWalkieTalkie.SAMPLING_RATE)) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Only the first starved poll pauses the track and reports zero amplitude, and
					// play resumes once data has arrived.
					if (!localWasPaused && mBBIn.length() < intPlayBufferSize / (mSamplingRate / VirtualWalkieTalkie.SAMPLING_RATE)) {
						mTrack.pause();
						localWasPaused = true;
						mAmpMedium = 0;
						VirtualWalkieTalkie.setAmpMedium(mAmpMedium);	
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (localWasPaused) {
				mTrack.play();
			}
						
			int length = mBBIn.length();
			// An odd byte count is trimmed so only whole 16-bit samples are taken.
			if (length % 2 > 0) {
				length--;
			}
			byte[] playBuffer = mBBIn.getFirstXBytes(length);
			
			// Skips the write when the wait loop left early because of a stop request with too
			// little data.
			if (length >= intPlayBufferSize / (mSamplingRate / VirtualWalkieTalkie.SAMPLING_RATE)) {
				byte[] rawPlayBuffer;
				if (mSamplingRate == 22050) {
					rawPlayBuffer = doubleSample(playBuffer);
				} else {
					rawPlayBuffer = playBuffer;
				}
				analyzeAmplitude(playBuffer, 0, length);
				VirtualWalkieTalkie.setAmpMedium(mAmpMedium);
				int played;
				try {
					played = mTrack.write(rawPlayBuffer, 0, rawPlayBuffer.length);
				} catch (Exception e1) {
					e1.printStackTrace();
					// A failed write leaves the loop and goes straight to cleanup.
					break;
				}				
				
				if (played > 0) {
					// remove only what was actually played
					mBBIn.removeXBytesFromBeginning(played / (mSamplingRate / VirtualWalkieTalkie.SAMPLING_RATE));
				}
			}
		}
    	// clean up
		try {
			mTrack.stop();
			mTrack.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mTrack = null;
		mAmpMedium = 0;
		VirtualWalkieTalkie.setAmpMedium(mAmpMedium);
	}

	public void requestStopAndQuit () {
		mStopped = true;
		mAmpMedium = 0;
		VirtualWalkieTalkie.setAmpMedium(mAmpMedium);
	}

	public void clearPlayBuffer () {
		if (mBBIn != null) {
			mBBIn.setLength(0);
		}
	}
	
	public void putBytesToPlay (byte bytesIn[], int length) {
		// Blocks the caller, retrying every 5 ms, until the buffer accepts all bytes.
		while (!mBBIn.append(bytesIn, 0, length)) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public long getAmpMedium () {
		return mAmpMedium;
	}
	
	private void analyzeAmplitude (byte[] sdata, int iStart, int ilength) {
		mAmpMedium = 0;
		// Reads one little-endian sample per 20 bytes; for a negative low byte, adding one to the
		// high byte undoes sign extension, so low -1 and high 0 give 255.
		for (int i = iStart; i < ilength - 19; i += 20) {				
			short s;
			if (sdata[i] < 0) {
				s = (short) (((sdata[i + 1] + 1) << 8) + sdata[i]);
			} else {
				s = (short) ((sdata[i + 1] << 8) + sdata[i]);
			}	
			// try to avoid multiplications to not slow down
			mAmpMedium += Math.abs(s);
		}
		// Scaling gives about a tenth of the mean absolute sample; 2000 bytes with every read
		// sample at 1000 give 100 × 1000 × 10 / 10000 = 100.
		mAmpMedium  = 10 * mAmpMedium / (ilength * 5);			
	}
	
	// duplicates every 16 bit mono sample, turning 11025 Hz PCM into 22050 Hz PCM
		private byte[] doubleSample (byte[] data) {
			// Output is twice the input length, and each input sample fills four consecutive
			// output bytes.
			byte[] audioData = new byte [data.length * 2];
			
			for (int i=0; i<data.length-1; i=i+2) {
				short s;
				if (data[i] < 0) {
					s = (short) (((data[i+1]+1) << 8) + data[i]);
				} else {
					s = (short) ((data[i+1] << 8) + data[i]);
				}
				
				byte lowByte = (byte) (s & 0xff);
				byte highByte = (byte) ((s>>8) & 0xff);

				audioData[2*i] = lowByte;
				audioData[2*i+1] = highByte;
				audioData[2*i+2] = lowByte;
				audioData[2*i+3] = highByte;			
				}
			return audioData;
		}
}
