/*
 * Runs TCP connections for script code and reports each event back as a javascript: call through
 * ScriptRunner.execJS. doConnect gives each connection an integer handle and a CommThread, kept in
 * commThreadPool; the thread connects, reports socketConnected_callback, starts a SendThread for
 * queued writes and reads UTF-8 characters until closed. Messages end with a NUL in both
 * directions: outgoing data is followed by a 0 byte, and incoming text is escaped and passed to
 * socketData_callback at each NUL. A requested close reports socketClosed_callback, and any other
 * end reports socketUnexpectedClose_callback.
 */
package com.syvino.android.poker;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DataComm {
	private static final String LOG_TAG = "jsshell-DataComm";

	private ConcurrentHashMap<Integer, CommThread> commThreadPool;
	private int socketCount = 0;
	
	// manage the special callbacks
	public static final String SOCKET_CONNECT_CALLBACK = "socketConnected_callback";
	public static final String SOCKET_DATA_CALLBACK = "socketData_callback";
	public static final String SOCKET_CLOSED_CALLBACK = "socketClosed_callback";
	public static final String SOCKET_UNEXPECTED_CLOSE_CALLBACK = "socketUnexpectedClose_callback";
	
	ScriptRunner mScriptRunner;

	DataComm(ScriptRunner sr) {
		commThreadPool = new ConcurrentHashMap<>();
		mScriptRunner=sr;
	}
	
	/**
	 * Handles start at 1 and rise by one per call. The method returns before the socket opens, and
	 * success or failure arrives later through socketConnected_callback.
	 */
	public int doConnect(String host, int port) {
		/// start a new comm thread
		int sockHandle = ++socketCount;
		CommThread newThread = new CommThread(host, port, sockHandle);
		commThreadPool.put(sockHandle, newThread);
		commThreadPool.get(sockHandle).start();
		
		return sockHandle;
	}
	
	
	/**
	 * Data sent to an unknown or already closed handle is silently dropped.
	 */
	public void doSend(int socket, String data) {
		
		if (commThreadPool.get(socket) != null) {

			commThreadPool.get(socket).sendData(data);
		} 
	}
	
	/**
	 * Removing the entry before requesting close makes later doSend calls on this handle do
	 * nothing.
	 */
	public void doClose(int socket) {
		CommThread signalThread = commThreadPool.get(socket);
		if (signalThread != null) {
			Log.i(LOG_TAG, "Thread stop requested");
			commThreadPool.remove(socket);
			signalThread.requestClose();
		}
	}
	
	/**
	 * Requests close on every live connection but leaves their entries in the pool.
	 */
	public void doStop() {
		// iterate through the threads and stop each one
        if (!commThreadPool.isEmpty() )
        {
			Collection<CommThread> c = commThreadPool.values();
			Iterator<CommThread> itr = c.iterator();
			while (itr.hasNext()) { 
				itr.next().requestClose();
			} 
        }
	}
	
	private void doJSCall(String callback) {
		String jsCallback = "javascript:" + callback;

		mScriptRunner.execJS(jsCallback);
	}
	
	private static void appendJSChar(StringBuffer sb, char c) {
		if (c == '\'' || c == '\\') {
			sb.append('\\').append(c);
		} else if (c < 0x20 || c == 0x7f || c == '%' || c == '"') {
			String hex = Integer.toHexString(c);
			sb.append("\\u");
			for (int i = hex.length(); i < 4; i++) {
				sb.append('0');
			}
			sb.append(hex);
		} else {
			sb.append(c);
		}
	}
	
	/**
	 * Writes one connection's outgoing messages on its own thread, so sendData callers never write
	 * to the socket themselves; writes run in queue order.
	 */
	private class SendThread extends Thread {
		private static final String LOG_TAG = "jsshell-SendCommThread";
		private ConcurrentLinkedQueue<Runnable> sendQueue;
		private boolean send = true;
	    private OutputStream output;
	    private CommThread commThread;
	    
		SendThread(CommThread commThreadIn) throws IOException {
			super(LOG_TAG);
			
			sendQueue = new ConcurrentLinkedQueue<>();
			commThread = commThreadIn;
		    output = commThread.commLink.getOutputStream();
		}
		
		/**
		 * Drains the queue, then waits on this object's monitor until sendData adds work or
		 * connectionClosed clears send. After each wake it reports an unexpected close if the
		 * socket is closed while still sending. On exit it clears the queue and unlinks itself
		 * from its CommThread.
		 */
		public void run() {
          while(send)
          {
        	  while(send && !sendQueue.isEmpty()){
        		  try { 
        			  Runnable sender;
        			  synchronized (this) {
    				  sender = sendQueue.remove();
        			  }
        			  sender.run();
        		  } catch (NoSuchElementException e) {
        			  Log.w(LOG_TAG, "sendQueue wasn't empty, but nothing there?");
        		  }
        	  }
        	  synchronized (this) {
        		  try {
        			  while(send && sendQueue.isEmpty()) {
		        	      wait();
        			  }
		          } catch (InterruptedException e) {
		        	  Log.i(LOG_TAG, "Thread interrupted",e);
		          }
        	  }
          if (send && commThread.commLink.isClosed()) {
				String callback = SOCKET_UNEXPECTED_CLOSE_CALLBACK + "(" + commThread.mHandle + ", 'IO Failure: socked disconnected/closed')";
				doJSCall(callback);
				send = false;
          }
          }
          sendQueue.clear();
          commThread.sendThread = null;
		  commThread = null;
          Log.d(LOG_TAG, "thread complete");
		}	
		
		/**
		 * Queues under the monitor and notifies so a waiting run loop wakes, and ignores new data
		 * once send is false. Each queued write sends the string's bytes in the platform default
		 * charset, then a 0 terminator.
		 */
		public void sendData(final String data) {
		 	synchronized (this) {
		 		if (send) {
		 			sendQueue.add(new Runnable() {
		 				public void run() {
		 					if (send) {
		 						try {
		 							output.write(data.getBytes());
		 							output.write(0);
		 						} catch (IOException e) {
		 							// A failed write stops the sender, reports the unexpected
		 							// close and closes the socket, which also ends the reading
		 							// CommThread's loop.
		 							Log.e(LOG_TAG, "IO Failure writing data", e);
					   	        	send=false;
					   				String callback = SOCKET_UNEXPECTED_CLOSE_CALLBACK + "(" + commThread.mHandle + ", 'IO Failure: socked disconnected/closed')";
					   			doJSCall(callback);
								try {
									commThread.commLink.close();
					            } catch (IOException ee) {
									Log.e(LOG_TAG, "IO Failure while closing socket", ee);
					            }
								
		 						}
		 					}
		 				}
		 			}
		 		);
		            notify();
		 		}
		        return;
            }
		}
		/**
		 * Called from the CommThread after reading ends; join blocks until the run loop has
		 * finished, so the socket is closed only after the sender stops.
		 */
		public void connectionClosed() {
			// we exited the read loop
            synchronized (this) {
			              send = false;
			              notify();
            }

            try {
                join();
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "Failed to join", e);
            }
		}
	}
	
	private class CommThread extends Thread {
		private static final String LOG_TAG = "jsshell-CommThread";
		
		private boolean isConnected = false;
		private boolean closeRequested = false;
	    protected Socket commLink = null;
	    private InputStream is = null;
	    private InputStreamReader reader = null;
	  	private StringBuffer buff = new StringBuffer();
	  	
	  	private String mServerAddress;
	  	private int mServerPort;
	  	protected int mHandle;
	  	
	  	protected SendThread sendThread = null;
	  	

		
		CommThread(String server, int port, int handle)
		{
			super(LOG_TAG);
			
			mServerAddress = server;
			mServerPort = port;
			mHandle=handle;
			

		}
		
		
		/**
		 * Connects on this thread because opening a Socket blocks. Any connect failure reports
		 * false through socketConnected_callback and removes the handle from the pool before
		 * returning.
		 */
		public void run() {
			
	        // start connect
			try {
				commLink = new Socket(mServerAddress, mServerPort);
				
				if (commLink.isConnected()) {
					isConnected=true;
					String callback = SOCKET_CONNECT_CALLBACK + "(" + mHandle + ", true)";
					doJSCall(callback);
					
		        	is = commLink.getInputStream();
		        	reader = new InputStreamReader(is, "UTF-8");
		        	sendThread = new SendThread(this);
		        	sendThread.start();
				}
		    } catch (UnknownHostException e) {
        		String callback = SOCKET_CONNECT_CALLBACK + "(" + mHandle + ", false)";
        		doJSCall(callback);

				Log.e(LOG_TAG, "Host not known",e);
				
				commThreadPool.remove(mHandle);
	            Log.e(LOG_TAG,mHandle + "thread completed due to error");
	            // at this point we bail the read, we're dead

	            return;
		    } catch (IOException e) {
		        		String callback = SOCKET_CONNECT_CALLBACK + "(" + mHandle + ", false)";
		        		doJSCall(callback);
		        		Log.w(LOG_TAG, "Socket failed to open, notified js");
        		
				commThreadPool.remove(mHandle);
	            Log.e(LOG_TAG,mHandle + "thread completed due to error");
	            // at this point we bail the read, we're dead

	            return;
		    }
			
			int data;

	        // start the read loop			
			while (!(closeRequested) && isConnected) {
				// Reads one character at a time; a read error, end of stream or a socket that is
				// no longer connected ends the loop. When requestClose closes the stream from
				// another thread, a blocked read is interrupted this way.
				try {
                    data = -1;

					try {
						data = reader.read();
					} catch (IOException e) {
						Log.e(LOG_TAG, "IO Failure", e);
						break;
					}
                } finally {
                    // If closed or stream closed, break
                    if (!commLink.isConnected()||commLink.isClosed()) {
                        break;
                    }
                }
							    
			    if (data != -1)
			    {

                    // A NUL ends a message: for input hi' then NUL on handle 3, the call is
                    // socketData_callback(3,'hi\'') and the buffer is reset.
                    if ((char)data == '\0')
                    {

                        String sockData = buff.toString();

                        String callback = SOCKET_DATA_CALLBACK + "(" + mHandle + ",'" + sockData + "')";
                        doJSCall(callback);
                        buff.setLength(0);
                    } else {
                        
                    
                        appendJSChar(buff, (char)data);
                    }

                } else {
                    // end of stream: the peer closed the connection
                    break;
                }
            }
			isConnected = false;

            try {
                if (is != null) {
					Log.d(LOG_TAG, "closing stream");
                    is.close();
					Log.d(LOG_TAG, "stream closed");
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "IO Failure while closing stream", e);
            }


            is = null;
			// The send thread is stopped and joined before the socket itself is closed.
			SendThread endingSendThread = sendThread;
			if (endingSendThread != null) {
				endingSendThread.connectionClosed();
			}
			
			try {
				if (commLink.isConnected()) {
					commLink.close();
				}
            } catch (IOException e) {
				Log.e(LOG_TAG, "IO Failure while closing socket", e);
            }
			
            // Only a close that did not come through requestClose is reported as unexpected and
            // removes the pool entry here.
            if (!closeRequested)
            {
    			String callback = SOCKET_UNEXPECTED_CLOSE_CALLBACK + "(" + mHandle + ", 'IO Failure: socked disconnected/closed')";
    			doJSCall(callback);
    			
    			commThreadPool.remove(mHandle);
                Log.e(LOG_TAG,mHandle + "thread completed due to error");
				// at this point we bail the read, we're dead
                
                return;
            }
            
            Log.d(LOG_TAG,mHandle + "thread complete");
		}
		
		
		/**
		 * Sets the flag first so run treats the read failure it causes as requested, then closes
		 * stream and socket and reports socketClosed_callback with true even if a close failed.
		 */
		public void requestClose() {
			closeRequested=true;
			if (is!=null) {
	        	synchronized (is) {
					try {
						Log.d(LOG_TAG, "closing stream");
						is.close();
						Log.d(LOG_TAG, "stream closed");
					} catch (IOException e) {
						Log.e(LOG_TAG, "IO Failure while closing stream", e);
					}
	        	}
			}
			
			try {
				Log.d(LOG_TAG, "closing socket");
				if (commLink != null) {
					commLink.close();
				}
				Log.d(LOG_TAG, "socket closed");
            } catch (IOException e) {
				Log.e(LOG_TAG, "IO Failure while closing socket", e);
            }
            String callback = SOCKET_CLOSED_CALLBACK + "(" + mHandle + ", true)";
            doJSCall(callback);
		}
		
		/**
		 * Sends are dropped until the connection is up and its SendThread exists, and again after
		 * the read loop ends.
		 */
		public void sendData(final String data) {
		 	// use SendThread
		 	
	        if (isConnected && (sendThread != null)) {
	        	sendThread.sendData(data);
	        }
		 }
	}
	
}
