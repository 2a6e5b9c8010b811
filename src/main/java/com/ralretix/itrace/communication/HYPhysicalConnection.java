/*
 * Keeps one shared TCP link per device address and lets several HydraConnection clients use it.
 * Connect registers a client and, when disconnected, starts a Netty client; once the channel
 * opens, onPhysicalConnected and handleReceivedCommand run a handshake one reply at a time: user
 * lookup, MD5 challenge response, encryption and compression queries, device name, version, CMS
 * priority, active config and user rights. OnMessageReceived rebuilds framed replies across
 * callbacks and hands each finished frame to handleReceivedCommand. After Connected,
 * PerformCommand queues handlers, priority queue first, and sends one at a time under
 * mCommandLock; each reply completes the current handler and triggers the next. A keep-alive
 * thread probes an idle link, and the last client's Disconnect closes it.
 */
package com.ralretix.itrace.communication;

import android.os.Looper;

import com.ralretix.itrace.communication.commandhandlers.HYCommandHandler;
import com.ralretix.itrace.util.Logger;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * @brief Class for handling one physical network connection, multiple HydraConnection objects
 *        can be connected to one HYPhysicalConnection object
 *
 * A HYPhysicalConnection object has an address and knows all HydraConnection objects that are
 * using this object. HYPhysicalConnection authenticate with the given address and keeps the
 * connection alive if needed. If all HydraConnection disconnect the network connection will
 * be closed.
 */
public class HYPhysicalConnection {
    static final String TAG = "HYPC";
    /**
     * Taken only around the add in ConnectionWithAddress.
     */
    static Object sAllConnectionsLock = new Object();
    /**
     * Registry with one entry per address; resetConnection drops the entry after a physical
     * disconnect, so the next ConnectionWithAddress for that address builds a fresh object.
     */
    static List<HYPhysicalConnection> sAllConnections = new ArrayList<HYPhysicalConnection>();
    /**
     * Mixed into the MD5 input in the RequestChallenge step, between the password and the hex
     * challenge.
     */
    static String MD5_CRYPT_KEY = "MD5_CRYPT_KEY_PLACEHOLDER";

    /**
     * Supplies host, controlPort, user, password and userId; userId is overwritten in the
     * TranslateUser step, so a later handshake on the same address goes straight to the challenge.
     */
    public HYConnectionAddress address;
    /**
     * Clients sharing this link; changed only through the synchronized AddConnection and
     * RemoveConnection, read by the broadcast methods.
     */
    List<HydraConnection> connections = new ArrayList<HydraConnection>();
    /**
     * Mostly changed through updateConnectionState, which broadcasts it; Connect sets Connecting
     * directly, without a broadcast.
     */
    Globals.ConnectionState mConnectionState = Globals.ConnectionState.Disconnected;
    /**
     * Reason code set just before ConnectionFailed is raised during the handshake; 0 until then,
     * read through connectionError().
     */
    int mConnectionError = 0;

    /**
     * Set in onPhysicalConnected; while it is still null, physicalDisconnect releases the
     * bootstrap directly instead of closing a channel.
     */
    private Channel mChannel;
    /**
     * Created in physicalConnect; released and cleared in physicalDisconnect's no-channel branch
     * or in resetConnection.
     */
    private ClientBootstrap mBootstrap;
    /**
     * Watchdog started by physicalDisconnect; interrupted and cleared by onPhysicalDisconnected or
     * resetConnection.
     */
    private Thread disconnectTimeoutThread;

    // Authentication states for authenticate with Hydra device
    enum AuthenticationState {
        /**
         * Each state except Unauthenticated, Authenticated and Failed names the reply
         * handleReceivedCommand is waiting for; GetCMSPriority is skipped for device versions
         * below V02.02.
         */
        Unauthenticated,
        TranslateUser,
        RequestChallenge,
        SentAuthentication,
        CheckEncryption,
        CheckCompression,
        GetDeviceName,
        GetDeviceVersion,
        GetCMSPriority,
        GetActiveConfig,
        GetUserRights,
        Authenticated,
        Failed,
    }

    /**
     * Only consulted while mConnectionState is Authenticating.
     */
    AuthenticationState mAuthState = AuthenticationState.Unauthenticated;

    // Authentication values and user rights
    String mAESKey = null;
    /**
     * Set from the CheckEncryption reply; once true, outgoing payloads are encrypted and incoming
     * ones decrypted with mAESKey, the first 16 characters of the hex MD5 string. Both flags are
     * cleared again in resetConnection.
     */
    boolean bNeedsEncyption = false;
    boolean bNeedsCompression = false;
    /**
     * Taken from the GetCMSPriority reply and later kept current by CMS priority notifications.
     */
    boolean bCmsPriorityActive = false;
    String mDeviceName = null;
    String mDeviceVersion = null;
    /**
     * Stays -1 until the GetActiveConfig reply arrives.
     */
    int mActiveConfig = -1;
    /**
     * Set only when the parsed user-rights file reports itself valid.
     */
    HYUserConfig mUserConfig = null;

    // Data for receiving commands
    int mPendingCommand;
    /**
     * Frame reassembly state: mPendingBytesToRead is the payload still missing for the current
     * frame, and 0 means the next bytes begin a header; mPendingBytesRead is the write offset into
     * mPendingCommandData.
     */
    int mPendingBytesToRead;
    int mPendingBytesRead;
    byte[] mPendingCommandData;
    /**
     * Holds up to five leftover header bytes until the next receive callback.
     */
    ChannelBuffer mPendingHeader;

    // Data for sending commands
    Object mCommandLock = new Object();
    /**
     * Handler whose reply is awaited; null means the next queued command may be written.
     * Keep-alives are sent only while it is null.
     */
    HYCommandHandler mCurrentCommand = null;
    /**
     * Normal queue; the priority queue below is drained before it.
     */
    LinkedBlockingDeque<HYCommandHandler> mCommandQueue = new LinkedBlockingDeque<HYCommandHandler>();
    LinkedBlockingDeque<HYCommandHandler> mPriorityCommandQueue = new LinkedBlockingDeque<HYCommandHandler>();

