package ix.com.WalkieTalkieServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;

public class WalkieTalkieServerThread extends Thread {

    public static final long HANDSHAKETIMEOUT = 10000; // = 10s, time between attempted connection and handshake-completion
    public static final int mMaxChannels = 40; // Maximum number of channels.
    public static final int mMaxConnections = 1000; // Maximum concurrent up-link connections. (~1000)
        
	public static int mPort = 8575;

	// For matching hosts to channels.
    public static boolean [] mChannelOccupied = new boolean[mMaxChannels+1];    // Host on channel (for server list).
    public static List<ConnectionThread> connections = Collections.synchronizedList(new ArrayList<ConnectionThread>());
    /**
     * Both channel arrays hold mMaxChannels+1 entries, so indices 0 to mMaxChannels inclusive are
     * valid.
     */
    private static long [] mLastSenderID = new long[mMaxChannels+1];            // ID of last sender on a specific channel.
    
    private static volatile boolean listening = true;
    private long mSockId = 0;
    volatile ServerSocket mServerSocket = null;

    // A new server listens until it is asked to stop.
    public WalkieTalkieServerThread() {
    	listening = true;
    }
	
    public static List<ConnectionThread> getConnections() {
        return connections;
    }

    public static  void setChannelOccupied(int aChannel, boolean aOccupied) {
        mChannelOccupied[aChannel] = aOccupied;
    }
        
    public static boolean isChannelOccupied(int aChannel) {
        return mChannelOccupied[aChannel];
    }
    
    public static void setLastSenderID(int aChannel, long aID) {
        mLastSenderID[aChannel] = aID;
    }
    
    public static long getLastSenderID(int aChannel) {
        return mLastSenderID[aChannel];
    }
    
    
    public void setPort(int aPort) {
    	mPort = aPort;
    }
    
    /**
     * Integer division, so 7 connections report 3 users.
     */
    public int getUserCount() {
    	// we have 2 listener : 1 general, 1 channel-specific
    	return connections.size() / 2;
    }

    /**
     * With 1000 connections this gives 500.
     */
    public int getUserMaxCount() {
    	// we have 2 listener : 1 general, 1 channel-specific
    	return mMaxConnections / 2;
    }
    
    public static boolean isListening() {
    	return listening;
    }
    
    /**
     * Closing the socket makes a blocked accept return at once; the join waits until the loop has
     * ended and the port is free.
     */
    public void requestStopAndQuit() {
    	listening = false;
    	try {
    		if (mServerSocket != null)
    			mServerSocket.close();
    		join();
    	} catch (Exception ex) {
    		ex.printStackTrace(System.out);
    	}
    }
    
	@Override
	public void run() {
		
		// Ports outside 0 to 65535 fall back to 8575, since ServerSocket rejects them. Port 0
		// passes and binds any free port.
		if(mPort > 65535 || mPort < 0) {
			mPort = 8575;
		}
		
		try {
			mServerSocket = new ServerSocket(mPort);
		} catch (IOException ex) {
			Date datenow = Calendar.getInstance().getTime();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-hh.mm.ss");
			String timenow = formatter.format(datenow);
			System.err.println(timenow+" Could not listen on port "+mPort);
			// A failed bind ends the whole process, so the loop below always has a socket.
			System.exit(-1);
		}

		mChannelActiveResetTimer = new Timer();
		// Runs at once, then every 500 ms at fixed rate, and stops only in close().
		mChannelActiveResetTimer.scheduleAtFixedRate(new WTSTimerTask(), 0, 500);

		// requestStopAndQuit clears the flag and closes the socket, so the blocked accept returns.
		while (listening) {

            Socket socket = null;
			try {
				socket = mServerSocket.accept();
			} catch (IOException ex) {
				ex.printStackTrace(System.out);
				continue;
			}

			// The limit counts every list entry, including ones marked removed but not yet
			// cleaned.
			if (connections.size() < mMaxConnections) {

				ConnectionThread con = new ConnectionThread(socket);

				// IDs run from 1 to 1000000001, then wrap back to 1, so 0 is never assigned.
				if(mSockId > 1000000000)
					mSockId = 0;
				mSockId++;
				con.setConnectionId(mSockId);
                
				connections.add(con);
				// One below Thread.NORM_PRIORITY (5).
				con.setPriority(4);
				con.start();

				// just some informal stats
				Date datenow = Calendar.getInstance().getTime();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-hh.mm.ss");
				String timenow = formatter.format(datenow);
				System.out.println(timenow+" New Connection."+
						"Active Connections(approx 2 per client): "+connections.size());
			}
			else {
				// we need to close it or may leak sockets
				try {
					socket.close();
				} catch (IOException ex) {
					ex.printStackTrace(System.out);
				}
			}

			// Runs after every accepted or refused connection, on its own thread.
			cleanOld();
		}
		
		close();
	}
	
