// Stand-in for the native pjsua2 SIP library (org.pjsip.pjsua2), which no registry serves: plain Java with only what the app calls.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The library instance. Library state follows pjsua_state: 0 null, 1 created, 2 initialized,
 * 4 running. It keeps the accounts and calls that exist, so that IP changes and "hang up all"
 * reach them. No packets are sent: registrations and calls only move through their states and
 * report them through the callbacks. As pjsua does, libInit() starts the library's own worker
 * thread ("pjsua worker", registered with the library): what a real stack learns from the network
 * (a registrar's or the far end's responses) is reported from that thread, a little later than
 * the request that caused it, never from inside the caller's request.
 */
public class Endpoint {
    /** Time from a request to its response. */
    static final long ROUND_TRIP_MS = 20;

    private static Endpoint instance;

    private final Set<Thread> registeredThreads = ConcurrentHashMap.newKeySet();
    private final List<Account> accounts = new CopyOnWriteArrayList<>();
    private final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    private final Map<String, Short> codecPriorities = new HashMap<>();
    private final Map<String, VidCodecParam> videoCodecParams = new HashMap<>();
    private final AtomicInteger nextTransportId = new AtomicInteger();
    private final AtomicInteger nextCallId = new AtomicInteger();
    private final AudDevManager audDevManager = new AudDevManager();
    private CodecOpusConfig codecOpusConfig = new CodecOpusConfig();
    private EpConfig config = new EpConfig();
    private ScheduledExecutorService worker;
    private int state;

    public Endpoint() {
        instance = this;
        for (String codec : new String[]{"PCMU/8000/1", "PCMA/8000/1", "AMR/8000/1", "AMR-WB/16000/1", "opus/48000/2"}) {
            codecPriorities.put(codec, (short) 128);
        }
        videoCodecParams.put("H264/97", new VidCodecParam());
    }

    public static Endpoint instance() {
        return instance;
    }

    public void libCreate() {
        state = 1;
        registeredThreads.add(Thread.currentThread());
    }

    public void libInit(EpConfig config) {
        if (state != 1)
            throw new IllegalStateException("libInit() needs libCreate() first");
        this.config = config;
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(() -> {
                registeredThreads.add(Thread.currentThread());
                r.run();
            }, "pjsua worker");
            thread.setDaemon(true);
            return thread;
        });
        state = 2;
    }

    public void libStart() {
        if (state != 2)
            throw new IllegalStateException("libStart() needs libInit() first");
        state = 4;
        log(3, "pjsua started, user agent " + config.getUaConfig().getUserAgent());
    }

    public int libGetState() {
        return state;
    }

    public void libRegisterThread(String name) {
        registeredThreads.add(Thread.currentThread());
    }

    public boolean libIsThreadRegistered() {
        return registeredThreads.contains(Thread.currentThread());
    }

    public int transportCreate(int type, TransportConfig config) {
        int id = nextTransportId.getAndIncrement();
        log(4, "transport " + id + " (type " + type + ") on port " + config.getPort());
        return id;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    /**
     * "*" sets every codec; otherwise every codec whose id starts with the given id
     * (case-insensitive), as pjsua matches codec ids.
     */
    public void codecSetPriority(String codecId, short priority) {
        for (String id : codecPriorities.keySet()) {
            if (codecId.equals("*") || id.toLowerCase().startsWith(codecId.toLowerCase())) {
                codecPriorities.put(id, priority);
            }
        }
    }

    public CodecOpusConfig getCodecOpusConfig() {
        return codecOpusConfig;
    }

    public void setCodecOpusConfig(CodecOpusConfig config) {
        this.codecOpusConfig = config;
    }

    public CodecInfoVector2 videoCodecEnum2() {
        CodecInfoVector2 result = new CodecInfoVector2();
        for (String id : videoCodecParams.keySet()) {
            result.add(new CodecInfo(id, (short) 128));
        }
        return result;
    }

    public VidCodecParam getVideoCodecParam(String codecId) {
        VidCodecParam param = videoCodecParams.get(codecId);
        if (param == null)
            throw new IllegalArgumentException("unknown video codec " + codecId);
        return param;
    }

    public void setVideoCodecParam(String codecId, VidCodecParam param) {
        videoCodecParams.put(codecId, param);
    }

    /**
     * Re-registers every account whose registration is on, then reports the change as completed
     * (op 7) after their responses.
     */
    public void handleIpChange(IpChangeParam param) {
        for (Account account : accounts) {
            if (account.getInfo().getRegIsActive()) {
                account.setRegistration(true);
            }
        }
        OnIpChangeProgressParam progress = new OnIpChangeProgressParam();
        progress.setOp(7);
        progress.setAccId(-1);
        progress.setCallId(-1);
        receive(() -> onIpChangeProgress(progress), ROUND_TRIP_MS);
    }

    public void hangupAllCalls() {
        for (Call call : new ArrayList<>(calls.values())) {
            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(603);
            call.hangup(prm);
        }
    }

    public void onIpChangeProgress(OnIpChangeProgressParam prm) {
    }

    void log(int level, String message) {
        LogConfig logConfig = config.getLogConfig();
        if (logConfig.getWriter() != null && level <= logConfig.getLevel()) {
            LogEntry entry = new LogEntry();
            entry.setLevel(level);
            entry.setMsg(message);
            entry.setThreadName(Thread.currentThread().getName());
            logConfig.getWriter().write(entry);
        }
    }

    /**
     * Runs what the network reports, on the worker thread once delayMs have passed, by the wall
     * clock or by the device's uptime clock (SystemClock), whichever comes first: the app's own
     * timers (a floor request's or a call's timeout) run on the device's clock, and an answer must
     * not come later by it than the network would bring it.
     */
    void receive(Runnable event, long delayMs) {
        if (worker == null)
            throw new IllegalStateException("libInit() has not run");
        long due = System.currentTimeMillis() + delayMs;
        long deviceDue = android.os.SystemClock.uptimeMillis() + delayMs;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() < due && android.os.SystemClock.uptimeMillis() < deviceDue) {
                    worker.schedule(this, 1, TimeUnit.MILLISECONDS);
                    return;
                }
                try {
                    event.run();
                } catch (RuntimeException e) {
                    log(1, "callback failed: " + e);
                }
            }
        });
    }

    void addAccount(Account account) {
        accounts.add(account);
    }

    void removeAccount(Account account) {
        accounts.remove(account);
    }

    int addCall(Call call) {
        int id = nextCallId.getAndIncrement();
        calls.put(id, call);
        return id;
    }

    void putCall(int id, Call call) {
        calls.put(id, call);
    }

    void removeCall(int id) {
        calls.remove(id);
    }
}
