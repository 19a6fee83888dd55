package com.lantavio.webcardio.patch;

import com.lantavio.webcardio.common.models.BasePatchData;
import com.lantavio.webcardio.common.models.broadcast.BroadcastData;
import com.lantavio.webcardio.logger.Log;
import com.lantavio.webcardio.logger.LogMessages;
import com.lantavio.webcardio.patch.socket.BaseSocket;
import com.lantavio.webcardio.patch.socket.FindPatchSocket;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * This class is using find the broadcast message using a callback method
 */
public class FindPatchConnection implements BaseSocket.ISocketCallBack, Runnable {

    /**
     * Listens for broadcasts and passes each event to the registered callbacks. Any callback that
     * returns true is removed after the event.
     */
    public static final String TAG = FindPatchConnection.class.getSimpleName();
    private final Object lock = new Object();
    public boolean running;
    private FindPatchSocket socket;
    private List<IConnectionCallBack> callbacks;
    private BroadcastData lastBroadcast;
    public static FindPatchConnection instance;

    /**
     * Lazy and unsynchronized singleton.
     */
    public static FindPatchConnection getInstance() {
        if (instance == null) {
            instance = new FindPatchConnection();
        }
        return instance;
    }

    private FindPatchConnection() {
        callbacks = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * This method is all initialize the socket, callback for broadcasting and starting the thread
     */
    public final void registerCallback(IConnectionCallBack callback) {
        // The first registration, or the first after the thread stops, clears old callbacks and
        // starts the listener thread. All of it runs under lock, so two registrations cannot both
        // start a thread, and an ending listener sees running and socket change together.
        synchronized (lock) {
            if (!running) {
                running = true;

                callbacks.clear();
                callbacks.add(callback);

                socket = new FindPatchSocket();
                socket.callback = this;

                Thread t = new Thread(this);
                t.setName("findpatch");
                t.start();

                Log.info(TAG, LogMessages.compose("findpatch", "thd", "start", "at"), System.currentTimeMillis());
            } else {
                // Registering the same callback twice keeps a single entry.
                if (!callbacks.contains(callback)) {
                    callbacks.add(callback);
                } else {
                    Log.info(TAG, "Find patch interactor instance already present");
                }

                Log.info(TAG, LogMessages.compose("findpatch", "thd", "alrdy"), "start");
            }
        }
    }


    @Override
    public void run() {
        // The socket is closed here, on the listener thread, once running turns false.
        FindPatchSocket socket = this.socket;
        while (running && socket == this.socket) {
            Log.info(TAG, "Find patch waiting for data " + System.currentTimeMillis());
            try {
                if (socket != null) {
                    socket.receive();
                }
            } catch (SocketTimeoutException e) {
                if (socket != null) {
                    handleSocketTimeout();
                }
            } catch (IOException e) {
                if (socket != null) {
                    onError(e.getMessage());
                }
            }
        }
        if (socket != null) {
            socket.close();
        }

        synchronized (lock) {
            if (socket == this.socket) running = false;
        }
        Log.info(TAG, LogMessages.compose("findpatch", "thd", "stopd"), System.currentTimeMillis());
    }

    /**
     * This method used to notify the socket error
     */
    @Override
    public final void onError(String message) {
        Log.info(TAG, LogMessages.compose("findpatch", "con", "err"), message);

        synchronized (lock) {
            if (callbacks != null && callbacks.size() > 0) {
                Log.info(TAG, "callbacks before: " + callbacks.size());
                // Handled callbacks are collected first and removed after the loop, so the list is
                // never changed while it is iterated.
                ArrayList<IConnectionCallBack> copies = new ArrayList<>();
                for (IConnectionCallBack callback : callbacks) {
                    boolean isHandled = callback.onError(message);
                    Log.info(TAG, "is handled: " + isHandled);
                    if (isHandled) {
                        copies.add(callback);
                    }
                }
                if (copies.size() > 0) {
                    callbacks.removeAll(copies);
                }
                Log.info(TAG, "callbacks after: " + callbacks.size());
            }
        }
    }

    /**
     * This method used to notify the socket timeout
     */
    private void handleSocketTimeout() {
        Log.info(TAG, LogMessages.compose("findpatch", "sckt", "tm o"), System.currentTimeMillis());
        synchronized (lock) {
            if (callbacks != null && callbacks.size() > 0) {
                Log.info(TAG, "callbacks before: " + callbacks.size());
                ArrayList<IConnectionCallBack> copies = new ArrayList<>();
                for (IConnectionCallBack callback : callbacks) {
                    boolean isHandled = callback.onTimeout();
                    Log.info(TAG, "is handled: " + isHandled);
                    if (isHandled) {
                        copies.add(callback);
                    }
                }
                if (copies.size() > 0) {
                    callbacks.removeAll(copies);
                }
                Log.info(TAG, "callbacks after: " + callbacks.size());
            }
        }
    }

    /**
     * This method used to notify the received broadcast packet to it's callback
     *
     * @param data The packet data is the broadcast data
     */
    @Override
    public final void onPacketReceived(BasePatchData data) {
        BroadcastData broadcastData = (BroadcastData) data;
        Log.info(TAG, LogMessages.compose("findpatch", "rxed", "brdc"), broadcastData.getPatchName());
        Log.info(TAG, LogMessages.compose("brdc", "data"), broadcastData);

        if (broadcastData.sessionDuration != null && broadcastData.sessionCount > 0) {
            Log.debug(TAG, "Session Array: " + Arrays.deepToString(broadcastData.sessionDuration));
        }

        synchronized (lock) {
            // Stored even when no callbacks are registered, so getLastBroadcast always returns the
            // newest broadcast.
            lastBroadcast = broadcastData;

            if (callbacks != null && callbacks.size() > 0) {
                Log.info(TAG, "callbacks before: " + callbacks.size());
                ArrayList<IConnectionCallBack> copies = new ArrayList<>();
                for (IConnectionCallBack callback : callbacks) {
                    boolean isHandled = callback.onPacketReceived(broadcastData);
                    Log.info(TAG, "is handled: " + isHandled);
                    if (isHandled) {
                        copies.add(callback);
                    }
                }
                if (copies.size() > 0) {
                    callbacks.removeAll(copies);
                }
                Log.info(TAG, "callbacks after: " + callbacks.size());
            }
        }
    }

    /**
     * This method used to deregister the callback
     *
     * @param callback is to be used to deregister the callback for receiving  broadcast
     */
    public final boolean unregisterCallback(IConnectionCallBack callback) {
        synchronized (lock) {
            // Returns false if the callback was not registered.
            return callbacks.remove(callback);
        }
    }

    public final BroadcastData getLastBroadcast() {
        synchronized (lock) {
            return lastBroadcast;
        }
    }

    public interface IConnectionCallBack {

        /**
         * This method used to get the broad cast packet received
         */
        boolean onPacketReceived(BroadcastData data);

        /**
         * This method used to notify the socket timeout
         */
        boolean onTimeout();

        /**
         * This method used to notify the socket error
         */
        boolean onError(String message);
    }
}