	public void close() {
		
		try {
			mServerSocket.close();
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
		}
		
		if(mChannelActiveResetTimer != null) {
    		mChannelActiveResetTimer.cancel();
			// Nulled so a second close() skips the cancel.
			mChannelActiveResetTimer = null;
		}
	}

    /**
     * Marks connections still without a handshake after HANDSHAKETIMEOUT. Established at 1000 ms
     * and checked at 11001 ms, one is marked. At exactly 10 s it is not.
     */
    public static void cleanUnhandled() {
    	
		/*
		 * We have some connections in a state out of middle of handshake
		 * We collect here those which were too long in this state and clean them
		 * to take them out of listening loop.
		 */
		Thread checker = new Thread(new Runnable() {
			public void run() {
				int i;
				Calendar nowTimeDate = new GregorianCalendar();
				long nowTime = nowTimeDate.getTimeInMillis();

				// mark old connections as removed.
				// The list is locked for the pass, so no cleaner or new connection shifts it meanwhile.
				synchronized (connections) {
					for(i = 0; i < connections.size(); i++) {
						try {
							if(connections.get(i).isRemoved() == false && 
									connections.get(i).mHandshakeDone == false && 
									connections.get(i).mConnectionEstablishedTime < nowTime - HANDSHAKETIMEOUT) {
								connections.get(i).mIsRemoved = true;
							}
						} catch(NullPointerException e) {}
					}
				}
				// clean it from list.
				cleanOld();	
			}
		});
		
		checker.start();
	}
    
	private static void cleanOld() {

		// clean the dead

		Thread cleaner = new Thread(new Runnable() {
			public void run() {

				int i;

				// The list is locked for both passes, so no other cleaner or new connection shifts
				// an index between its check and its removal.
				synchronized (connections) {
					// Sockets are closed while the entries are still listed. A failed close is only
					// logged, and the entry is still removed in the second pass.
					for(i = 0; i < connections.size(); i++) {	
						try {
							if(connections.get(i).isRemoved() == true) {
								try{
					        		connections.get(i).closeConnection();
					        	} catch(Exception e) {
					        	
					        		Date datenow = Calendar.getInstance().getTime();
									SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-hh.mm.ss");
									String timenow = formatter.format(datenow);
									System.out.println(timenow+" Connection sockets do not exist to ID "+connections.get(i).getConnectionID() + " at removing time.");
									
					        	}
							}
						} catch(NullPointerException e) {}
					}
					for(i = 0; i < connections.size(); i++) {
						try {
							if(connections.get(i).isRemoved() == true)
								try { 
									connections.remove(i); 
									// the next entry has moved to i
									i--;
								} catch(IndexOutOfBoundsException e) { 
					        		
					        		Date datenow = Calendar.getInstance().getTime();
									SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-hh.mm.ss");
									String timenow = formatter.format(datenow);
									System.out.println(timenow+" Connection does not exist to ID "+connections.get(i).getConnectionID() + " at removing time.");

								}
						} catch(NullPointerException e) {}      
					} // for
				}
			}
		});
		cleaner.start();
	}
	
	/* Server active-tracking */
    	private static Timer mChannelActiveResetTimer = null;
    	public static boolean [] mChannelActive = new boolean[mMaxChannels+1];
    	public static void setChannelActive(int aChannel, boolean aActive) {
    		mChannelActive[aChannel] = aActive;
    	}
    	public static boolean isChannelActive(int aChannel) {
    		return mChannelActive[aChannel];
    	}    	
}
