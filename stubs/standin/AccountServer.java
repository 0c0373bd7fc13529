// Stands in for the account and device server the app talks to (sign-in, account profile, alert
// settings, the owner's PCs, commands relayed to them, crash reports and screenshot images). Plain
// HTTP on this machine only, everything in memory. The confirmation codes it makes are printed.
package standin;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import qh.connect.Common;
import qh.connect.adm.Adm;
import qh.connect.adm.Adm.ClientMessage;
import qh.connect.adm.Adm.ServerMessage;
import qh.connect.adm.TsPayload;
import qh.connect.alert_setting.AlertSetting;
import qh.connect.notification.Notification;
import qh.crashlog.Crachlog;

public class AccountServer {

    /** One account: its contacts (phone "cc number", email), profile, password, push token, alerts. */
    public static class Account {
        public String phoneCountryCode, phoneNumber, email, name = "", password;
        public byte[] pic;
        /** The push SDK's registration (QH_PUSH), where pushes go; another kind of registration leaves it. */
        public String pushToken;
        final Map<String, ByteString> alerts = new LinkedHashMap<>();

        Account() {
            alerts.put("LowDiskSpace", AlertSetting.LowDiskSpace.newBuilder().setOn(true).build().toByteString());
            alerts.put("LowDiskSpaceThreshold", AlertSetting.LowDiskSpaceThreshold.newBuilder().setMB(1024).build().toByteString());
            alerts.put("Boot", AlertSetting.Boot.newBuilder().setOn(true).build().toByteString());
            alerts.put("Malware", AlertSetting.Malware.newBuilder().setOn(true).build().toByteString());
            alerts.put("Phishing", AlertSetting.Phishing.newBuilder().setOn(true).build().toByteString());
            alerts.put("Hips", AlertSetting.Hips.newBuilder().setOn(true).build().toByteString());
        }

        boolean has(String contact) {
            return contact != null && (contact.equals(phoneKey(phoneCountryCode, phoneNumber)) || contact.equalsIgnoreCase(email));
        }

        /** Whether the alert named key ("Boot", "Phishing", ...) is on; the threshold for "LowDiskSpaceThreshold". */
        public int alert(String key) {
            try {
                ByteString v = alerts.get(key);
                if (key.equals("LowDiskSpaceThreshold")) return AlertSetting.LowDiskSpaceThreshold.parseFrom(v).getMB();
                return AlertSetting.Boot.parseFrom(v).getOn() ? 1 : 0; // every switch is field 1, bool
            } catch (Exception e) {
                return 0;
            }
        }
    }

    private static class Session {
        final Account account;
        final long issued = System.currentTimeMillis();

        Session(Account account) {
            this.account = account;
        }
    }

