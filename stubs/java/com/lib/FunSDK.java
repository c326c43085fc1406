/*
 * Stand-in for the camera SDK's FunSDK (not served by any registry): no network, no device, no
 * decoding. It keeps the result handlers the app registers by id and answers each request by
 * posting the matching result message back to the requesting handler on the main thread
 * (android.os.Handler on the main Looper), built from what the request carried:
 *   SysGetDevList(hUser, user, pwd, seq) -> msg 5000 (device list): arg1 = 0 and ex.pData = one
 *       SDBDeviceInfo record (packed with G) describing the login target (the address/port given to
 *       SysInitNet and the user name), ex.sender = hUser; arg1 < 0 and no data when the SDK is not
 *       initialised, SysInitNet was not called or was given a bad address/port, or user is null.
 *   MediaRealPlay(hUser, devId, chn, stream, wnd, seq) -> msg 5501 (play started): arg1 = 0 and
 *       ex.sender = the returned player handle; arg1 < 0 (and the same negative value returned)
 *       when no login succeeded, devId is empty, chn < 0, stream is not 0 (main) / 1 (extra) or
 *       wnd is null.
 * msg.arg2 echoes the request's seq. MediaStop and MediaSetPlayLuminance answer synchronously.
 * Requests for an id no handler is registered under are refused with a negative return value.
 * MyUnInitNetSDK forgets handlers, login and players and drops results not yet delivered.
 * What the device would show is logged under the tag "FunSDK": each stream started and stopped, each brightness set.
 */
package com.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lib.sdk.struct.SDBDeviceInfo;

import java.util.HashMap;
import java.util.Map;

public class FunSDK {

    // result message ids the app waits for
    private static final int MSG_SYS_GET_DEV_LIST = 5000;
    private static final int MSG_START_PLAY_MEDIA = 5501;

    // the stand-in's own error codes
    private static final int ERR_NOT_INITIALIZED = -10001;
    private static final int ERR_NO_HANDLER = -10002;
    private static final int ERR_BAD_SERVER = -10003;
    private static final int ERR_BAD_ARGUMENT = -10004;
    private static final int ERR_NOT_LOGGED_IN = -10005;
    private static final int ERR_NO_SUCH_PLAYER = -10006;

    private static final int STREAM_MAIN = 0;
    private static final int STREAM_EXTRA = 1;

    private static final Object LOCK = new Object();

    private static boolean sdkInitialized;
    private static boolean netInitialized;
    /** Bumped by MyUnInitNetSDK so that results posted before it are dropped. */
    private static int generation;

    private static final Map<Integer, IFunSDKResult> handlers = new HashMap<Integer, IFunSDKResult>();
    private static int nextUserId = 1;

    private static String serverAddress;
    private static int serverPort;
    private static boolean serverValid;
    /** User name of the last successful SysGetDevList, null when not logged in. */
    private static String loginUser;

    private static final Map<Integer, Player> players = new HashMap<Integer, Player>();
    private static int nextPlayerHandle = 1;

    private static final class Player {
        final String devId;
        final int channel;
        final int stream;
        final Object window;
        int luminance = 50;

        Player(String devId, int channel, int stream, Object window) {
            this.devId = devId;
            this.channel = channel;
            this.stream = stream;
            this.window = window;
        }
    }

    public static int Init(int param, Object info) {
        synchronized (LOCK) {
            sdkInitialized = true;
            return 0;
        }
    }

    public static int MyInitNetSDK() {
        synchronized (LOCK) {
            if (!sdkInitialized) {
                return ERR_NOT_INITIALIZED;
            }
            netInitialized = true;
            return 0;
        }
    }

    public static int MyUnInitNetSDK() {
        synchronized (LOCK) {
            netInitialized = false;
            generation++;
            handlers.clear();
            players.clear();
            serverAddress = null;
            serverPort = 0;
            serverValid = false;
            loginUser = null;
            return 0;
        }
    }

    /**
     * Registers handler for result messages. Returns old when old is already registered to this
     * same handler, otherwise a new id. A null handler unregisters old and returns 0.
     */
    public static int GetId(int old, IFunSDKResult handler) {
        synchronized (LOCK) {
            if (handler == null) {
                handlers.remove(old);
                return 0;
            }
            if (handlers.get(old) == handler) {
                return old;
            }
            while (nextUserId <= 0 || handlers.containsKey(nextUserId)) {
                nextUserId = nextUserId <= 0 ? 1 : nextUserId + 1;
            }
            int id = nextUserId++;
            handlers.put(id, handler);
            return id;
        }
    }

    /** Sets the server the next SysGetDevList logs in to. */
    public static int SysInitNet(String address, int port) {
        synchronized (LOCK) {
            serverAddress = address;
            serverPort = port;
            serverValid = address != null && address.trim().length() > 0 && port > 0 && port <= 65535;
            loginUser = null;
            return serverValid ? 0 : ERR_BAD_SERVER;
        }
    }