    // Data for keep alive
    Date mLastSentCommandTime = null;
    /**
     * mLastSentCommandTime above is stamped in writeCommandForHandler and compared in
     * performKeepAliveCommand; this one is stamped for every received frame.
     */
    Date mLastRecveivedCommandTime = null;
    /**
     * Exit flag polled by the keep-alive loop after each quarter-second tick.
     */
    AtomicBoolean mRunKeepAlive = new AtomicBoolean(true);
    /**
     * Keep-alives sent minus replies received; incremented on send, decremented on each
     * COMMAND_KEEP_ALIVE reply. Reaching 3 raises ConnectionInterrupted.
     */
    AtomicInteger mKeepAliveOut = new AtomicInteger(0);
    /**
     * Set when ConnectionInterrupted is raised by missing keep-alives; cleared when the counter
     * returns to 0.
     */
    AtomicBoolean mKeepAliveInterrupted = new AtomicBoolean(false);

    // Return the existing connection for the address or create a new one
    public static HYPhysicalConnection ConnectionWithAddress(HYConnectionAddress address) {
        // Linear scan; the first entry whose address matches is reused, so clients of the same
        // address share one link.
        for (HYPhysicalConnection c : sAllConnections) {
            if (c.address.IsEqualToAddress(address)) {
                return c;
            }
        }
        // The new object stays Disconnected until Connect is called on it.
        HYPhysicalConnection newConnection = new HYPhysicalConnection(address);
        synchronized (sAllConnectionsLock) {
            sAllConnections.add(newConnection);
        }
        return newConnection;
    }

    /**
     * Stores the address only; an object built here is not added to sAllConnections.
     */
    public HYPhysicalConnection(HYConnectionAddress Address) {
        address = Address;
    }

    // Last one closes connection, add and remove are synchronized
    private synchronized void AddConnection(HydraConnection connection) {
        // A repeated add is ignored, so each client is counted once.
        if (!connections.contains(connection)) {
            connections.add(connection);
            Logger.LOGD(TAG, "add connection: num " + String.valueOf(connections.size()));
        }
    }