    private HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> daemon(r));
    private final ExecutorService pusher = Executors.newSingleThreadExecutor(r -> daemon(r));
    final ScheduledExecutorService timer = Executors.newScheduledThreadPool(2, r -> daemon(r));
    private final SecureRandom random = new SecureRandom();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<Long, Pc> pcs = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private long lastStamp;
    private PushServer pushServer;
    private int pushAppId;
    private int upgrade, minClientVersion, maxPaired = 10, codeLength = 6;
    private long renewAfterMillis = 7L * 24 * 3600 * 1000;

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "standin-account");
        t.setDaemon(true);
        return t;
    }

    static void log(String s) {
        System.out.println("[standin.AccountServer] " + s);
    }

    public static AccountServer start(int port) throws IOException {
        AccountServer s = new AccountServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::handle);
        s.http.setExecutor(s.pool);
        s.http.start();
        log("listening on " + s.getBaseUrl());
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        timer.shutdownNow();
        pusher.shutdownNow();
        pool.shutdownNow();
    }

    public void setPushServer(PushServer pushServer) {
        this.pushServer = pushServer;
    }

    /** The QHPUSH_APPID of the app's manifest; the push SDK hands a record only to the app bound with it. */
    public void setPushAppId(int appId) {
        this.pushAppId = appId;
    }

    /** Stamped on every reply as the upgrade value: 0 none, 1 optional, 2 forced. */
    public void setUpgrade(int upgrade) {
        this.upgrade = upgrade;
    }

    /** Requests whose version is below this get CLIENT_UPGRADE_REQUIRED (0: never). */
    public void setMinClientVersion(int version) {
        this.minClientVersion = version;
    }

    public void setMaxPaired(int maxPaired) {
        this.maxPaired = maxPaired;
    }

    /** Tokens older than this get TOKEN_RENEW_REQUIRED on verification. */
    public void setRenewAfterMillis(long millis) {
        this.renewAfterMillis = millis;
    }

    public void setCodeLength(int digits) {
        this.codeLength = digits;
    }

    public static String phoneKey(String countryCode, String number) {
        return number == null || number.isEmpty() ? null : (countryCode == null ? "" : countryCode) + " " + number;
    }

    /** The last confirmation code made for a contact ("cc number" or email), as printed in the log. */
    public synchronized String getConfirmationCode(String contact) {
        return codes.get(contact.toLowerCase());
    }

    public synchronized Account addAccount(String countryCode, String number, String email, String password, String name) {
        Account a = new Account();
        a.phoneCountryCode = countryCode;
        a.phoneNumber = number;
        a.email = email;
        a.password = password;
        a.name = name == null ? "" : name;
        accounts.add(a);
        return a;
    }

    public synchronized Account findAccount(String contact) {
        for (Account a : accounts) if (a.has(contact)) return a;
        return null;
    }

    public synchronized Pc addPc(Pc pc) {
        pc.server = this;
        pcs.put(pc.uid, pc);
        return pc;
    }

    public synchronized Pc getPc(long uid) {
        return pcs.get(uid);
    }

    /** Reads accounts and PCs from a set-up file (format: stubs/standin/standin.properties). */
    public void loadSetup(String path) throws IOException {
        Properties p = new Properties();
        try (Reader r = new FileReader(path)) {
            p.load(r);
        }
        for (int i = 1; p.getProperty("account." + i + ".phone") != null || p.getProperty("account." + i + ".email") != null; i++) {
            String pre = "account." + i + ".", phone = p.getProperty(pre + "phone", "").trim();
            String[] cc = phone.isEmpty() ? new String[] {null, null} : phone.split(" +", 2);
            addAccount(cc[0], cc[1], p.getProperty(pre + "email"), p.getProperty(pre + "password"), p.getProperty(pre + "name"));
        }
        for (int i = 1; p.getProperty("pc." + i + ".uid") != null; i++) addPc(Pc.fromProperties(p, "pc." + i + "."));
    }

    // ---- storing TS payloads and pushing events ----

    synchronized long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    /** Stores the PC's messages under key (time-stamped in order) and, if asked, pushes one TS_PAYLOAD event. */
    Common.TsPayload store(Pc pc, String key, boolean push, TsPayload.TsMessage... messages) {
        Common.TsPayload first = null;
        synchronized (this) {
            for (TsPayload.TsMessage m : messages) {
                Common.TsPayload p = Common.TsPayload.newBuilder().setKey(key).setValue(m.toByteString()).setTimeStamp(nextStamp()).build();
                pc.stored.add(p);
                if (first == null) first = p;
            }
        }
        if (push && first != null) {
            push(pc, Notification.Event.newBuilder().setType(Notification.Event.Type.TS_PAYLOAD).setTimeStamp(first.getTimeStamp())
                    .setTsPayloadCtx(Notification.Event.TsPayloadContext.newBuilder().setTsDeviceId(pc.uid).setTsKey(key)).build());
        }
        return first;
    }

    void pushDevice(Pc pc, Notification.Event.TsDeviceContext.Type type) {
        push(pc, Notification.Event.newBuilder().setType(Notification.Event.Type.TS_DEVICE_INFO).setTimeStamp(nextStamp())
                .setTsDeviceCtx(Notification.Event.TsDeviceContext.newBuilder().setType(type).setTsDeviceId(pc.uid)).build());
    }

    /** The owner's account, or null when nobody with the PC's owner contact has signed up. */
    synchronized Account owner(Pc pc) {
        return findAccount(pc.owner);
    }

    private void push(Pc pc, Notification.Event event) {
        Account a = owner(pc);
        final String token = a == null ? null : a.pushToken;
        if (pushServer == null || token == null || token.isEmpty()) {
            log("no push channel for PC " + pc.uid + ", event kept for query: " + event.getType());
            return;
        }
        pusher.execute(() -> log("push " + event.getType() + " of PC " + pc.uid + " to " + token + ": "
                + pushServer.push(token, pushAppId, event.toByteArray())));
    }

    synchronized void putImage(String label, byte[] png) {
        images.put(label, png);
    }

    // ---- HTTP ----

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath().substring(1);
            byte[] body = x.getRequestBody().readAllBytes(), out = null;
            String type = "application/x-protobuf";
            if (x.getRequestMethod().equals("POST") && path.equals("adm")) {
                out = answer(body).toByteArray();
            } else if (x.getRequestMethod().equals("POST") && path.equals("crash")) {
                out = crash(body);
            } else if (x.getRequestMethod().equals("GET") && path.startsWith("screenshot/")) {
                out = image(path, x.getRequestHeaders().getFirst("Authorization"));
                type = "image/png";
            }
            if (out == null || out == REFUSED) {
                x.sendResponseHeaders(out == REFUSED ? 401 : path.startsWith("screenshot/") ? 404 : 400, -1);
                return;
            }
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
        } catch (RuntimeException e) {
            log("request failed: " + e);
            x.sendResponseHeaders(500, -1);
        } finally {
            x.close();
        }
    }

    private byte[] crash(byte[] body) {
        try {
            Crachlog.CrashMessage c = Crachlog.CrashMessage.parseFrom(body);
            log("crash report " + c.getModel() + " " + c.getOs() + " at " + c.getCrashTime() + ":\n" + c.getStackTrace().toStringUtf8());
            return Crachlog.CrashMessage.newBuilder().setType(Crachlog.CrashMessage.Type.OK).build().toByteArray();
        } catch (InvalidProtocolBufferException e) {
            return null;
        }
    }

    private static final byte[] REFUSED = new byte[0];

    private synchronized byte[] image(String label, String auth) {
        Session s = auth != null && auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
        String[] parts = label.split("/");
        Pc pc = parts.length >= 3 ? pcs.get(parseLong(parts[parts.length - 2])) : null;
        if (s == null || pc == null || !s.account.has(pc.owner)) {
            log("image " + label + " refused (token or owner)");
            return REFUSED;
        }
        return images.get(label);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- ClientMessage -> ServerMessage ----

    ServerMessage answer(byte[] body) {
        ServerMessage.Builder r = ServerMessage.newBuilder().setTimeStamp(System.currentTimeMillis()).setUpgrade(upgrade);
        ClientMessage m;
        try {
            m = ClientMessage.parseFrom(body);
        } catch (InvalidProtocolBufferException e) {
            return r.setType(ServerMessage.Type.ERROR_MALFORM).build();
        }
        ServerMessage reply;
        synchronized (this) {
            reply = answer(m, r).build();
        }
        log(m.getType() + " " + contextType(m) + " -> " + (reply.hasType() ? reply.getType() + " " + contextType(reply) : "(no type)"));
        return reply;
    }

    private static String contextType(com.google.protobuf.MessageOrBuilder m) {
        for (Map.Entry<com.google.protobuf.Descriptors.FieldDescriptor, Object> e : m.getAllFields().entrySet()) {
            if (e.getValue() instanceof com.google.protobuf.Message) {
                Object t = ((com.google.protobuf.Message) e.getValue()).getAllFields().entrySet().stream()
                        .filter(f -> f.getKey().getName().equals("type")).map(Map.Entry::getValue).findFirst().orElse("");
                return e.getKey().getName() + ":" + t;
            }
        }
        return "";
    }

    private ServerMessage.Builder answer(ClientMessage m, ServerMessage.Builder r) {
        if (!m.hasType()) return r.setType(ServerMessage.Type.ERROR_MALFORM);
        if (minClientVersion > 0 && m.getVersion() < minClientVersion) return r.setType(ServerMessage.Type.CLIENT_UPGRADE_REQUIRED);
        if (m.getType() == ClientMessage.Type.REGISTRATION)
            return m.hasRegistrationCtx() ? registration(m.getRegistrationCtx(), r) : r.setType(ServerMessage.Type.ERROR_MALFORM);
        if (m.getType() == ClientMessage.Type.PING) return r; // nothing to report: no type
        Session s = sessions.get(m.getLoginToken());
        if (m.getType() == ClientMessage.Type.TOKEN && m.hasTokenCtx()) return token(m.getLoginToken(), s, m.getTokenCtx(), r);
        if (s == null) return r.setType(ServerMessage.Type.ERROR_LOGIN_FAILED);
        Account a = s.account;
        switch (m.getType()) {
            case LOGOUT:
                sessions.remove(m.getLoginToken());
                return r; // the app sends it without waiting for an answer: no type
            case ACCOUNT_PROFILE:
                return m.hasAccountProfileCtx() ? profile(m.getLoginToken(), a, m.getAccountProfileCtx(), r) : r.setType(ServerMessage.Type.ERROR_MALFORM);
            case ADM_DEVICE_INFO:
                if (!m.hasAdmDeviceInfoCtx()) return r.setType(ServerMessage.Type.ERROR_MALFORM);
                Adm.AdmDeviceInfo info = m.getAdmDeviceInfoCtx().getAdmDeviceInfo();
                if (info.getAppType() == Adm.AdmDeviceInfo.AppType.QH_PUSH) a.pushToken = info.getPushMessageRegid();
                log("push token of " + contact(a) + ": " + info.getPushMessageRegid() + " (" + info.getAppType() + ")");
                return r; // sent without a callback: no type
            case ALERT_SETTING:
                return m.hasAlertSettingCtx() ? alertSetting(a, m.getAlertSettingCtx(), r) : r.setType(ServerMessage.Type.ERROR_MALFORM);
            case TS_DEVICES_INFO:
                return m.hasTsDevicesInfoCtx() ? devices(a, m.getTsDevicesInfoCtx(), r) : r.setType(ServerMessage.Type.ERROR_MALFORM);
            case PAIRING:
                return m.hasPairingCtx() ? pairing(a, m.getPairingCtx(), r) : r.setType(ServerMessage.Type.ERROR_MALFORM);
            case TS_PAYLOAD:
                return m.hasTsPayloadCtx() ? tsPayload(a, m.getTsPayloadCtx(), r) : r.setType(ServerMessage.Type.ERROR_MALFORM);
            default:
                return r.setType(ServerMessage.Type.ERROR_MALFORM);
        }
    }

    private String newCode(String contact) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < codeLength; i++) b.append(random.nextInt(10));
        codes.put(contact.toLowerCase(), b.toString());
        log("confirmation code for " + contact + ": " + b);
        return b.toString();
    }

    private boolean takeCode(String contact, String code) {
        if (contact == null || code == null || !code.equals(codes.get(contact.toLowerCase()))) return false;
        codes.remove(contact.toLowerCase());
        return true;
    }

    private String newToken(Account a) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        sessions.put(t.toString(), new Session(a));
        return t.toString();
    }

    private static String contact(Account a) {
        return a.phoneNumber != null && !a.phoneNumber.isEmpty() ? phoneKey(a.phoneCountryCode, a.phoneNumber) : a.email;
    }

    private ServerMessage.Builder registration(ClientMessage.RegistrationContext c, ServerMessage.Builder r) {
        r.setType(ServerMessage.Type.REGISTRATION);
        ServerMessage.RegistrationContext.Builder o = ServerMessage.RegistrationContext.newBuilder();
        String contact = c.hasPhoneNumber() ? phoneKey(c.getPhoneNumber().getCountryCode(), c.getPhoneNumber().getPhoneNumber())
                : c.hasEmail() && !c.getEmail().isEmpty() ? c.getEmail() : null;
        Account a = contact == null ? null : findAccount(contact);
        if (contact == null || !c.hasType()) return r.setRegistrationCtx(o.setType(ServerMessage.RegistrationContext.Type.ERROR_MALFORM));
        switch (c.getType()) {
            case QUERY_ACCOUNT_STATUS:
                o.setType(a == null ? ServerMessage.RegistrationContext.Type.IS_NEW_ACCOUNT
                        : a.password != null && !a.password.isEmpty() ? ServerMessage.RegistrationContext.Type.IS_OLD_ACCOUNT_WITH_PW
                        : ServerMessage.RegistrationContext.Type.IS_OLD_ACCOUNT);
                break;
            case REQUEST_CONFIRMATION_CODE:
                newCode(contact);
                o.setType(ServerMessage.RegistrationContext.Type.CONFIRMATION_CODE_SEND_OK);
                break;
            case VERIFY_CONFIRMATION_CODE:
                if (!takeCode(contact, c.getConfirmationCode())) {
                    o.setType(ServerMessage.RegistrationContext.Type.CONFIRMATION_VERIFY_FAILED);
                    break;
                }
                if (a == null) {
                    a = c.hasPhoneNumber() ? addAccount(c.getPhoneNumber().getCountryCode(), c.getPhoneNumber().getPhoneNumber(), null, null, null)
                            : addAccount(null, null, c.getEmail(), null, null);
                    log("new account " + contact);
                }
                o.setType(ServerMessage.RegistrationContext.Type.CONFIRMATION_VERIFY_OK).setToken(newToken(a));
                break;
            case VERIFY_PASSWORD:
                if (a == null || a.password == null || !a.password.equals(c.getPassword())) {
                    o.setType(ServerMessage.RegistrationContext.Type.PASSWORD_VERIFY_FAILED);
                } else {
                    o.setType(ServerMessage.RegistrationContext.Type.PASSWORD_VERIFY_OK).setToken(newToken(a));
                }
                break;
            default:
                o.setType(ServerMessage.RegistrationContext.Type.ERROR_MALFORM);
        }
        return r.setRegistrationCtx(o);
    }

    private ServerMessage.Builder token(String token, Session s, ClientMessage.TokenContext c, ServerMessage.Builder r) {
        r.setType(ServerMessage.Type.TOKEN);
        ServerMessage.TokenContext.Builder o = ServerMessage.TokenContext.newBuilder();
        if (c.getType() == ClientMessage.TokenContext.Type.RENEW) {
            if (s == null) {
                o.setType(ServerMessage.TokenContext.Type.TOKEN_RENEW_FAILED);
            } else {
                sessions.remove(token);
                o.setType(ServerMessage.TokenContext.Type.TOKEN_RENEW_OK).setToken(newToken(s.account));
            }
        } else {
            o.setType(s == null ? ServerMessage.TokenContext.Type.TOKEN_VERIFY_FAILED
                    : System.currentTimeMillis() - s.issued > renewAfterMillis ? ServerMessage.TokenContext.Type.TOKEN_RENEW_REQUIRED
                    : ServerMessage.TokenContext.Type.TOKEN_VERIFY_OK);
        }
        return r.setTokenCtx(o);
    }

    private ServerMessage.Builder profile(String token, Account a, ClientMessage.AccountProfileContext c, ServerMessage.Builder r) {
        r.setType(ServerMessage.Type.ACCOUNT_PROFILE);
        ServerMessage.AccountProfileContext.Builder o = ServerMessage.AccountProfileContext.newBuilder();
        Common.AccountProfile p = c.getAccountProfile();
        boolean passwordOk = a.password == null || a.password.isEmpty() || a.password.equals(p.getPassword());
        switch (c.getType()) {
            case GET:
                Common.AccountProfile.Builder b = Common.AccountProfile.newBuilder().setName(a.name)
                        .setHasPassword(a.password != null && !a.password.isEmpty());
                if (a.pic != null) b.setPic(ByteString.copyFrom(a.pic)).setHash(md5(a.pic));
                if (a.email != null) b.setEmail(a.email);
                if (a.phoneNumber != null) b.setPhone(Common.PhoneNumber.newBuilder().setCountryCode(a.phoneCountryCode == null ? "" : a.phoneCountryCode).setPhoneNumber(a.phoneNumber));
                o.setType(ServerMessage.AccountProfileContext.Type.GET_OK).setAdmProfile(b);
                break;
            case SET:
                if (p.hasName()) a.name = p.getName();
                if (p.hasPic()) a.pic = p.getPic().toByteArray();
                o.setType(ServerMessage.AccountProfileContext.Type.SET_OK);
                break;
            case SET_PASSWORD:
                // Without the old password (a reset after a confirmation code) the token is the proof.
                if (!p.hasPassword() || (p.hasOldPassword() && a.password != null && !a.password.isEmpty() && !a.password.equals(p.getOldPassword()))) {
                    o.setType(ServerMessage.AccountProfileContext.Type.SET_PASSWORD_FAILED);
                } else {
                    if (p.hasName()) a.name = p.getName();
                    if (p.hasPic()) a.pic = p.getPic().toByteArray();
                    a.password = p.getPassword();
                    o.setType(ServerMessage.AccountProfileContext.Type.SET_PASSWORD_OK).setToken(token);
                }
                break;
            case VERIFY_PASSWORD:
                o.setType(a.password != null && a.password.equals(p.getPassword()) ? ServerMessage.AccountProfileContext.Type.VERIFY_PASSWORD_OK
                        : ServerMessage.AccountProfileContext.Type.VERIFY_PASSWORD_FAILED);
                break;
            case REQUEST_CONFIRMATION_CODE: {
                String contact = c.hasPhoneNumber() ? phoneKey(c.getPhoneNumber().getCountryCode(), c.getPhoneNumber().getPhoneNumber())
                        : c.hasEmail() ? c.getEmail() : null;
                Account other = contact == null ? null : findAccount(contact);
                if (contact == null) {
                    o.setType(ServerMessage.AccountProfileContext.Type.ERROR_MALFORM);
                } else if (!passwordOk) {
                    o.setType(ServerMessage.AccountProfileContext.Type.VERIFY_PASSWORD_FAILED);
                } else if (other != null && other != a) {
                    log(contact + " already belongs to another account");
                    o.setType(ServerMessage.AccountProfileContext.Type.CONFIRMATION_CODE_SEND_FAILED);
                } else {
                    newCode(contact);
                    o.setType(ServerMessage.AccountProfileContext.Type.CONFIRMATION_CODE_SEND_OK);
                }
                break;
            }
            case SET_PHONE_NUMBER:
                if (!takeCode(phoneKey(c.getPhoneNumber().getCountryCode(), c.getPhoneNumber().getPhoneNumber()), c.getConfirmationCode())) {
                    o.setType(ServerMessage.AccountProfileContext.Type.CONFIRMATION_VERIFY_FAILED);
                } else {
                    a.phoneCountryCode = c.getPhoneNumber().getCountryCode();
                    a.phoneNumber = c.getPhoneNumber().getPhoneNumber();
                    o.setType(ServerMessage.AccountProfileContext.Type.SET_PHONE_NUMBER_OK).setToken(token);
                }
                break;
            case SET_EMAIL:
                if (!takeCode(c.getEmail(), c.getConfirmationCode())) {
                    o.setType(ServerMessage.AccountProfileContext.Type.CONFIRMATION_VERIFY_FAILED);
                } else {
                    a.email = c.getEmail();
                    o.setType(ServerMessage.AccountProfileContext.Type.SET_EMAIL_OK).setToken(token);
                }
                break;
            default:
                o.setType(ServerMessage.AccountProfileContext.Type.ERROR_MALFORM);
        }
        return r.setAccountProfileCtx(o);
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) s.append(String.format("%02x", x));
            return s.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private ServerMessage.Builder alertSetting(Account a, ClientMessage.AlertSettingContext c, ServerMessage.Builder r) {
        ServerMessage.AlertSettingContext.Builder o = ServerMessage.AlertSettingContext.newBuilder();
        if (c.getType() == ClientMessage.AlertSettingContext.Type.SET) {
            for (Common.KV kv : c.getKvsList()) {
                if (!a.alerts.containsKey(kv.getKey())) return r.setType(ServerMessage.Type.ERROR_MALFORM);
                a.alerts.put(kv.getKey(), kv.getValue());
            }
            o.setType(ServerMessage.AlertSettingContext.Type.SET_OK).addAllKvs(c.getKvsList());
        } else {
            for (Map.Entry<String, ByteString> e : a.alerts.entrySet()) o.addKvs(Common.KV.newBuilder().setKey(e.getKey()).setValue(e.getValue()));
            o.setType(ServerMessage.AlertSettingContext.Type.GET_OK);
        }
        return r.setType(ServerMessage.Type.ALERT_SETTING).setAlertSettingCtx(o);
    }

    private List<Pc> pcsOf(Account a) {
        List<Pc> list = new ArrayList<>();
        for (Pc pc : pcs.values()) if (a.has(pc.owner) && (pc.paired || pc.requested)) list.add(pc);
        return list;
    }

    private ServerMessage.Builder devices(Account a, ClientMessage.TsDevicesInfoContext c, ServerMessage.Builder r) {
        r.setType(ServerMessage.Type.TS_DEVICES_INFO);
        if (c.getType() == ClientMessage.TsDevicesInfoContext.Type.SET) {
            Pc pc = pcs.get(c.getTsDevicesInfo().getTsDeviceId());
            if (pc == null || !pcsOf(a).contains(pc) || c.getTsDevicesInfo().getTsDeviceName().isEmpty())
                return r.setType(ServerMessage.Type.ERROR_OTHERS);
            pc.name = c.getTsDevicesInfo().getTsDeviceName();
            return r.setTsDevicesInfoCtx(ServerMessage.TsDevicesInfoContext.newBuilder().setType(ServerMessage.TsDevicesInfoContext.Type.SET_OK));
        }
        ServerMessage.TsDevicesInfoContext.Builder o = ServerMessage.TsDevicesInfoContext.newBuilder().setType(ServerMessage.TsDevicesInfoContext.Type.GET_OK);
        for (Pc pc : pcsOf(a)) {
            if (c.getTsDevicesToQueryCount() == 0 || c.getTsDevicesToQueryList().contains(String.valueOf(pc.uid))) o.addTsDevicesInfo(pc.toTsDeviceInfo());
        }
        return r.setTsDevicesInfoCtx(o);
    }

    private ServerMessage.Builder pairing(Account a, ClientMessage.PairingContext c, ServerMessage.Builder r) {
        r.setType(ServerMessage.Type.PAIRING);
        Pc pc = pcs.get(c.getTsDeviceId());
        boolean mine = pc != null && a.has(pc.owner);
        ServerMessage.PairingContext.Type t;
        switch (c.getType()) {
            case ACCEPT:
                if (!mine || !pc.requested) {
                    t = ServerMessage.PairingContext.Type.ACCEPT_FAILED;
                } else if (pcsOf(a).stream().filter(p -> p.paired).count() >= maxPaired) {
                    t = ServerMessage.PairingContext.Type.ACCEPT_FAILED_EXCEED_LIMIT;
                } else {
                    pc.paired = true;
                    pc.requested = false;
                    t = ServerMessage.PairingContext.Type.ACCEPT_OK;
                }
                break;
            case REJECT:
                t = mine && pc.requested ? ServerMessage.PairingContext.Type.REJECT_OK : ServerMessage.PairingContext.Type.REJECT_FAILED;
                if (mine) pc.requested = false;
                break;
            default:
                t = mine && (pc.paired || pc.requested) ? ServerMessage.PairingContext.Type.REMOVE_OK : ServerMessage.PairingContext.Type.REMOVE_FAILED;
                if (mine) pc.paired = pc.requested = false;
        }
        if (pc != null) log("PC " + pc.uid + " " + c.getType() + " -> " + t);
        return r.setPairingCtx(ServerMessage.PairingContext.newBuilder().setType(t));
    }

    private ServerMessage.Builder tsPayload(Account a, ClientMessage.TsPayloadContext c, ServerMessage.Builder r) {
        Pc pc = pcs.get(c.getTsDeviceId());
        if (pc == null || !a.has(pc.owner) || !pc.paired && !pc.requested) { // the app asks a requesting PC for its details
            log("TS_PAYLOAD for a PC not paired with " + contact(a) + ": " + c.getTsDeviceId());
            return r.setType(ServerMessage.Type.ERROR_OTHERS);
        }
        r.setType(ServerMessage.Type.TS_PAYLOAD);
        ServerMessage.TsPayloadContext.Builder o = ServerMessage.TsPayloadContext.newBuilder();
        if (c.getType() == ClientMessage.TsPayloadContext.Type.QUERY) {
            int max = c.getQueryAmount() > 0 ? c.getQueryAmount() : Integer.MAX_VALUE;
            for (Common.TsPayload p : pc.stored) {
                if (o.getTsPayloadsCount() < max && p.getKey().equals(c.getTsKey()) && p.getTimeStamp() >= c.getStartTimeStamp()) o.addTsPayloads(p);
            }
            return r.setTsPayloadCtx(o.setType(ServerMessage.TsPayloadContext.Type.QUERY_OK));
        }
        if (!pc.online) {
            log("PC " + pc.uid + " is offline: command " + c.getTsPayload().getKey() + " not delivered");
            return r.setType(ServerMessage.Type.ERROR_OTHERS);
        }
        TsPayload.AdmMessage cmd;
        try {
            cmd = TsPayload.AdmMessage.parseFrom(c.getTsPayload().getValue());
        } catch (InvalidProtocolBufferException e) {
            return r.setType(ServerMessage.Type.ERROR_MALFORM);
        }
        List<Common.TsPayload> replies = pc.handle(c.getTsPayload().getKey(), cmd);
        if (replies == null) return r.setType(ServerMessage.Type.ERROR_MALFORM);
        return r.setTsPayloadCtx(o.setType(ServerMessage.TsPayloadContext.Type.ISSUE_COMMAND_OK).addAllTsPayloads(replies));
    }
}