    /** Logs in to the server set by SysInitNet; answered with message 5000. */
    public static int SysGetDevList(int hUser, String user, String password, int seq) {
        synchronized (LOCK) {
            if (!handlers.containsKey(hUser)) {
                return ERR_NO_HANDLER;
            }
            int result;
            byte[] data = null;
            if (!sdkInitialized || !netInitialized) {
                result = ERR_NOT_INITIALIZED;
            } else if (!serverValid) {
                result = ERR_BAD_SERVER;
            } else if (user == null) {
                result = ERR_BAD_ARGUMENT;
            } else {
                SDBDeviceInfo entry = new SDBDeviceInfo();
                String target = serverAddress.trim() + ":" + serverPort;
                G.StrToBytes(target, entry.devId);
                G.StrToBytes(serverAddress.trim(), entry.devName);
                G.StrToBytes(user, entry.loginName);
                G.StrToBytes(serverAddress.trim(), entry.address);
                entry.port = serverPort;
                data = G.ObjToBytes(new SDBDeviceInfo[] {entry});
                loginUser = user;
                result = 0;
            }
            if (result < 0) {
                loginUser = null;
            }
            post(hUser, MSG_SYS_GET_DEV_LIST, result, seq, hUser, data);
            return 0;
        }
    }

    /**
     * Opens the live stream of channel chn of device devId in window wnd (stream 0 main, 1 extra).
     * Returns the player handle, answered with message 5501; a window shows one stream, so a player
     * already on wnd is stopped.
     */
    public static int MediaRealPlay(int hUser, String devId, int chn, int stream, Object wnd, int seq) {
        synchronized (LOCK) {
            if (!handlers.containsKey(hUser)) {
                return ERR_NO_HANDLER;
            }
            int result;
            if (!sdkInitialized || !netInitialized) {
                result = ERR_NOT_INITIALIZED;
            } else if (loginUser == null) {
                result = ERR_NOT_LOGGED_IN;
            } else if (devId == null || devId.trim().length() == 0 || chn < 0
                    || (stream != STREAM_MAIN && stream != STREAM_EXTRA) || wnd == null) {
                result = ERR_BAD_ARGUMENT;
            } else {
                result = 0;
            }
            if (result < 0) {
                post(hUser, MSG_START_PLAY_MEDIA, result, seq, 0, null);
                return result;
            }
            Integer onWindow = null;
            for (Map.Entry<Integer, Player> e : players.entrySet()) {
                if (e.getValue().window == wnd) {
                    onWindow = e.getKey();
                }
            }
            if (onWindow != null) {
                players.remove(onWindow);
            }
            while (nextPlayerHandle <= 0 || players.containsKey(nextPlayerHandle)) {
                nextPlayerHandle = nextPlayerHandle <= 0 ? 1 : nextPlayerHandle + 1;
            }
            int handle = nextPlayerHandle++;
            players.put(handle, new Player(devId.trim(), chn, stream, wnd));
            Log.i("FunSDK", "player " + handle + " plays " + devId.trim() + " channel " + chn + (stream == STREAM_MAIN ? " HD" : " SD"));
            post(hUser, MSG_START_PLAY_MEDIA, 0, seq, handle, null);
            return handle;
        }
    }

    public static int MediaStop(int hPlayer) {
        synchronized (LOCK) {
            if (players.remove(hPlayer) == null) {
                return ERR_NO_SUCH_PLAYER;
            }
            Log.i("FunSDK", "player " + hPlayer + " stopped");
            return 0;
        }
    }

    /** Sets the brightness (0..100) of a playing stream. */
    public static int MediaSetPlayLuminance(int hPlayer, int value, int mode) {
        synchronized (LOCK) {
            Player p = players.get(hPlayer);
            if (p == null) {
                return ERR_NO_SUCH_PLAYER;
            }
            if (value < 0 || value > 100) {
                return ERR_BAD_ARGUMENT;
            }
            p.luminance = value;
            Log.i("FunSDK", "player " + hPlayer + " brightness " + value);
            return 0;
        }
    }

    /** Delivers a result to handler hUser on the main thread, unless MyUnInitNetSDK came first. */
    private static void post(final int hUser, final int what, final int result, final int seq,
                             final int sender, final byte[] data) {
        final int postedIn = generation;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                IFunSDKResult target;
                synchronized (LOCK) {
                    if (postedIn != generation) {
                        return;
                    }
                    target = handlers.get(hUser);
                }
                if (target == null) {
                    return;
                }
                MsgContent ex = new MsgContent();
                ex.pData = data;
                ex.sender = sender;
                target.OnFunSDKResult(Message.obtain(null, what, result, seq), ex);
            }
        });
    }
}
