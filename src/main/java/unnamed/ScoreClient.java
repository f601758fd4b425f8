/*
 * Runs a background worker that turns queued score, rating, nickname, recommendation and
 * registration requests into HTTP POSTs with a binary DataOutputStream body, and reports each
 * outcome through GameListener callbacks. The queue methods append to four parallel vectors and
 * notify the worker, which takes index 0 of each under the same lock, talks to the server outside
 * it, and calls the listener given with the request. When a ScoreClient is itself that listener,
 * its callbacks only record Object[] events in args, and onUpdate later replays them on the
 * caller's thread. init or initWithLanguage must run first, since every connection reads app
 * properties from the stored MIDlet. Instances built with the int or no-arg constructors instead
 * use an eight-entry slot array holding int state, level tables and keys.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.midlet.MIDlet;

public final class ScoreClient implements GameListener, Runnable {
    /**
     * Volatile so the worker sees stop() without holding the lock; it is checked at the top of
     * each loop pass, after each wait, and before each callback, so no listener is called once
     * stop has been requested.
     */
    private volatile boolean stopRequested;

    /**
     * run tests request codes with ==, so the queue methods must add these same Integer instances;
     * an equal but separate Integer would match no branch and the request would be taken off the
     * queue with no callback.
     */
    private static final Integer OP_HIGH_SCORE = new Integer(-1);
    private static final Integer OP_NICKNAME = new Integer(-2);

    static {
        // request code -3 is not used
        new Integer(-3);
    }

    private static final Integer OP_RECOMMEND = new Integer(-5);
    private static final Integer OP_RATE_GAME = new Integer(-4);
    private static final Integer OP_REGISTER_USER = new Integer(-6);
    private static final Integer OP_ADD_SCORE = new Integer(-7);
    private static final Integer OP_ADD_SCORE_SHORT = new Integer(-8); 
    
	private static MIDlet midlet = null;
	
	private static String language = "";
	
	/**
	 * Static, so once any instance fetches a nickname, sendNicknameOnce skips the lookup for every
	 * instance.
	 */
	private static boolean nicknameFetched = false;
	
	/**
	 * opQueue, listeners, args and requestIds form one queue in parallel: each queue method adds
	 * one element to each under this object's lock, and run removes index 0 from all four
	 * together, so they must stay the same length.
	 */
	private Vector opQueue;
	/**
	 * On a worker instance args holds each request's string argument or null; on an instance built
	 * with the single boolean constructor it holds Object[] listener events added by enqueueArg
	 * and drained by onUpdate, locked on args itself.
	 */
	public Vector args;
	private Vector listeners;
	/**
	 * Eight entries, used by index: 0 int state, 1 levels, 2 per-level values, 4 and 5 the two
	 * keys, 6 names.
	 */
	private Object[] slots;
	private Vector requestIds;
	/**
	 * Static and pre-incremented, so request ids start at 1 and count up across all instances
	 * rather than per instance.
	 */
	private static int requestCount = 0;
    
	/**
	 * Keeps the low nine bits of int state entry 1; e.g. 0x205 gives 0x005.
	 */
	public final int getFlags() {
		return getIntState()[1] & 0x1FF;
	} 
	
	/**
	 * Each GameListener callback here only records an Object[] whose first element is the event
	 * code onUpdate switches on, followed by the arguments in call order.
	 */
	public final void resetItem(int i) {
    	enqueueArg(new Object[] {new Integer(4), new Integer(i)});
    }
	
	public final void hideItem(int i) {
    	enqueueArg(new Object[] {new Integer(8), new Integer(i)});
    }
	
	public final void showItem(int i) {
    	enqueueArg(new Object[] {new Integer(10), new Integer(i)});
    }
    
    public final void setItemState(int i, int val) {
    	enqueueArg(new Object[] {new Integer(6), new Integer(i), new Integer(val)});
    }
    
    public final void setItemCount(int i, int val) {
    	enqueueArg(new Object[] {new Integer(7), new Integer(i), new Integer(val)});
    }
    
    public final void setOptions(int i, String[] str) {
    	enqueueArg(new Object[] {new Integer(9), new Integer(i), str});
    }
    
    public final void setOption(int i, String str) {
    	enqueueArg(new Object[] {new Integer(5), new Integer(i), str});
    }
    
    public final void setTextPair(int i, String str, String str2) {
    	enqueueArg(new Object[] {new Integer(11), new Integer(i), str, str2});
    } 
    
    public final void setItemText(int i, int val, String str) {
    	enqueueArg(new Object[] {new Integer(1), new Integer(i), new Integer(val), str});
    }
    
    public final void setNamedValue(int i, int val, String str) {
    	enqueueArg(new Object[] {new Integer(0), new Integer(i), new Integer(val), str});
    }
    
    public final void setLabelValue(int i, String str, int val) {
    	enqueueArg(new Object[] {new Integer(12), new Integer(i), str, new Integer(val)});
    }

    public final void showDialog(int i, RecordTable screen, String str, int val) {
    	enqueueArg(new Object[] {new Integer(3), new Integer(i), screen, str, new Integer(val)});
    }
    
    public final void setTitle(String str) {
    	enqueueArg(new Object[] {new Integer(13), str});
    }
    
    public final void selectItem2(int i) {
    	enqueueArg(new Object[] {new Integer(2), new Integer(i)});
    } 
    
    /**
     * Only instances built with the int or no-arg constructor have a slot array, and the index
     * must be 0 to 7.
     */
    public final void setSlot(int i, Object obj) {
        slots[i] = obj;
    }
    
    public final Object getSlot(int i) {
        return slots[i];
    }
    
    /**
     * The argument is not used; the slot array always has eight entries and the queue fields stay
     * null.
     */
    public ScoreClient(int i) {
        slots = new Object[8];
    }
    
    /**
     * Slot 0 gets the ten-int state array that getIntState and the level, key and selection
     * methods index into.
     */
    public ScoreClient() {
    	this(8);
    	setSlot(0, new int[10]);
    }
    
    /**
     * Event-buffer form: only args is created, so this instance can serve as a GameListener whose
     * calls are replayed by onUpdate; it has no worker or request queues.
     */
    public ScoreClient(boolean rec) {
    	args = new Vector();
    }
    
    /**
     * Worker form: the request queues are created before the thread starts, since run reads them
     * at once.
     */
    public ScoreClient(boolean rec, boolean rec1) {
    	opQueue = new Vector();
    	listeners = new Vector();
    	args = new Vector();
    	requestIds = new Vector();
    	stopRequested = false;
    	Thread thread = new Thread(this);
    	thread.start();
    }
    
    /**
     * Setting the flag before notifying under the lock lets a worker blocked in wait wake and
     * return; a request already being sent finishes its network exchange but skips its callback.
     */
    public void stop() {
    	stopRequested = true;
    	synchronized (this) {
			this.notify();
		}
    }
    
	public void run() {
		while (true) {
			if (stopRequested) {
				break;
			}

			Integer request = null;
			GameListener listener = null;
			String arg = null;
			int requestId = 0;

			// The lock is held only to take the next request; all network work happens after it is
			// released, so queue methods are not blocked by slow connections.
			synchronized (this) {
				
				// Looped so a wake-up with an empty queue waits again; stop's notify makes the
				// flag check below return from run.
				while (opQueue.size() == 0) {
					try {
						this.wait();
					} catch (InterruptedException e) {
					}
					if (stopRequested) {
						return;
					}
				}

				request = (Integer) opQueue.elementAt(0);
				listener = (GameListener) listeners.elementAt(0);
				arg = (String) args.elementAt(0);
				requestId = ((Integer) requestIds.elementAt(0)).intValue();

				opQueue.removeElementAt(0);
				listeners.removeElementAt(0);
				args.removeElementAt(0);
				requestIds.removeElementAt(0);
			}

			// arg has the form usertag|scoreId, e.g. "abc|42" gives usertag "abc" and scoreId 42,
			// and "|42" gives an empty usertag.
			if (request == OP_HIGH_SCORE) {
				HttpConnection connection = null;
				DataOutputStream dos = null;
				DataInputStream dis = null;
				// Before the score, recommendation and rating requests, one nickname lookup is
				// made if none has succeeded yet, and a found nickname goes to the listener's
				// setTitle.
				sendNicknameOnce(listener);
				
				int sep = arg.indexOf("|");
				String usertag = arg.substring(0, sep);
				int scoreId = Integer.parseInt(arg.substring(sep + 1));

				try {
					connection = openConnection();
					dos = openRequest(connection, 1);
					dos.writeUTF("getHighScore");
					dos.writeInt(scoreId);
					// A fixed count of 10 is sent after the score id.
					dos.writeInt(10);
					if (usertag == null) {
						usertag = "";
					}
					dos.writeUTF(usertag);
					dis = openResponse(connection);
					int count = dis.readInt();
					// A negative count drops the stream so the code below reports failure through
					// resetItem without reading a table.
					if (count < 0) {
						dis.close();
						dis = null;
					}
				} catch (Exception e) {
					// On any error, including a null stream from a non-OK response, all three are
					// closed and cleared, so the connection is not closed a second time below.
					closeQuietly(dis, dos, connection);
					dis = null;
					dos = null;
					connection = null;
				} finally {
					// the response stream stays open, it is read below; the connection closes
					// after it, since closing a connection may close its streams too
					closeQuietly(null, dos, null);
				}

				// The table is read only when a stream survived; readFrom's result above -1 counts
				// as success and shows the table, anything else falls through to resetItem.
				RecordTable obj = new RecordTable();
				int result = dis != null ? obj.readFrom(dis) : -1;
				closeQuietly(null, null, connection);
				if (dis != null) {
					if (result > -1) {
						if (!stopRequested) {
							listener.showDialog(requestId, obj, usertag, scoreId);
						}
						continue;
					}
				}
				if (!stopRequested) {
					listener.resetItem(requestId);
				}
				continue;
			}

			// A positive lookup result passes the nickname to setOption and marks it fetched; zero
			// or negative is passed on as the state through setItemState.
			if (request == OP_NICKNAME) {
				StringBuffer usertag = new StringBuffer();
				int result = fetchUserProp("nickname", usertag);
				if (stopRequested) {
					continue;
				}
				if (result > 0) {
					listener.setOption(requestId, usertag.toString());
					nicknameFetched = true;
				} else {
					listener.setItemState(requestId, result);
				}
				continue;
			}

			if (request == OP_RECOMMEND) {
				HttpConnection connection = null;
				DataOutputStream dos = null;
				DataInputStream dis = null;
				sendNicknameOnce(listener);

				String[] items = null;

				try {
					connection = openConnection();
					dos = openRequest(connection, 1);
					dos.writeUTF("M7RecommendGame");
					dis = openResponse(connection);
					// The reply is a status int, then, when the status is positive, a string count
					// and that many UTF strings; a negative count is treated as an error.
					int count = dis.readInt();
					if (count > 0) {
						int ids = dis.readInt();
						if (ids < 0) {
							throw new IOException();
						}
						Vector received = new Vector();
						for (int i = 0; i < ids; i++) {
							received.addElement(dis.readUTF());
						}
						items = new String[received.size()];
						received.copyInto(items);
					}
				} catch (Exception e) {
					items = null;
				} finally {
					closeQuietly(dis, dos, connection);
				}
				
				if (stopRequested) {
					continue;
				}
				// A null list, from an error or a status of zero or less, is reported through
				// showItem instead.
				if (items != null) {
					listener.setOptions(requestId, items);
				}
				else {
					listener.showItem(requestId);
				}
				continue;
			}

			if (request == OP_RATE_GAME) {
				sendNicknameOnce(listener);
				// arg is id or id|comment, e.g. "5|good" gives scoreId 5 and comment "good", and
				// "5" sends no comment string.
				int sep = arg.indexOf("|");
				int scoreId = 0;
				String comment = null;
				// queueRate appends the comment after a '|' only when one is given.
				if (sep != -1) {
					scoreId = Integer.parseInt(arg.substring(0, sep));
					comment = arg.substring(sep + 1);
				}
				else {
					scoreId = Integer.parseInt(arg);
				}
				HttpConnection connection = null;
				DataOutputStream dos = null;
				DataInputStream dis = null;
				int result = 0;
				
				try {
					connection = openConnection();
					dos = openRequest(connection, 1);
					dos.writeUTF("RATEGAME");
					dos.writeInt(scoreId);
					if (comment != null) {
						dos.writeUTF(comment);
					}
					dis = openResponse(connection);
					result = dis.readInt();
				} catch (Exception e) {
					result = 0;
				} finally {
					closeQuietly(dis, dos, connection);
				}
				
				if (stopRequested) {
					continue;
				}
				// Success passes the rated id, not the server result, to setItemCount.
				if (result > 0) {
					listener.setItemCount(requestId, scoreId);
				}
				else {
					listener.hideItem(requestId);
				}
				continue;
			}

			if (request == OP_ADD_SCORE_SHORT) {
				sendNicknameOnce(listener);

				StringBuffer buf = new StringBuffer();

				// arg is id|score split at the first '|'; a second '|' inside the score splits off
				// the rest as the extra string, otherwise null is passed and addHighScore sends it
				// as empty.
				int sep = arg.indexOf("|");
				int sep2 = arg.indexOf("|", sep + 1);
				int id = Integer.parseInt(arg.substring(0, sep));
				String ts = null;
				String score = null;
				if (sep2 != -1) {
					score = arg.substring(sep + 1, sep2);
					ts = arg.substring(sep2 + 1);
				}
				else {
					score = arg.substring(sep + 1);
				}
				int result = addHighScore(id, score, ts, buf);
				if (stopRequested) {
					continue;
				}
				// Only success is reported: a negative result, including any error inside
				// addHighScore, gets no callback.
				if (result >= 0) { 
					listener.setItemText(requestId, result, buf.toString());
				}
				continue;
			}

			if (request == OP_ADD_SCORE) {
					sendNicknameOnce(listener);

					StringBuffer buf = new StringBuffer();

					// arg is id|score or id|score|extra, e.g. "3|1200|x" gives id 3, score "1200"
					// and extra "x".
					int sep = arg.indexOf("|");
					int sep2 = arg.indexOf("|", sep + 1);
					int id = Integer.parseInt(arg.substring(0, sep));
					String ts = null;
					String score = null;
					if (sep2 != -1) {
						score = arg.substring(sep + 1, sep2);
						ts = arg.substring(sep2 + 1);
					}
					else {
						score = arg.substring(sep + 1);
					}
					int result = addHighScore(id, score, ts, buf);
					if (stopRequested) {
						continue;
					}
					// Success passes the server result and reply string to setNamedValue; failure,
					// -1 from addHighScore, calls selectItem2.
					if (result >= 0) {
						listener.setNamedValue(requestId, result, buf.toString());
					}
					else {
						listener.selectItem2(requestId);
					}
				continue;
			}

			// Unlike the other requests this one makes no nickname lookup first.
			if (request == OP_REGISTER_USER) {
				String usertag = arg;
				String username = null;
				// Split at the last '|', so a usertag containing '|' keeps it and only the text
				// after the last one becomes the username; without '|' no username string is sent.
				int index = arg.lastIndexOf('|');
				if (index >= 0) {
					username = arg.substring(index + 1);
					usertag = arg.substring(0, index);
				}

				DataInputStream dis = null;
				StringBuffer nick = new StringBuffer();
				DataOutputStream dos = null;
				HttpConnection connection = null;
				int result = 0;
				
				try {
					connection = openConnection();
					dos = openRequest(connection, 1);
					dos.writeUTF("REGISTERUSER");
					dos.writeUTF(usertag);
					if (username != null)
						dos.writeUTF(username);
					dis = openResponse(connection);
					// On any error result stays 0 or whatever was read, and the nickname stays
					// empty, so failures reach setLabelValue.
					result = dis.readInt();
					nick.append(dis.readUTF());
				} catch (Exception e) {
				} finally {
					closeQuietly(dis, dos, connection);
				}
				
				if (!stopRequested) {
					String s = nick.toString();
					// Zero or negative means failure and goes to setLabelValue; a positive result
					// passes the returned nickname to setTextPair.
					if (result <= 0) {
						listener.setLabelValue(requestId, s, result);
					}
					else {
						listener.setTextPair(requestId, usertag, s);
					}						
				}
			}
		}
	}
    
    /**
     * Uses the same lookup as the nickname request but reports through setTitle; on failure
     * nothing is reported and the next request tries again.
     */
    private void sendNicknameOnce(GameListener listener) {
		if (!nicknameFetched) {
			StringBuffer usertag = new StringBuffer();
			int result = fetchUserProp("nickname", usertag);
			if (stopRequested) {
				return;
			}
			if (result > 0) {
				listener.setTitle(usertag.toString());
				nicknameFetched = true;
			}
		}
	}
    
    /**
     * Locks args itself, not this, so it shares only onUpdate's lock.
     */
    private void enqueueArg(Object o) {
    	synchronized (args) {
    		args.addElement(o);
		}
    }
    
    /**
     * Runs the queued listener events on the calling thread, in the order they came. Each entry's
     * first element is its type and the rest are its arguments; the queue is locked only while an
     * entry is taken off.
     */
    public final void onUpdate(GameListener target) {
        // Starting with type -1 makes the first pass skip the switch and go straight to taking an
        // entry; the loop ends when the queue is empty.
        Object[] arr = null;
        int type = -1;
        do {
            switch (type) {
                case 0:
                    target.setNamedValue(((Integer) arr[1]).intValue(), ((Integer) arr[2]).intValue(), (String) arr[3]);
                    break;
                case 1:
                    target.setItemText(((Integer) arr[1]).intValue(), ((Integer) arr[2]).intValue(), (String) arr[3]);
                    break;
                case 2:
                    target.selectItem2(((Integer) arr[1]).intValue());
                    break;
                case 3:
                    target.showDialog(((Integer) arr[1]).intValue(), (RecordTable) arr[2], (String) arr[3],
                            ((Integer) arr[4]).intValue());
                    break;
                case 4:
                    target.resetItem(((Integer) arr[1]).intValue());
                    break;
                case 5:
                    target.setOption(((Integer) arr[1]).intValue(), (String) arr[2]);
                    break;
                case 6:
                    target.setItemState(((Integer) arr[1]).intValue(), ((Integer) arr[2]).intValue());
                    break;
                case 7:
                    target.setItemCount(((Integer) arr[1]).intValue(), ((Integer) arr[2]).intValue());
                    break;
                case 8:
                    target.hideItem(((Integer) arr[1]).intValue());
                    break;
                case 9:
                    target.setOptions(((Integer) arr[1]).intValue(), (String[]) arr[2]);
                    break;
                case 10:
                    target.showItem(((Integer) arr[1]).intValue());
                    break;
                case 11:
                    target.setTextPair(((Integer) arr[1]).intValue(), (String) arr[2], (String) arr[3]);
                    break;
                case 12:
                    target.setLabelValue(((Integer) arr[1]).intValue(), (String) arr[2], ((Integer) arr[3]).intValue());
                    break;
                case 13:
                    target.setTitle((String) arr[1]);
                    break;
                default:
                    break;
            }
            // Events added while callbacks run are picked up by the same call, since the queue is
            // checked again after each one.
            synchronized (args) {
                if (args.size() > 0) {
                    arr = (Object[]) args.elementAt(0);
                    args.removeElementAt(0);
                    type = ((Integer) arr[0]).intValue();
                } else {
                    type = -1;
                }
            }
        } while (type != -1);
    }

    /**
     * Each queue method appends to all four vectors under this object's lock and notifies the
     * worker; the nickname and recommendation requests carry a null argument.
     */
    public synchronized void queueNickname(GameListener listener) {
    	opQueue.addElement(OP_NICKNAME);
    	listeners.addElement(listener);
    	args.addElement(null);
    	requestIds.addElement(new Integer(++requestCount));
    	this.notify();
    }
    
	public synchronized void queueRecommend(GameListener listener) {
		opQueue.addElement(OP_RECOMMEND);
		listeners.addElement(listener);
		args.addElement(null);
		requestIds.addElement(new Integer(++requestCount));
		this.notify();
	}

	public synchronized void queueHighScoreGet(String usertag, int scoreId, GameListener listener) {
		opQueue.addElement(OP_HIGH_SCORE);
		listeners.addElement(listener);
		// The score id is queued after the usertag; a null usertag is queued as empty.
		args.addElement((usertag == null ? "" : usertag) + "|" + String.valueOf(scoreId));
		requestIds.addElement(new Integer(++requestCount));
		this.notify();
	}
    
    public synchronized void queueRegister(String usertag, String username, GameListener listener) {
		opQueue.addElement(OP_REGISTER_USER);
		listeners.addElement(listener);
		if (username != null) {
			usertag = usertag + "|" + username;
		}
		// Queued as usertag or usertag|username, e.g. "u1|bob"; run splits it at the last '|'.
		args.addElement(usertag);
		requestIds.addElement(new Integer(++requestCount));
		this.notify();
	}
    
    /**
     * Returns the id the listener callbacks will receive for this request.
     */
    public synchronized int queueAddScore(int id, String score, String extraData, GameListener listener) {
		opQueue.addElement(OP_ADD_SCORE);
		listeners.addElement(listener);
		String arg = String.valueOf(id) + "|" + score;
		if (extraData != null)
			arg += ("|" + extraData);
		args.addElement(arg);
		requestIds.addElement(new Integer(++requestCount));
		this.notify();
		return requestCount;
	}
    
    public synchronized int queueAddScoreShort(int id, String score, GameListener listener) {
		opQueue.addElement(OP_ADD_SCORE_SHORT);
		listeners.addElement(listener);
		String arg = String.valueOf(id) + "|" + score;
		args.addElement(arg);
		requestIds.addElement(new Integer(++requestCount));
		this.notify();
		return requestCount;
	}
    
	public synchronized void queueRate(int id, String str, GameListener listener) {
		opQueue.addElement(OP_RATE_GAME);
		listeners.addElement(listener);
		String arg = Integer.toString(id);
		if (str != null)
			arg += ("|" + str);
		args.addElement(arg);
		requestIds.addElement(new Integer(++requestCount));
		this.notify();
	}
    
    /**
     * Needs init to have stored the MIDlet and the UNITYENTRYPOINT property to be set; its value
     * is trimmed and opened as an HttpConnection.
     */
    public static HttpConnection openConnection() throws IOException {
        String url = midlet.getAppProperty("UNITYENTRYPOINT");
        url = url.trim();
        return (HttpConnection) Connector.open(url);
    }
    
    /**
     * Returns null unless the status is HTTP 200, including when reading the status fails; callers
     * then hit a NullPointerException on their first read, which their catch-all blocks treat as
     * failure.
     */
    public static DataInputStream openResponse(HttpConnection connection) throws IOException {
        int responseCode = 0;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
        }
        if (responseCode == HttpConnection.HTTP_OK) {
            InputConnection inputConnection = (InputConnection) connection;
            DataInputStream dataInputStream = inputConnection.openDataInputStream();
            // skip the response header
            try {
                dataInputStream.readLong();
                dataInputStream.readInt();
                dataInputStream.readUTF();
                dataInputStream.readInt();
            } catch (IOException e) {
                // A header cut short closes the stream before rethrowing, so callers get no
                // half-read stream.
                closeQuietly(dataInputStream, null, null);
                throw e;
            }
            return dataInputStream;
        } else {
            return null;
        }
    }
    
    /**
     * Closes output, then input, then the connection, each only when non-null and each ignoring
     * its own IOException, so one failure does not skip the rest.
     */
    public static void closeQuietly(DataInputStream dataInputStream, DataOutputStream dataOutputStream, HttpConnection httpConnection) {
		if (dataOutputStream != null) {
			try {
				dataOutputStream.close();
			} catch (IOException e) {}
		}
		if (dataInputStream != null) {
			try {
				dataInputStream.close();
			} catch (IOException ioe) {}
		}
		if (httpConnection != null) {
			try {
				httpConnection.close();
			} catch (IOException ioe) {}
		}
	}
    
    /**
     * Sets POST and headers, then writes the common request header: the int 90001, user id, device
     * id, game id, language, 0 and 1; the caller then writes its command string and parameters.
     */
    public static DataOutputStream openRequest(HttpConnection connection, int type) throws IOException {
        connection.setRequestMethod("POST");
        String valueStr = midlet.getAppProperty("UNITYCONTENTTYPE");
        String contentType = "*/*";
        boolean typeFound = false;

        if (valueStr == null) {
            contentType = "*/*";
            typeFound = true;
        } else {
            valueStr.trim();
            if ("NONE".equals(valueStr))
                typeFound = false;
            else {
                contentType = valueStr;
                typeFound = true;
            }
        }

        if (typeFound) {
            connection.setRequestProperty("content-type", contentType);
        }
        connection.setRequestProperty("accept", "*/*");

        OutputConnection outputConnection = (OutputConnection) connection;
        DataOutputStream dataOutputStream = new DataOutputStream(outputConnection.openOutputStream());

        // UNITYUSERTAG, when set, names the property that holds the user id; otherwise the id
        // comes from UNITYUSERID.
        String userIdTag;
        if (midlet.getAppProperty("UNITYUSERTAG") != null) {
            userIdTag = midlet.getAppProperty("UNITYUSERTAG");
            userIdTag = userIdTag.trim();
        } else {
            userIdTag = "UNITYUSERID";
        }
        dataOutputStream.writeInt(90001);
        // The user id and device id properties must be present and the device id numeric, or this
        // throws and the request fails.
        String userIdStr = midlet.getAppProperty(userIdTag).trim();
        dataOutputStream.writeUTF(userIdStr);
        String deviceIdStr = midlet.getAppProperty("UNITYDEVICEID").trim();
        int deviceId = Integer.parseInt(deviceIdStr);
        dataOutputStream.writeInt(deviceId);
        // deviceId is reused to hold the game id: -1 when UNITYGAMEID is missing or not a number.
        try {
            String gameIdStr = midlet.getAppProperty("UNITYGAMEID");
            if (gameIdStr == null)
                deviceId = -1;
            else
                deviceId = Integer.parseInt(gameIdStr.trim());
        } catch (Exception e) {
            deviceId = -1;
        }
        dataOutputStream.writeInt(deviceId);
        dataOutputStream.writeUTF(language);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(1);

        return dataOutputStream;
    }
    
    /**
     * Posts LookupUserProp with the property name; returns the server's status int and appends the
     * reply string to strBuffer, and any failure before the status is read returns 0.
     */
    public static int fetchUserProp(String str, StringBuffer strBuffer) {
        DataInputStream dataInputStream = null;
        HttpConnection httpConnection = null;
        int responseCode = 0;
        DataOutputStream dataOutputStream = null;
        
        try {
            httpConnection = openConnection();
            dataOutputStream = openRequest(httpConnection, 1);
            dataOutputStream.writeUTF("LookupUserProp");
            dataOutputStream.writeUTF(str);
            dataInputStream = openResponse(httpConnection);
            responseCode = dataInputStream.readInt();
            str = dataInputStream.readUTF();
            strBuffer.append(str);
        } catch (Exception exception) {
        } finally {
        	closeQuietly(dataInputStream, dataOutputStream, httpConnection);
        }
        
        return responseCode;
    }
    
    /**
     * Posts addHighScore with the id, score and extra string, null ones sent as empty; returns the
     * server's int and appends its reply string, or -1 if the status is never read.
     */
    public static int addHighScore(int id, String score, String extraData, StringBuffer strBuffer) {
    	DataInputStream dataInputStream = null;
        HttpConnection httpConnection = null;
        int result = -1;
        DataOutputStream dataOutputStream = null;
        
        try {
            httpConnection = openConnection();
            dataOutputStream = openRequest(httpConnection, 1);
            dataOutputStream.writeUTF("addHighScore");
            dataOutputStream.writeInt(id);
            if (score == null) {
            	score = "";
            }
            dataOutputStream.writeUTF(score);
            if (extraData == null) {
            	extraData = "";
            }
            dataOutputStream.writeUTF(extraData);
            dataInputStream = openResponse(httpConnection);
            result = dataInputStream.readInt();
            score = dataInputStream.readUTF();
            strBuffer.append(score);
        } catch (Exception exception) {
        } finally {
        	closeQuietly(dataInputStream, dataOutputStream, httpConnection);
        }
        
        return result;
    }
    
    /**
     * Stores the MIDlet used for all property lookups and takes the request language from
     * UNITYLANGUAGE, empty when absent.
     */
    public static void init(MIDlet midlet1) {
    	midlet = midlet1;
    	String lang = midlet.getAppProperty("UNITYLANGUAGE");
		if (lang == null) {
			language = "";
		}
		else {
			language = lang;
		}
    }
    
    /**
     * Same as init but with the language given directly instead of read from the properties.
     */
    public static void initWithLanguage(MIDlet m, String lang) {
    	midlet = m;
    	language = lang;
    }

	public final void setSelection(int i) {
		getIntState()[6] = i;
	}

	/**
	 * Key setters store the array in a slot and its index in int state, entry 3 for key A and
	 * entry 4 for key B.
	 */
	public final void setKeyB(char[] keyB, int index) {
		getIntState()[4] = index;
		setSlot(5, keyB);
	}

	/**
	 * Matches by reference, not by content: only the exact arrays given to setKeyA or setKeyB are
	 * found, returning their stored index; any other array gives -3.
	 */
	public final int indexOfKey(char[] key) {
		int[] intState = getIntState();
		Object keyA = getSlot(4);
		Object keyB = getSlot(5);
		if (keyA == key) {
			return intState[3];
		}
		if (keyB == key) {
			return intState[4];
		}
		return -3;
	}

	public final void setKeyA(char[] keyA, int index) {
		getIntState()[3] = index;
		setSlot(4, keyA);
	}
	
	/**
	 * Counts entries over all levels; e.g. levels of lengths 3, 5 and 2 give 10.
	 */
	public final int getTotalLength() {
		char[][][] levels = getLevels();
		return sumLengths(levels.length);
	}
	
	/**
	 * Clears the current level in entry 2 and its start offset in entry 7.
	 */
	final void resetCounters() {
		int[] intState = getIntState();
		intState[2] = 0;
		intState[7] = 0;
	}
	
	/**
	 * Looks up slot 2's value for the current level held in entry 2.
	 */
	public final int getCurrent() {
		int[] values = (int[]) getSlot(2);
		int[] intState = getIntState();
		return values[intState[2]];
	}

	/**
	 * Sums the lengths of levels 0 to i-1, the offset of level i's first entry when levels are
	 * laid end to end; with lengths 3, 5, 2, sumLengths(2) is 8.
	 */
	int sumLengths(int i) {
		char[][][] levels = getLevels();
		int result = 0;
		for (int j = 0; j < i; ++j) {
			result += levels[j].length;
		}
		return result;
	}

	/**
	 * Stores the level and, unless entry 1 equals 2, its start offset in entry 7; e.g. setLevel(2)
	 * with lengths 3, 5, 2 sets entry 7 to 8.
	 */
	public final void setLevel(int i) {
		int[] intState = getIntState();
		intState[2] = i;
		if (intState[1] != 2) {
			intState[7] = sumLengths(intState[2]);
		}
	}

	/**
	 * These accessors cast by slot, 6 names, 1 levels, 0 int state, so a slot holding another type
	 * throws ClassCastException.
	 */
	public final char[][] getNames() {
		return (char[][]) getSlot(6);
	}

	public final char[][][] getLevels() {
		return (char[][][]) getSlot(1);
	}

	public final int[] getIntState() {
		return (int[]) getSlot(0);
	}

}