    /**
     * Returns true only when this removal leaves the list empty; a client that was not in the list
     * gives false. Disconnect uses true to close the physical link.
     */
    private synchronized boolean RemoveConnection(HydraConnection connection) {
        if (connections.contains(connection)) {
            connections.remove(connection);
            Logger.LOGD(TAG, "remove connection: num " + String.valueOf(connections.size()));
            if (connections.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    // Connect to physical Hydra device, connection callback receiver must be HYConnectionhandler
    private boolean physicalConnect() {
        Logger.LOGD(TAG, "physicalconnect");

        //Configure the client.
        Executor bossPool = Executors.newCachedThreadPool();
        // Boss and worker thread pools for Netty; they are shut down when releaseExternalResources
        // is called on the bootstrap.
        Executor workerPool = Executors.newCachedThreadPool();
        ChannelFactory factory = new NioClientSocketChannelFactory(bossPool, workerPool);
        // One handler instance, holding a reference to this object, is shared by every pipeline
        // the factory builds; the public on... methods below are the entry points for its channel
        // events.
        final HYConnectionHandler connectionHandler = new HYConnectionHandler(this);

        mBootstrap = new ClientBootstrap(factory);
        //Set up the pipeline factory.
        ChannelPipelineFactory pipeline;
        pipeline = new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() throws Exception {
                ChannelPipeline res = Channels.pipeline();
                res.addLast("connectionHandler", connectionHandler);
                return res;
            }
        };

        mBootstrap.setPipelineFactory(pipeline);
        // No Nagle delay for small command frames, TCP keep-alive on, and 64 KiB socket buffers.
        mBootstrap.setOption("tcpNoDelay", true);
        mBootstrap.setOption("keepAlive", true);
        mBootstrap.setOption("receiveBufferSize", 65536);
        mBootstrap.setOption("writeBufferSize", 65536);

        //Start the connection attempt.
        mBootstrap.connect(new InetSocketAddress(address.host, address.controlPort));
        // connect is asynchronous and its future is not awaited, so true means only that the
        // attempt was dispatched; success arrives through onPhysicalConnected.
        Logger.LOGD(TAG, "connect dispatched to:" + address.toString());
        return true;
    }

    // Disconnect physical connection
    private void physicalDisconnect() {
        // Going to Disconnecting first stops the keep-alive thread and makes updateConnectionState
        // drop every later state except Disconnected and ConnectionInterrupted.
        updateConnectionState(Globals.ConnectionState.Disconnecting);
        Logger.LOGD(TAG, "HYPhyConn.physicaldisconnect");
        if (mChannel != null) {
            // Watchdog: 1000 sleeps of 10 ms, about 10 s. If the close has not been reported by
            // then, it forces Disconnected; an interrupt ends it without a state change.
            disconnectTimeoutThread = new Thread() {
                public void run() {
                    Logger.LOGI(TAG, "Disconnect Timeout Thread started");
                    int cycles = 0;
                    try {
                        do {
                            sleep(10);
                            cycles++;
                        } while (cycles != 1000);
                        Logger.LOGE(TAG, "Raise disconnected after timeout!");
                        updateConnectionState(Globals.ConnectionState.Disconnected);
                    } catch (InterruptedException e) {
                        Logger.LOGI(TAG, "Disconnect Timeout Thread interrupted");
                    }
                    Logger.LOGI(TAG, "Disconnect Timeout Thread stopped");
                }
            };
            disconnectTimeoutThread.start();
            // The close is asynchronous; the resulting channel event is expected to reach
            // onPhysicalDisconnected, which interrupts the watchdog.
            ChannelFuture futureClose = mChannel.close();
            futureClose.addListener(new CloseListener(this));
        } else {
            // No channel means the connect never completed, so the bootstrap is released here and
            // Disconnected is reported at once.
            if (mBootstrap != null) {
                Logger.LOGI(TAG, "Release bootstrap");
                mBootstrap.releaseExternalResources();
                mBootstrap = null;
            }
            updateConnectionState(Globals.ConnectionState.Disconnected);
        }
    }

    private class CloseListener implements ChannelFutureListener {
        private HYPhysicalConnection mConnection = null;

        public CloseListener(HYPhysicalConnection connection) {
            mConnection = connection;
        }

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
        }
    }

    // Update connection state from physical layer and broadcast to all HydraConnection
    // Filters update if physical connection is disconnectiong, changes from
    // Disconnecting to anything except Disconnected or ConnectionInterrupted
    private void updateConnectionState(Globals.ConnectionState newState) {
        // Repeated states are ignored. While Disconnecting, for example, a ConnectionFailed is
        // logged and dropped, but Disconnected or ConnectionInterrupted passes.
        if (mConnectionState != newState) {
            if (mConnectionState == Globals.ConnectionState.Disconnecting
                    && newState != Globals.ConnectionState.Disconnected
                    && newState != Globals.ConnectionState.ConnectionInterrupted) {
                Logger.LOGE(TAG, "Filter connection state changes while disconnecting:" + newState.toString());
            }
            else {
                // Each transition into Connected starts a new keep-alive thread; Disconnecting
                // stops it. ConnectionReestablished is turned back into Connected below without
                // passing this check, so no second thread starts.
                if (newState == Globals.ConnectionState.Connected) {
                    startKeepAlive();
                } else if (newState == Globals.ConnectionState.Disconnecting) {
                    stopKeepAlive();
                }
                Logger.LOGI(TAG, "Connection state now:" + newState.toString());
                mConnectionState = newState;
                broadcastConnectionState();
                // Clients see ConnectionReestablished once; the stored state then silently becomes
                // Connected, so isConnected returns true and a later Connected update is ignored
                // as unchanged.
                if (mConnectionState == Globals.ConnectionState.ConnectionReestablished) {
                    Logger.LOGD(TAG, "Reset state to connected");
                    mConnectionState = Globals.ConnectionState.Connected;
                }
            }
        }
    }

    // Decompress incoming command with command 47
    private HYPhysicalCommand unzipCommand(byte[] zipped) {
        // The first 4 bytes of the COMMAND_ZIPPAYLOAD body are skipped; the rest is decompressed
        // and parsed as a complete inner command, whose own number and data replace the outer
        // ones.
        byte[] zippedPayload = Arrays.copyOfRange(zipped, 4, zipped.length);
        byte[] unzipped = Helper.decompress(zippedPayload);
        return new HYPhysicalCommand(unzipped);
    }

    // Decrypt data for given command, depending on settings
    private byte[] decryptData(byte[] data, int forCommand) {
        // Handshake and connection-limit replies are never decrypted; any other payload is
        // decrypted only when bNeedsEncyption is set. A decryption error yields null data.
        switch (forCommand) {
            case HYCommands.COMMAND_ENCRYPT:
            case HYCommands.COMMAND_GETNAME:
            case HYCommands.COMMAND_CHALLENGE:
            case HYCommands.COMMAND_MD5_AUTH:
            case HYCommands.TYPE_MAX_CONNECT_REACHED:
                break;
            default:
                if (bNeedsEncyption) {
                    try {
                        data = Helper.decrypt(mAESKey, data);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                        data = null;
                    }
                    break;
                }
        }
        return data;
    }

    // Zip and encrypt command, use command 47 if compressed
    private HYPhysicalCommand zipAndEncrypt(byte[] data, int command) {
        int cmd = command;
        byte[]res = null;
        // COMMAND_ENCRYPT and COMMAND_ZIP are never wrapped. Otherwise, when compression is on,
        // the whole inner command, number included, is serialized by CommandAsData and sent as the
        // payload of COMMAND_ZIPPAYLOAD.
        final boolean sendzipped = bNeedsCompression && command != HYCommands.COMMAND_ENCRYPT && command != HYCommands.COMMAND_ZIP;

        // Null data skips wrapping and encryption, so payload-less commands such as keep-alives go
        // out as a bare command.
        if (data != null) {
            if (sendzipped) {
                HYPhysicalCommand tmp = new HYPhysicalCommand(command, data);
                res = tmp.CommandAsData();
                cmd = HYCommands.COMMAND_ZIPPAYLOAD;
            }
            else {
                res = data;
            }
            // Encryption is applied after wrapping, matching handleReceivedCommand, which decrypts
            // first and unwraps afterwards.
            if (bNeedsEncyption) {
                try {
                    res = Helper.encrypt(mAESKey, res);
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return new HYPhysicalCommand(cmd, res);
    }

    // Send command with data to physical device
    private void sendCommand(int command) {
        // Sends the command with no payload.
        sendCommand(command, (byte[])null);
    }

    // Send command with data to physical device, one byte add as parameter
    private void sendCommand(int command, byte data) {
        // One-byte payload, used for the user id and the requested file type.
        byte[] bytes = new byte[1];
        bytes[0] = data;
        sendCommand(command, bytes);
    }

    // Send command with data to physical device, string param is sent as ASCII
    private void sendCommand(int command, String data) {
        // Sends ASCII bytes with no terminator added; callers append "\0" where the device needs
        // one.
        sendCommand(command, data.getBytes(Charset.forName("ASCII")));
    }

    // Send command with given data to physical device
    private void sendCommand(int command, byte[] data) {
        // Handshake sends come through here and do not stamp mLastSentCommandTime; only
        // writeCommandForHandler does.
        HYPhysicalCommand c = zipAndEncrypt(data, command);
        c.Write(mChannel);
    }

    // Check if we get the expected command
    private boolean checkExpectedCommand(int expected, int received) {
        // Returns true only on an exact match; on any mismatch it reports ConnectionFailed and
        // starts closing the link, so the caller must stop processing the reply.
        if (expected != received) {
            Logger.LOGE(TAG, "Received wrong command, expect:" + String.format("%X", expected) + " received:" + String.format("%X", received));
            updateConnectionState(Globals.ConnectionState.ConnectionFailed);
            physicalDisconnect();
            return false;
        }
        return true;
    }

    // If there is no command sent for the time specified (keepAliveTime) issue a keep alive
    // Start keep alive thread, stopped by mRunKeepAlive var
    private void startKeepAlive() {
        // The thread sleeps 250 ms per tick and counts down from 4 × 15 = 60 ticks, so
        // performKeepAliveCommand runs about every 15 s. The stop flag is checked after each tick,
        // so stopKeepAlive takes effect within about 250 ms.
        mRunKeepAlive.set(true);
        Runnable waitkeepAliveThreadForTimeout = new Runnable() {
            public void run() {
                final int subtimeout = 4;
                final int timeout = 15;
                int keepalivetimer = subtimeout * timeout;
                while (true) {
                    try {
                        Thread.sleep(1000 / subtimeout);
                        keepalivetimer -= 1;
                        final boolean needs_keep_alive = keepalivetimer == 0;
                        if (needs_keep_alive) {
                            performKeepAliveCommand();
                            keepalivetimer = subtimeout * timeout;
                        }
                        if (mRunKeepAlive.get() == false)
                            break;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        };
        // The thread is not kept; it ends only through mRunKeepAlive or an interrupt.
        new Thread(waitkeepAliveThreadForTimeout).start();
    }

    // Let keep alive thread stop
    private void stopKeepAlive() {
        Logger.LOGD("KEEP ALIVE", "Stop keep alive thread");
        // The running loop sees the flag at its next tick and exits.
        mRunKeepAlive.set(false);
    }

    // Check timeout of last sent command for time specified with keepAliveTime, send
    // keep alive command if expired, pass data
    private void performKeepAliveCommand() {
        // Sends only when no command was written for at least 15000 ms (or none ever was) and
        // nothing awaits a reply, so a keep-alive never lands between a request and its response.
        boolean perform = false;
        int kaout;
        final int keepAliveTime = 15000;

        Date now = new Date();
        if (mLastSentCommandTime == null)
            perform = true;
        else {
            perform = (now.getTime() - mLastSentCommandTime.getTime() >= keepAliveTime);
        }
        if (perform) {
            synchronized (mCommandLock) {
                if (mCurrentCommand == null) {
                    HYPhysicalCommand c = zipAndEncrypt(null, HYCommands.COMMAND_KEEP_ALIVE);
                    kaout = mKeepAliveOut.incrementAndGet();

                    // Counter after this send: 1 is normal, 2 means one reply is missing, 3 raises
                    // ConnectionInterrupted. With ticks 15 s apart, that is three unanswered
                    // sends, about 45 s of silence; higher counts are only logged.
                    if (kaout > 1) {
                        Logger.LOGE(TAG, (kaout - 1) + " keep alive responses missing");
                        if (kaout == 3) {
                            Logger.LOGE(TAG, "Signal connection interrupted");
                            // handleReceivedCommand still handles keep-alive replies in the
                            // ConnectionInterrupted state, so the link can recover.
                            updateConnectionState(Globals.ConnectionState.ConnectionInterrupted);
                            mKeepAliveInterrupted.set(true);
                        }
                    } else {
                        Logger.LOGD(TAG, "Keep alive sent");
                    }
                    c.Write(mChannel);
                }
            }
        }
    }

    // Handle incoming notification command, before authentication finished
    // or the normal commands after handshake finished
    private void handleReceivedCommand(int command, byte[] bytes) {

        HYPhysicalCommand cmd;

        // A frame with no payload skips decryption and is handled with null data.
        if (bytes != null) {
            bytes = decryptData(bytes, command);
        } else {
            Logger.LOGW(TAG, "No bytes in nessage");
        }

        mLastRecveivedCommandTime = new Date();
        // Unwrapping comes after decryption, the reverse of zipAndEncrypt.
        if (command == HYCommands.COMMAND_ZIPPAYLOAD) {
            cmd = unzipCommand(bytes);
        }
        else
            cmd = new HYPhysicalCommand(command,  bytes);

        // Check for notification
        if (cmd.command >= 0x100) {
            // process global notifications (i.e. CMS priority)
            if (cmd.command == HYCommands.TYPE_NOTIFICATION) {
                // check data byte at index 1
                if (cmd.data.length > 4 && cmd.data[1] == 8) {
                    // A notification with data[1] equal to 8 carries the CMS priority flag in
                    // data[4]; the length check guards that index. Notifications are broadcast in
                    // every connection state, handshake included.
                    boolean cmsActive = cmd.data[4] != 0;
                    if (cmsActive != bCmsPriorityActive) {
                        bCmsPriorityActive = cmsActive;
                    }
                }
            }
            // Broadcast notification to all connections
            broadcastNotification(cmd.command, cmd.data);

        }
        else {
            // Non-notification replies are dispatched by connection state; during Authenticating
            // each reply advances the handshake exactly one step by sending the next request.
            switch (mConnectionState) {
                case Authenticating:
                    switch (mAuthState) {
                        case TranslateUser:
                            if (checkExpectedCommand(cmd.command, HYCommands.COMMAND_GETNAME)) {
                                // A Java byte is signed, so ids above 127 come out negative; 0 or
                                // below means the name was not found.
                                int userId = cmd.data[0]; // send user_id with call to challenge
                                if (userId > 0) {
                                    // user found
                                    address.userId = cmd.data[0];
                                    Logger.LOGI(TAG, "HYAuthenticationHandler user translated:" + address.user + " -> " + address.userId);

                                    // The id is sent as a single byte.
                                    sendCommand(HYCommands.COMMAND_CHALLENGE, (byte)address.userId);

                                    mAuthState = AuthenticationState.RequestChallenge;
                                } else {
                                    Logger.LOGE(TAG, "Authentication failed!");
                                    mAuthState = AuthenticationState.Failed;
                                    mConnectionError = Globals.ConnectionFailureReasonUnknownUser;
                                    updateConnectionState(Globals.ConnectionState.ConnectionFailed);
                                    physicalDisconnect();
                                }
                            }
                            break;

                        case RequestChallenge:
                            if (checkExpectedCommand(cmd.command, HYCommands.COMMAND_CHALLENGE)) {
                                // The challenge is read as 4 bytes starting at offset 0.
                                final int challenge = Helper.byteArrayToInt(cmd.data, 0);
                                String md5Key = "";

                                Logger.LOGD(TAG, "Challenge:" + String.format("%08x", challenge));

                                // Calc MD5 key, user id with leading 0
                                String Key = String.format("%02d", address.userId) + address.password + MD5_CRYPT_KEY + String.format("%08x", challenge);
                                // The key text is the user id padded to two digits, the password,
                                // MD5_CRYPT_KEY and the challenge as 8 lowercase hex digits. For
                                // user id 7 and challenge 0x1A2B, it begins with "07" and ends
                                // with "00001a2b".
                                MessageDigest md = null;
                                try {
                                    md = MessageDigest.getInstance("MD5");
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                                if (md != null) {
                                    md.update(Key.getBytes(Charset.forName("ASCII")));
                                    byte[] data = md.digest();
                                    md5Key = Helper.byteArrayToHex(data);
                                    Logger.LOGD(TAG, "MD5 calculated");
                                    // The AES key is the first 16 characters of the hex digest
                                    // string; the full hex string is sent as the authentication
                                    // reply.
                                    mAESKey = md5Key.substring(0, 16);

                                    sendCommand(HYCommands.COMMAND_MD5_AUTH, md5Key);
                                    mAuthState = AuthenticationState.SentAuthentication;
                                }
                            }
                            break;

                        case SentAuthentication:
                            if (checkExpectedCommand(cmd.command, HYCommands.COMMAND_MD5_AUTH)) {
                                // Reply byte 1 means accepted; any other value is treated as a bad
                                // password.
                                final boolean isAuthenticated = cmd.data[0] == 1;

                                if (isAuthenticated) {
                                    Logger.LOGD(TAG, "Authenticated!");
                                    // Check if encryption needed
                                    sendCommand(HYCommands.COMMAND_ENCRYPT);
                                    mAuthState = AuthenticationState.CheckEncryption;
                                } else {
                                    Logger.LOGE(TAG, "Authentication failed!");
                                    mAuthState = AuthenticationState.Failed;
                                    mConnectionError = Globals.ConnectionFailureReasonBadPassword;
                                    updateConnectionState(Globals.ConnectionState.ConnectionFailed);
                                    physicalDisconnect();
                                }
                            }
                            break;

                        case CheckEncryption:
                            if (checkExpectedCommand(cmd.command, HYCommands.COMMAND_ENCRYPT)) {
                                if (cmd.data[0] != 0) {
                                    Logger.LOGD(TAG, "Require encryption");
                                    // After this, payload-less requests still go out unencrypted,
                                    // but the COMMAND_ZIP reply is not on the exemption list and
                                    // is decrypted.
                                    bNeedsEncyption = true;
                                }
                                sendCommand(HYCommands.COMMAND_ZIP);
                                mAuthState = AuthenticationState.CheckCompression;
                            }
                            break;

                        case CheckCompression:
                            if (checkExpectedCommand(cmd.command, HYCommands.COMMAND_ZIP)) {
                                if (cmd.data[0] != 0) {
                                    Logger.LOGD(TAG, "Require compression");
                                    bNeedsCompression = true;
                                }
                                // Device name request: exec command "ID" with a NUL terminator.
                                // From here on, requests are wrapped and encrypted according to
                                // both flags.
                                sendCommand(HYCommands.COMMAND_EXEC_COMMAND, "ID" + "\0");
                                mAuthState = AuthenticationState.GetDeviceName;
                            }
                            break;

                        case GetDeviceName:
                            if (checkExpectedCommand(cmd.command, HYCommands.COMMAND_EXEC_COMMAND)) {
                                // The reply bytes are decoded with the platform default charset.
                                mDeviceName = new String(cmd.data);
                                sendCommand(HYCommands.COMMAND_VERSION);
                                mAuthState = AuthenticationState.GetDeviceVersion;
                            }
                            break;

                        case GetDeviceVersion:
                            if (checkExpectedCommand(cmd.command, HYCommands.COMMAND_VERSION)) {
                                mDeviceVersion = new String(cmd.data);
                                // Compares the first six characters as text. For example, "V02.10"
                                // is at least "V02.02", so the CMS step runs; "V02.01" is below it
                                // and goes straight to the active config.
                                if (mDeviceVersion.substring(0, 6).compareTo("V02.02") >= 0) {
                                    sendCommand(HYCommands.COMMAND_GETCMS_PRIORITY);
                                    mAuthState = AuthenticationState.GetCMSPriority;
                                } else {
                                    sendCommand(HYCommands.COMMAND_GET_ACTIVECFG);
                                    mAuthState = AuthenticationState.GetActiveConfig;
                                }
                            }
                            break;

                        case GetCMSPriority:
                            if (checkExpectedCommand(cmd.command, HYCommands.COMMAND_GETCMS_PRIORITY)) {
                                // Reply byte 1 means CMS priority is active.
                                bCmsPriorityActive = cmd.data[0] == 1;
                                sendCommand(HYCommands.COMMAND_GET_ACTIVECFG);
                                mAuthState = AuthenticationState.GetActiveConfig;
                            }
                            break;

                        case GetActiveConfig:
                            if (checkExpectedCommand(cmd.command, HYCommands.COMMAND_GET_ACTIVECFG)) {
                                // The active config is the first reply byte, read as a signed
                                // byte.
                                mActiveConfig = cmd.data[0];
                                sendCommand(HYCommands.COMMAND_GET_FILE, (byte)HYFileTypes.FILETYPE_USER);
                                mAuthState = AuthenticationState.GetUserRights;
                            }
                            break;

                        case GetUserRights:
                            if (checkExpectedCommand(cmd.command, HYCommands.COMMAND_GET_FILE)) {
                                // Camera count passed to HYUserConfig: 16 for V02.08 devices,
                                // otherwise Globals.MaxCamerasToRequest.
                                int maxCam = Globals.MaxCamerasToRequest;
                                if (mDeviceVersion.startsWith("V02.08")) {
                                    maxCam = 16;
                                }
                                HYUserConfig userConfig = new HYUserConfig(maxCam, cmd.data);
                                if (userConfig.getIsValid()) {
                                    mUserConfig = userConfig;
                                    mAuthState = AuthenticationState.Authenticated;
                                    // The Connected transition starts the keep-alive thread and
                                    // tells every client the handshake is done.
                                    updateConnectionState(Globals.ConnectionState.Connected);
                                } else {
                                    mConnectionError = Globals.ConnectionFailureReasonInvalidUserRights;
                                    updateConnectionState(Globals.ConnectionState.ConnectionFailed);
                                    physicalDisconnect();
                                }
                            }
                            break;

                        // Replies arriving in these states are ignored.
                        case Authenticated:
                            break;

                        case Failed:
                            break;

                        case Unauthenticated:
                            break;
                    }
                    break;
                case ConnectionInterrupted:
                case Connected:
                    // Holding mCommandLock keeps the keep-alive counter and mCurrentCommand in
                    // step with performKeepAliveCommand and writeCommandForHandler.
                    synchronized (mCommandLock) {
                        if (cmd.command == HYCommands.COMMAND_KEEP_ALIVE) {
                            // Example: after three unanswered sends the counter is 3 and the link
                            // is marked interrupted; three replies bring it to 0, which raises
                            // ConnectionReestablished.
                            int kaout = mKeepAliveOut.decrementAndGet();
                            Logger.LOGD(TAG, "Received keep alive response out:" + kaout);
                            if (mKeepAliveInterrupted.get() == true) {
                                if (kaout == 0) {
                                    Logger.LOGD(TAG, "Connection reestablished!");
                                    mKeepAliveInterrupted.set(false);
                                    updateConnectionState(Globals.ConnectionState.ConnectionReestablished);
                                }
                            }
                        } else {
                            // Any non-keep-alive reply ends the current command, whether or not
                            // the handler could use it; a reply with no current command is
                            // dropped.
                            if (mCurrentCommand != null) {
                                if (mCurrentCommand.canHandleCommand(cmd.command)) {
                                    if (mCurrentCommand.handleResponse(cmd.data) == false) {
                                        Logger.LOGE(TAG, "Received invalid answer for command:" + cmd.command);
                                    }
                                } else {
                                    Logger.LOGE(TAG, "Received wrong command, expect:" + String.format("%X", cmd.command) + " received:" + String.format("%X", mCurrentCommand.GetCommand()));
                                }
                                mCurrentCommand = null;
                            }
                        }
                    }
                    // Called outside the lock, which it takes itself, to write the next queued
                    // command now that nothing is in flight.
                    performCommandIfPending();
                    break;
                // Replies arriving while disconnected or still connecting are ignored.
                case Disconnected:
                    break;
                case Connecting:
                    break;
            }
        }
    }

    /**
     * Clears frame reassembly; called when the channel opens, after each dispatched frame and in
     * resetConnection.
     */
    private void resetPendingCommand() {
        mPendingBytesToRead = 0;
        mPendingBytesRead = 0;
        mPendingCommand = 0;
        mPendingCommandData = null;
        mPendingHeader = null;
    }

    /**
     * Stamps the send time the keep-alive idle check reads, marks the handler as in flight and
     * writes it. Callers must first make sure mCurrentCommand is null, as performCommandIfPending
     * does.
     */
    private void writeCommandForHandler(HYCommandHandler command) {
        synchronized (mCommandLock) {
            mLastSentCommandTime = new Date();
            mCurrentCommand = command;
            HYPhysicalCommand c = zipAndEncrypt(mCurrentCommand.GetData(), mCurrentCommand.GetCommand());
            c.Write(mChannel);
        }
    }

    /**
     * Runs on its own thread from onPhysicalDisconnected. It stops the watchdog, releases the
     * bootstrap and its thread pools, clears the crypto flags and reassembly state, and leaves the
     * registry; the client list and the queues are left untouched.
     */
    private void resetConnection() {
        // Reset all variables
        Logger.LOGE(TAG, "Reset Connection & release bootstrap");

        if (disconnectTimeoutThread != null) {
            disconnectTimeoutThread.interrupt();
            disconnectTimeoutThread = null;
        }

        if (mBootstrap != null) {
            mBootstrap.releaseExternalResources();
            mBootstrap = null;
        }

        mAESKey = "";
        bNeedsCompression = bNeedsEncyption = false;

        resetPendingCommand();

        sAllConnections.remove(this);
    }

    // Perform next pending (queued) command, priority queue first
    private void performCommandIfPending() {
        // At most one command is in flight. For example, with A in the priority queue and B in the
        // normal queue, A is written and B waits until A's reply arrives.
        synchronized (mCommandLock) {
            if (mCurrentCommand == null) {
                if (!mPriorityCommandQueue.isEmpty()) {
                    writeCommandForHandler(mPriorityCommandQueue.poll());
                }
                else if (!mCommandQueue.isEmpty()) {
                    writeCommandForHandler(mCommandQueue.poll());
                }
            }
        }
    }

    /**
     * Cancels queued handlers owned by the connection; with removeSameAsMe set, only those of
     * exactly the same class. The handlers are collected first, then removed, and each is sent
     * OnCommandFailed with -999. The handler already in flight is not touched.
     */
    private void removeAllPendingCommands(HydraConnection connection, HYCommandHandler removeSameAsMe) {
        Logger.LOGD(TAG, "removeAllPendingCommands");
        synchronized (mCommandLock) {
            List<HYCommandHandler> toRemove = null;

            for (HYCommandHandler h : mPriorityCommandQueue) {
                if (h.getConnection().equals(connection)) {
                    if (removeSameAsMe != null) {
                        if (removeSameAsMe.getClass().equals(h.getClass()) == false) {
                            continue;
                        }
                    }
                    if (toRemove == null) {
                        toRemove = new ArrayList<HYCommandHandler>();
                    }
                    toRemove.add(h);
                }
            }
            if (toRemove != null) {
                Logger.LOGD(TAG, "Remove " + toRemove.size() + " commands");
                mPriorityCommandQueue.removeAll(toRemove);
                for (HYCommandHandler h : toRemove) {
                    if (h.eventReceiver != null) {
                        h.eventReceiver.OnCommandFailed(h, -999);
                    }
                }
            }
            Logger.LOGD(TAG, mPriorityCommandQueue.size() + " priority commands pending");
            // The list is reused to collect from the normal queue.
            if (toRemove != null) toRemove.clear();

            for (HYCommandHandler h : mCommandQueue) {
                if (h.getConnection().equals(connection)) {

                    if (removeSameAsMe != null) {
                        if (removeSameAsMe.getClass().equals(h.getClass()) == false) {
                            continue;
                        }
                    }

                    if (toRemove == null) {
                        toRemove = new ArrayList<HYCommandHandler>();
                    }
                    toRemove.add(h);
                }
            }
            if (toRemove != null) {
                Logger.LOGD(TAG, "Remove " + toRemove.size() + " commands");
                mCommandQueue.removeAll(toRemove);

                for (HYCommandHandler h : toRemove) {
                    if (h.eventReceiver != null) {
                        h.eventReceiver.OnCommandFailed(h, -999);
                    }
                }
            }
            Logger.LOGD(TAG, mCommandQueue.size() + " commands pending");
        }
    }

    // Accessors
    public int connectionError() { return mConnectionError; }

    public Globals.ConnectionState getConnectionState() { return mConnectionState; }
    public boolean getCmsPriorityActive() { return bCmsPriorityActive; }
    public boolean isConnected() { return mConnectionState == Globals.ConnectionState.Connected; }
    public String getDeviceName() { return mDeviceName; }
    public String getDeviceVersion() { return mDeviceVersion; }
    public int getActiveConfig() { return mActiveConfig; }
    public HYUserConfig getUserConfig() { return mUserConfig; }

    // Perform command called by HydraConnection object
    public void PerformCommand(HYCommandHandler command) {
        // When the handler asks for it, earlier queued handlers of the same class from the same
        // client are cancelled. The new handler is not queued yet, so it survives.
        if (command.removeSameHandlers()) {
            Logger.LOGD(TAG, "Remove handlers for:" + command.getClass().toString());
            removeAllPendingCommands(command.getConnection(), command);
        }
        if (command.isPriority()) {
            mPriorityCommandQueue.add(command);
        }
        else {
            mCommandQueue.add(command);
        }
        // Written at once if nothing awaits a reply; otherwise it is sent after the current reply
        // arrives.
        performCommandIfPending();
    }

    // Called by outside to connect to device, opens connection and start
    // authentication sequence
    public void Connect(final HydraConnection connection) {
        // Connect from a background thread if called on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // When called on the main looper thread, it re-runs itself on a new thread, where this
            // check fails and the connect proceeds.
            Thread t1 = new Thread(new Runnable() {
                public void run() {
                    Connect(connection);
                }
            });
            t1.start();
        } else {
            Logger.LOGD(TAG, "Connect new HC");
            // The client is registered first. If Connected, it is told at once; if Disconnected,
            // the link is opened; in any other state, it waits for the next broadcast.
            AddConnection(connection);
            if (mConnectionState == Globals.ConnectionState.Connected) {
                connection.updateConnectionState(mConnectionState);
            } else if (mConnectionState == Globals.ConnectionState.Disconnected) {
                Logger.LOGD(TAG, "Physical connecting...");
                mConnectionState = Globals.ConnectionState.Connecting;
                physicalConnect();
            }
        }
    }

    public void Disconnect(HydraConnection connection) {
        Logger.LOGD(TAG, "Disconnect HC");
        // The client's queued commands are cancelled with OnCommandFailed before it leaves.
        removeAllPendingCommands(connection, null);
        // For the last client, the commands left in the queues are dropped without callbacks, then
        // the link is closed.
        if (RemoveConnection(connection)) {
            if (mPriorityCommandQueue.size() > 0) {
                Logger.LOGW(TAG, "Still " + mPriorityCommandQueue.size() + " priority commands pending on close!");
                mPriorityCommandQueue.clear();
            }
            if (mCommandQueue.size() > 0) {
                Logger.LOGW(TAG, "Still " + mCommandQueue.size() + " commands pending on close!");
                mCommandQueue.clear();
            }
            physicalDisconnect();
        }
        // The client is told Disconnected whether or not the physical link closes.
        connection.updateConnectionState(Globals.ConnectionState.Disconnected);
    }
    // Broadcast connection state to all connected HydraConnection objects
    public void broadcastConnectionState() {
        // Called by updateConnectionState after the new state is stored.
        for (HydraConnection c : connections) {
            c.updateConnectionState(mConnectionState);
        }
    }

    // Broadcast notification to all connected HydraConnection objects
    public void broadcastNotification(int type, byte[] data) {
        // Each client receives the notification type and data as received.
        for (HydraConnection c : connections) {
            c.notificationReceived(type, data);
        }
    }


    // Physical connection closed, stop keep alive, update state and reset connection.
    public void onPhysicalDisconnected() {
        // TimedOut keeps its state. Any other state except Disconnecting means an unexpected drop,
        // reported as ConnectionInterrupted. Disconnecting is the expected close: the watchdog is
        // stopped and Disconnected is reported.
        stopKeepAlive();
        if (mConnectionState == Globals.ConnectionState.TimedOut) {
            Logger.LOGI(TAG, "Timed out connection now disconnected");
        }
        else if (mConnectionState != Globals.ConnectionState.Disconnecting) {
            Logger.LOGE(TAG, "Connection interrupted CS:" + mConnectionState.toString() + "!");
            updateConnectionState(Globals.ConnectionState.ConnectionInterrupted);
        } else {
            Logger.LOGI(TAG, "Connection disconnected");
            if (disconnectTimeoutThread != null) {
                disconnectTimeoutThread.interrupt();
                disconnectTimeoutThread = null;
            }
            updateConnectionState(Globals.ConnectionState.Disconnected);
        }
        Runnable resetConnectionFromThread = new Runnable() {
            public void run() {
                resetConnection();
            }
        };
        // The reset, which releases the bootstrap, runs off the thread that delivered this
        // callback.
        new Thread(resetConnectionFromThread).start();
    }


    // Physical connection created, start authentication.
    public void onPhysicalConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        // Authenticating is set before the channel is stored, and reassembly is cleared so the
        // first reply starts a fresh frame.
        updateConnectionState(Globals.ConnectionState.Authenticating);
        Logger.LOGI(TAG, "Connection Connected");
        resetPendingCommand();
        mChannel = e.getChannel();

        // Start authentication, translate user first if no user id known
        if (address.userId == -1) {
            // A userId of -1 means the id is unknown, so the user name is translated first; a
            // known id goes straight to the challenge.
            mAuthState = AuthenticationState.TranslateUser;

            // Translate user name with command 0x14
            sendCommand(HYCommands.COMMAND_GETNAME, address.user);
        } else {
            // use user_id from address
            mAuthState = AuthenticationState.RequestChallenge;
            sendCommand(HYCommands.COMMAND_CHALLENGE, (byte)address.userId);
        }
    }

    public void onPhysicalConnectionTimedOut() {
        // onPhysicalDisconnected leaves this state unchanged when the channel later closes.
        updateConnectionState(Globals.ConnectionState.TimedOut);
    }

    // Connection error, signal state to receivers
    public void onPhysicalConnectionError() {
        // Dropped by the filter if a disconnect is already under way.
        updateConnectionState(Globals.ConnectionState.ConnectionFailed);
    }

    // Communication error between physical device, signal state to
    // all connected HydraConnection objects
    public void onPhysicalCommunicationError() {
        // A link that was already Connected reports CommunicationError; a failure in any earlier
        // state reports ConnectionFailed.
        if (mConnectionState == Globals.ConnectionState.Connected)
            updateConnectionState(Globals.ConnectionState.CommunicationError);
        else
            updateConnectionState(Globals.ConnectionState.ConnectionFailed);
    }

    public void onPhysicalConnectionException(Throwable cause) {
        // The exception is forwarded to each client; the state is not changed.
        for (HydraConnection c : connections) {
            c.onExecptionOccurred(cause);
        }
    }

    // Callback if bytes received from physical device, if bytes did not contain
    // a full message, assign them to be processed with next callback
    public void OnMessageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        int bytesAvailable;

        // A partial header saved by the previous callback is placed before the new bytes.
        ChannelBuffer buffer = ((ChannelBuffer) e.getMessage());
        if (mPendingHeader != null) {
            buffer = ChannelBuffers.wrappedBuffer(mPendingHeader, buffer);
            mPendingHeader = null;
        }
        while (true) {
            // Loops until the buffer is empty; one buffer may hold several frames, or only part of
            // one.
            bytesAvailable = buffer.readableBytes();
            if (bytesAvailable == 0) break;

            // Check if a command is pending, start new one if not
            if (mPendingBytesToRead == 0) {
                // The header is 6 bytes: a 4-byte length that includes the header, then a 2-byte
                // command. For example, length 10 with command 0x14 leaves 4 payload bytes; a
                // length of 6 leaves none, and the frame is dispatched at once with null data.
                if (bytesAvailable >= 6) {
                    byte[] msgHeader = new byte[6];
                    buffer.readBytes(msgHeader);
                    mPendingBytesToRead = Helper.byteArrayToInt(msgHeader, 0) - 6;
                    mPendingCommand = Helper.byteArrayToShort(msgHeader, 4);
                    if (mPendingBytesToRead > 0) {
                        mPendingCommandData = new byte[mPendingBytesToRead];
                    }
                } else {
                    // Keep a partial header for the next callback
                    mPendingHeader = ChannelBuffers.copiedBuffer(buffer);
                    break;
                }
            } else {
                // Copy data bytes, take data from available bytes
                if (mPendingBytesToRead > 0) {
                    // Copies whichever is smaller, the bytes still needed or the bytes available.
                    // Example: with 100 needed and 60 available, 60 are copied and 40 wait for the
                    // next callback.
                    int canRead = mPendingBytesToRead;
                    if (canRead > bytesAvailable) {
                        canRead = bytesAvailable;
                    }

                    byte[] inBytes = new byte[canRead];
                    buffer.readBytes(inBytes);
                    System.arraycopy(inBytes, 0, mPendingCommandData, mPendingBytesRead, canRead);

                    mPendingBytesToRead -= canRead;
                    mPendingBytesRead += canRead;
                }
            }
            // A frame is complete once nothing remains to read and a command number is set; it is
            // dispatched, and the state is reset for the next header.
            if (mPendingBytesToRead == 0 && mPendingCommand != 0) {
                handleReceivedCommand(mPendingCommand, mPendingCommandData);
                resetPendingCommand();
            }
        }
    }
}
