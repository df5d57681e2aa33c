package ix.com.WalkieTalkieServer;

import java.util.TimerTask;

/**
 * Runs every 500 ms on the server's timer: a channel stays active only while its talker keeps
 * sending, and connections without a handshake after HANDSHAKETIMEOUT are cleaned.
 */
public class WTSTimerTask extends TimerTask {

	@Override
	public void run() {
		for (int i = 0; i <= WalkieTalkieServerThread.mMaxChannels; i++) {
			WalkieTalkieServerThread.setChannelActive(i, false);
		}
		WalkieTalkieServerThread.cleanUnhandled();
	}
}
