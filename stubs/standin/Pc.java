// Stands in for one of the owner's PCs (the desktop security client the app commands through the
// account server): answers each command from what the person running it set up (disks, boot
// records, version, findings, how its user answers), and sends texts and alerts of its own.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import qh.connect.Common;
import qh.connect.adm.TsPayload;
import qh.connect.adm.TsPayload.Examination;
import qh.connect.adm.TsPayload.TsMessage;
import qh.connect.adm.TsPayload.VirusScan;
import qh.connect.notification.Notification.Event.TsDeviceContext;

public class Pc {

    public final long uid;
    /** Set-up values; the owner is the account contact: "countrycode number" or an email. */
    public String name, owner, os = "Windows 10", cpu = "Intel Core i5", user = "owner", product = "pcsafe", protocol = "5";
    public String version = "1.0.0.1000", versionTime = "2016-01-01", latestVersion = "", noteReply = "";
    public String controlAnswer = "accept", screenshotAnswer = "accept";
    public boolean paired, requested, online = true, protectionOn = true, updateFails;
    public long ramMB = 8192, workMillis = 3000; // sizes in MB, as the app shows them
    public int protectionDays = 30;
    public final List<TsPayload.DiskInfo> disks = new ArrayList<>();
    public final List<TsPayload.BootRecord> boots = new ArrayList<>();
    public final List<TsPayload.SpeedupItem> speedups = new ArrayList<>();
    public final List<TsPayload.MalwareItem> malwares = new ArrayList<>(), viruses = new ArrayList<>();
    public final List<TsPayload.TrashItem> trashes = new ArrayList<>();

    AccountServer server;
    final List<Common.TsPayload> stored = new ArrayList<>();
    private Examination.State examState = Examination.State.STANDBY;
    private VirusScan.State virusState = VirusScan.State.STANDBY;
    private boolean controlled, controlAsked, updating;
    private ScheduledFuture<?> examWork, virusWork, controlWork, shotWork, updateWork;
    private int shots;

    public Pc(long uid, String name, String owner) {
        this.uid = uid;
        this.name = name;
        this.owner = owner;
    }

    private void log(String s) {
        System.out.println("[standin.Pc " + uid + "] " + s);
    }

    // ---- set-up ----

    public Pc addDisk(String name, long sizeMB, long freeMB) {
        disks.add(TsPayload.DiskInfo.newBuilder().setName(name).setSize(sizeMB).setFreeSpace(freeMB).build());
        return this;
    }

    public Pc addBoot(long dateSeconds, int durationSeconds) {
        boots.add(TsPayload.BootRecord.newBuilder().setDate(dateSeconds).setSeconds(durationSeconds).build());
        return this;
    }

    public Pc addSpeedup(String id, String name) {
        speedups.add(TsPayload.SpeedupItem.newBuilder().setID(id).setName(name).build());
        return this;
    }

    public Pc addMalware(String id, String path, String description) {
        malwares.add(malware(id, path, description));
        return this;
    }

    public Pc addTrash(String id, String name, long sizeBytes) {
        trashes.add(TsPayload.TrashItem.newBuilder().setId(id).setName(name).setSize(sizeBytes).build());
        return this;
    }

    public Pc addVirus(String id, String path, String description) {
        viruses.add(malware(id, path, description));
        return this;
    }

    private static TsPayload.MalwareItem malware(String id, String path, String description) {
        return TsPayload.MalwareItem.newBuilder().setId(id).setPath(path).setDescription(description).build();
    }

    /** Reads one PC from the set-up file; keys under prefix (e.g. "pc.1."), see standin.properties. */
    static Pc fromProperties(Properties p, String pre) {
        Pc pc = new Pc(Long.parseLong(p.getProperty(pre + "uid").trim()), p.getProperty(pre + "name", "PC"), p.getProperty(pre + "owner", "").trim());
        pc.paired = Boolean.parseBoolean(p.getProperty(pre + "paired", "false"));
        pc.requested = Boolean.parseBoolean(p.getProperty(pre + "requested", "false"));
        pc.online = Boolean.parseBoolean(p.getProperty(pre + "online", "true"));
        pc.os = p.getProperty(pre + "os", pc.os);
        pc.cpu = p.getProperty(pre + "cpu", pc.cpu);
        pc.user = p.getProperty(pre + "user", pc.user);
        pc.product = p.getProperty(pre + "product", pc.product);
        pc.protocol = p.getProperty(pre + "protocol", pc.protocol);
        pc.ramMB = Long.parseLong(p.getProperty(pre + "ramMB", "8192").trim());
        pc.protectionOn = !"off".equals(p.getProperty(pre + "protection", "on").trim());
        pc.protectionDays = Integer.parseInt(p.getProperty(pre + "protectionDays", "30").trim());
        pc.version = p.getProperty(pre + "version", pc.version);
        pc.versionTime = p.getProperty(pre + "versionTime", pc.versionTime);
        pc.latestVersion = p.getProperty(pre + "latestVersion", "");
        pc.updateFails = Boolean.parseBoolean(p.getProperty(pre + "updateFails", "false"));
        pc.controlAnswer = p.getProperty(pre + "control", pc.controlAnswer).trim();
        pc.screenshotAnswer = p.getProperty(pre + "screenshot", pc.screenshotAnswer).trim();
        pc.noteReply = p.getProperty(pre + "noteReply", "");
        pc.workMillis = Long.parseLong(p.getProperty(pre + "workMillis", "3000").trim());
        for (String[] f : items(p.getProperty(pre + "disks"))) pc.addDisk(f[0], Long.parseLong(f[1]), Long.parseLong(f[2]));
        for (String[] f : items(p.getProperty(pre + "boots"))) pc.addBoot(Long.parseLong(f[0]), Integer.parseInt(f[1]));
        for (String[] f : items(p.getProperty(pre + "speedups"))) pc.addSpeedup(f[0], f[1]);
        for (String[] f : items(p.getProperty(pre + "malwares"))) pc.addMalware(f[0], f[1], f[2]);
        for (String[] f : items(p.getProperty(pre + "trashes"))) pc.addTrash(f[0], f[1], Long.parseLong(f[2]) << 20);
        for (String[] f : items(p.getProperty(pre + "viruses"))) pc.addVirus(f[0], f[1], f[2]);
        return pc;
    }

    /** "a|b|c; d|e|f" -> [[a,b,c],[d,e,f]] */
    private static List<String[]> items(String value) {
        List<String[]> list = new ArrayList<>();
        if (value != null) {
            for (String item : value.split(";")) {
                if (item.trim().isEmpty()) continue;
                String[] f = item.split("\\|");
                for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
                list.add(f);
            }
        }
        return list;
    }

    qh.connect.adm.Adm.TsDeviceInfo toTsDeviceInfo() {
        return qh.connect.adm.Adm.TsDeviceInfo.newBuilder().setTsDeviceId(uid).setTsDeviceName(name)
                .setPairingStatus(paired ? qh.connect.adm.Adm.TsDeviceInfo.PairingStatus.PAIRED : qh.connect.adm.Adm.TsDeviceInfo.PairingStatus.NOT_PAIRED)
                .setOnline(online).setOsName(os).setCpuName(cpu).setRamSize(ramMB).setStorage(storage())
                .setTsUserName(user).setProductName(product).setProductVersion(protocol).build();
    }

    private long storage() {
        long sum = 0;
        for (TsPayload.DiskInfo d : disks) sum += d.getSize();
        return sum;
    }

    /** Whether the phone holds control of this PC (granted by its user, not yet released). */
    public boolean isControlled() {
        synchronized (server) {
            return controlled;
        }
    }

    /** Whether a control request waits for the PC's user (asked, neither answered nor cancelled). */
    public boolean isControlAsked() {
        synchronized (server) {
            return controlAsked;
        }
    }

    // ---- what the PC does on its own ----

    /** Asks the owner to pair; the app gets a PAIRING_REQUEST_BY_TS push. */
    public void requestPairing() {
        synchronized (server) {
            requested = true;
            paired = false;
        }
        log("asks to pair with " + owner);
        server.pushDevice(this, TsDeviceContext.Type.PAIRING_REQUEST_BY_TS);
    }

    public void cancelPairing() {
        synchronized (server) {
            requested = false;
        }
        server.pushDevice(this, TsDeviceContext.Type.PAIRING_REQUEST_CANCELED_BY_TS);
    }

    public void unpair() {
        synchronized (server) {
            paired = requested = false;
            controlled = false;
        }
        log("unpaired by its user");
        server.pushDevice(this, TsDeviceContext.Type.UNPAIRED_BY_TS);
    }

    public void setOnline(boolean online) {
        synchronized (server) {
            this.online = online;
            if (!online) controlled = false;
        }
        server.pushDevice(this, online ? TsDeviceContext.Type.ONLINE : TsDeviceContext.Type.OFFLINE);
    }

    /** A text typed by the PC's user to the phone. */
    public void sendText(String text) {
        report("leave_note", true, message(TsMessage.Type.TEXT, 0).setText(TsPayload.Text.newBuilder().setType(TsPayload.Text.Type.FROM_TS).setMsg(text)));
    }

    /** The PC booted now, taking durationSeconds. */
    public void alertBoot(int durationSeconds) {
        TsPayload.BootRecord b = TsPayload.BootRecord.newBuilder().setDate(System.currentTimeMillis() / 1000).setSeconds(durationSeconds).build();
        synchronized (server) {
            boots.add(b);
        }
        if (alertOn("Boot")) report("boot_time_notification", true, message(TsMessage.Type.BOOT_TIME, 0).addBootRecord(b));
    }

    public void alertPhishing(String url) {
        if (alertOn("Phishing")) report("realtime_phishs_notification", true, message(TsMessage.Type.REALTIME_PHISH, 0)
                .addRealtimePhishs(TsPayload.PhishItem.newBuilder().setUrl(url).setTime((int) (System.currentTimeMillis() / 1000))));
    }

    public void alertMalware(String id, String path, String description) {
        if (alertOn("Malware")) report("realtime_malwares_notification", true, message(TsMessage.Type.REALTIME_MALWARE, 0)
                .addRealtimeMalwares(TsPayload.RealTimeMalware.newBuilder().setItem(malware(id, path, description))
                        .setActionFlag(TsPayload.RealTimeMalware.ActionFlag.ACTION_NONE)));
    }

    public void alertHips(String description, String moreDescription, String optType) {
        if (alertOn("Hips")) report("realtime_hips_notification", true, message(TsMessage.Type.REALTIME_HIPS, 0)
                .addRealtimeHips(TsPayload.HipsItem.newBuilder().setDescription(description).setMoreDescription(moreDescription).setOptType(optType)));
    }

    /** Reports the disks whose free space is under the owner's threshold (alert setting), if any. */
    public void alertLowDisk() {
        AccountServer.Account a = server.owner(this);
        if (!alertOn("LowDiskSpace")) return;
        TsMessage.Builder m = message(TsMessage.Type.DISK_SPACE, 0);
        synchronized (server) {
            for (TsPayload.DiskInfo d : disks) if (d.getFreeSpace() < a.alert("LowDiskSpaceThreshold")) m.addDiskInfo(d);
        }
        if (m.getDiskInfoCount() == 0) log("no disk under " + a.alert("LowDiskSpaceThreshold") + " MB free: no low disk alert");
        else report("low_disk_notification", true, m);
    }

    /** The PC's user stops a running update of the security software. */
    public void cancelUpdateByUser() {
        synchronized (server) {
            if (updateWork != null) updateWork.cancel(false);
            updating = false;
        }
        report("ts_update", true, message(TsMessage.Type.TS_UPDATE, 0).setTsUpdate(TsPayload.TsUpdateMessage.newBuilder().setType(TsPayload.TsUpdateMessage.Type.TS_USER_CANCEL)));
    }

    private boolean alertOn(String key) {
        AccountServer.Account a = server.owner(this);
        if (a == null || !paired || a.alert(key) == 0) {
            log(key + " alert not sent (no owner account, not paired or switched off)");
            return false;
        }
        return true;
    }

    // ---- commands from the app ----

    private static TsMessage.Builder message(TsMessage.Type type, int serial) {
        return TsMessage.newBuilder().setType(type).setHeader(TsPayload.Header.newBuilder().setSerial(serial).setTimeStamp(System.currentTimeMillis()).setVersion(1));
    }

    private Common.TsPayload report(String key, boolean push, TsMessage.Builder... messages) {
        TsMessage[] built = new TsMessage[messages.length];
        for (int i = 0; i < messages.length; i++) built[i] = messages[i].build();
        return server.store(this, key, push, built);
    }

    /** An immediate reply, stamped in the same order as the stored payloads, so that no stamp goes backwards. */
    private List<Common.TsPayload> reply(String key, TsMessage.Builder m) {
        List<Common.TsPayload> list = new ArrayList<>();
        list.add(Common.TsPayload.newBuilder().setKey(key).setValue(m.build().toByteString()).setTimeStamp(server.nextStamp()).build());
        return list;
    }

    private ScheduledFuture<?> later(long millis, Runnable work) {
        return server.timer.schedule(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                log("work failed: " + e);
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    /** Answers one command (called under the server's lock); the immediate replies, or null if not understood. */
    List<Common.TsPayload> handle(String key, TsPayload.AdmMessage cmd) {
        int serial = cmd.getHeader().getSerial();
        log("command " + key + " " + cmd.getType() + " serial " + serial);
        switch (cmd.getType()) {
            case GET_DEVICE_INFO:
                return reply("device_info", message(TsMessage.Type.DEVICE_INFO, serial).setDeviceInfo(TsPayload.DeviceInfo.newBuilder()
                        .setCpuName(cpu).setRamSize(ramMB).setStorage(storage()).setOsName(os).setProtectionDays(protectionDays)
                        .setProtectionMode(protectionOn ? TsPayload.DeviceInfo.ProtectionMode.NORMAL_MODE : TsPayload.DeviceInfo.ProtectionMode.DISABLED_MODE)));
            case GET_DISK_INFO:
                return reply("disk_info", message(TsMessage.Type.DISK_SPACE, serial).addAllDiskInfo(disks));
            case GET_BOOT_RECORD:
                return reply("boot_records", message(TsMessage.Type.BOOT_TIME, serial).addAllBootRecord(boots));
            case CONTROL:
                return control(cmd.getControl(), serial);
            case EXAMINATION:
                return examination(cmd, serial);
            case VIRUS_SCAN:
                return virusScan(cmd.getVirusScan(), serial);
            case TEXT:
                log("note from the phone: " + cmd.getText().getMsg());
                if (!noteReply.isEmpty()) later(workMillis, () -> sendText(noteReply));
                return reply("leave_note", message(TsMessage.Type.TEXT, serial).setText(TsPayload.Text.newBuilder().setMsg(cmd.getText().getMsg())));
            case SCREENSHOT:
                return screenShot(cmd.getScreenShot(), serial);
            case TS_UPDATE:
                return tsUpdate(cmd.getTsUpdate(), serial);
            default:
                return null;
        }
    }

    private List<Common.TsPayload> control(TsPayload.Control c, int serial) {
        TsMessage.Builder m = message(TsMessage.Type.CONTROL, serial);
        switch (c.getType()) {
            case QUERY_STATUS:
                m.setControl(TsPayload.Control.newBuilder().setType("busy".equals(controlAnswer) ? TsPayload.Control.Type.CONTROL_TS_BUSY
                        : controlled ? TsPayload.Control.Type.STATUS_UNDER_CONTROL : TsPayload.Control.Type.STATUS_NOT_UNDER_CONTROL));
                break;
            case GET_CONTROL:
                log("phone " + c.getModel() + " asks for control; the user will " + controlAnswer);
                if (controlWork != null) controlWork.cancel(false);
                controlAsked = true;
                if ("accept".equals(controlAnswer) || "reject".equals(controlAnswer)) {
                    controlWork = later(workMillis, () -> {
                        synchronized (server) {
                            controlled = "accept".equals(controlAnswer);
                            controlAsked = false;
                        }
                        report("control_message", true, message(TsMessage.Type.CONTROL, serial).setControl(TsPayload.Control.newBuilder()
                                .setType(controlled ? TsPayload.Control.Type.STATUS_UNDER_CONTROL : TsPayload.Control.Type.STATUS_NOT_UNDER_CONTROL)));
                    });
                }
                m.setControl(TsPayload.Control.newBuilder().setType(TsPayload.Control.Type.CONTROL_NOT_READY));
                break;
            case CANCEL_REQUEST:
                log("phone " + c.getModel() + " cancels its control request");
                if (controlWork != null) controlWork.cancel(false);
                controlAsked = false;
                m.setControl(TsPayload.Control.newBuilder().setType(TsPayload.Control.Type.CANCEL_REQUEST_OK));
                break;
            case RELEASE_CONTROL:
                controlled = false;
                m.setControl(TsPayload.Control.newBuilder().setType(TsPayload.Control.Type.CONTROL_RELEASE_OK));
                break;
            default:
                return null;
        }
        return reply("control_message", m);
    }

    private List<Common.TsPayload> examError(TsMessage.ErrorCode code, int serial) {
        return reply("exam_error", message(TsMessage.Type.TS_ERROR, serial).setErrorCode(code));
    }

    /** A state change: replied, and stored under "device_state" for later queries. */
    private List<Common.TsPayload> examState(Examination.State state, int serial) {
        examState = state;
        TsMessage.Builder m = message(TsMessage.Type.EXAMINATION, serial).setExamination(Examination.newBuilder().setType(Examination.Type.STATE_CHANGE).setState(state));
        report("device_state", false, m);
        return reply("device_state", m);
    }

    private List<Common.TsPayload> examination(TsPayload.AdmMessage cmd, int serial) {
        Examination.Type type = cmd.hasExamination() ? cmd.getExamination().getType() : null;
        if (type == null || type == Examination.Type.CLEAN) {
            if (examState == Examination.State.SCANNING) return examError(TsMessage.ErrorCode.EXAM_IS_SCANNING, serial);
            if (examState == Examination.State.CLEANING) return examError(TsMessage.ErrorCode.EXMA_IS_CLEANING, serial);
        }
        if (type == null) { // a scan: the command carries no Examination body
            examWork = later(workMillis, () -> {
                synchronized (server) {
                    report("exam_scan_result", true,
                            scanResult(serial, Examination.ScanResult.newBuilder().setType(Examination.ExamCategory.SPEEDUPS).addAllSpeedups(speedups)),
                            scanResult(serial, Examination.ScanResult.newBuilder().setType(Examination.ExamCategory.MALWARES).addAllMalwares(malwares)),
                            scanResult(serial, Examination.ScanResult.newBuilder().setType(Examination.ExamCategory.TRASHES).addAllTrashes(trashes)));
                    examState(Examination.State.PENDING, serial);
                }
            });
            return examState(Examination.State.SCANNING, serial);
        }
        switch (type) {
            case CANCEL:
                if (examWork != null) examWork.cancel(false);
                return examState(Examination.State.STANDBY, serial);
            case QUERY_STATE:
                return examState(examState, serial);
            case CLEAN:
                List<String> ids = cmd.getExamination().getClean().getItemIdsList();
                examWork = later(workMillis, () -> {
                    synchronized (server) {
                        Examination.CleanResult.Builder mal = Examination.CleanResult.newBuilder().setType(Examination.ExamCategory.MALWARES);
                        for (Iterator<TsPayload.MalwareItem> i = malwares.iterator(); i.hasNext(); ) {
                            TsPayload.MalwareItem item = i.next();
                            mal.addMalwares(Examination.CleanResult.Malware.newBuilder().setItem(item).setCleanFlag(flag(ids.contains(item.getId()), i)));
                        }
                        Examination.CleanResult.Builder spd = Examination.CleanResult.newBuilder().setType(Examination.ExamCategory.SPEEDUPS);
                        for (Iterator<TsPayload.SpeedupItem> i = speedups.iterator(); i.hasNext(); ) {
                            TsPayload.SpeedupItem item = i.next();
                            spd.addSpeedups(Examination.CleanResult.Speedup.newBuilder().setItem(item).setCleanFlag(flag(ids.contains(item.getID()), i)));
                        }
                        long trash = 0;
                        for (Iterator<TsPayload.TrashItem> i = trashes.iterator(); i.hasNext(); ) {
                            TsPayload.TrashItem item = i.next();
                            if (ids.contains(item.getId())) {
                                trash += item.getSize();
                                i.remove();
                            }
                        }
                        Examination.CleanResult.Builder tr = Examination.CleanResult.newBuilder().setType(Examination.ExamCategory.TRASHES)
                                .setTrashes(Examination.CleanResult.Trash.newBuilder().setSize(trash));
                        report("exam_clean_result", true, cleanResult(serial, mal), cleanResult(serial, spd), cleanResult(serial, tr));
                        examState(Examination.State.STANDBY, serial);
                    }
                });
                return examState(Examination.State.CLEANING, serial);
            default:
                return null;
        }
    }

    /** CLEANED (and the finding removed) when asked for, else IGNORED. */
    private static Examination.CleanResult.CleanFlag flag(boolean clean, Iterator<?> i) {
        if (clean) i.remove();
        return clean ? Examination.CleanResult.CleanFlag.CLEANED : Examination.CleanResult.CleanFlag.IGNORED;
    }

    private static TsMessage.Builder scanResult(int serial, Examination.ScanResult.Builder r) {
        return message(TsMessage.Type.EXAMINATION, serial).setExamination(Examination.newBuilder().setType(Examination.Type.SCAN_RESULT).setScanResult(r));
    }

    private static TsMessage.Builder cleanResult(int serial, Examination.CleanResult.Builder r) {
        return message(TsMessage.Type.EXAMINATION, serial).setExamination(Examination.newBuilder().setType(Examination.Type.CLEAN_RESULT).setCleanResult(r));
    }

    private List<Common.TsPayload> virusState(VirusScan.State state, int serial) {
        virusState = state;
        TsMessage.Builder m = message(TsMessage.Type.VIRUS_SCAN, serial).setVirusScan(VirusScan.newBuilder().setType(VirusScan.Type.STATE_CHANGE).setState(state));
        report("device_state", false, m);
        return reply("device_state", m);
    }

    private static TsMessage.Builder virusMessage(int serial, VirusScan.Builder v) {
        return message(TsMessage.Type.VIRUS_SCAN, serial).setVirusScan(v);
    }

    private List<Common.TsPayload> virusScan(VirusScan v, int serial) {
        switch (v.getType()) {
            case QUICK_SCAN:
            case FULL_SCAN:
            case CLEAN:
                if (virusState == VirusScan.State.SCANNING || virusState == VirusScan.State.CLEANING) {
                    return reply("virus_error", message(TsMessage.Type.TS_ERROR, serial).setErrorCode(
                            virusState == VirusScan.State.SCANNING ? TsMessage.ErrorCode.EXAM_IS_SCANNING : TsMessage.ErrorCode.EXMA_IS_CLEANING));
                }
                if (v.getType() == VirusScan.Type.CLEAN) break;
                // Progress in four steps, a quarter of the work time apart; the last one (100) lists the viruses found.
                virusWork = later(workMillis / 4, new Runnable() {
                    int pos = 25;

                    public void run() {
                        synchronized (server) {
                            VirusScan.ScanResult.Builder r = VirusScan.ScanResult.newBuilder().setProgress(VirusScan.ScanResult.Progress.newBuilder().setCurPos(pos))
                                    .setCurrentGroup(VirusScan.QuickScanGroup.SYSTEM_SETTINGS)
                                    .setCurrentGroupFoundIssues(viruses.size() * pos / 100);
                            if (pos == 100) r.addAllMalwares(viruses);
                            report("virus_scan_result", true, virusMessage(serial, VirusScan.newBuilder().setType(VirusScan.Type.SCAN_RESULT).setScanResult(r)));
                            if (pos == 100) {
                                virusState(VirusScan.State.PENDING, serial);
                            } else {
                                pos += 25;
                                virusWork = later(workMillis / 4, this);
                            }
                        }
                    }
                });
                return virusState(VirusScan.State.SCANNING, serial);
            case CANCEL:
                if (virusWork != null) virusWork.cancel(false);
                return virusState(VirusScan.State.STANDBY, serial);
            case QUERY_STATE:
                return virusState(virusState, serial);
            default:
                return null;
        }
        List<String> ids = v.getCleanCmd().getItemIdsList();
        virusWork = later(workMillis, () -> {
            synchronized (server) {
                VirusScan.CleanResult.Builder r = VirusScan.CleanResult.newBuilder();
                for (Iterator<TsPayload.MalwareItem> i = viruses.iterator(); i.hasNext(); ) {
                    TsPayload.MalwareItem item = i.next();
                    boolean clean = ids.contains(item.getId());
                    if (clean) i.remove();
                    r.addMalwares(VirusScan.CleanResult.MalwareResult.newBuilder().setItem(item)
                            .setCleanFlag(clean ? VirusScan.CleanResult.CleanFlag.RESULT_SUCCESS : VirusScan.CleanResult.CleanFlag.RESULT_IGNORED));
                }
                report("virus_clean_result", true, virusMessage(serial, VirusScan.newBuilder().setType(VirusScan.Type.CLEAN_RESULT).setCleanResult(r)));
                virusState(VirusScan.State.STANDBY, serial);
            }
        });
        return virusState(VirusScan.State.CLEANING, serial);
    }

    private List<Common.TsPayload> screenShot(TsPayload.ScreenShot s, int serial) {
        if (s.getType() == TsPayload.ScreenShot.Type.CANCEL_CMD) {
            if (shotWork != null) shotWork.cancel(false);
            return reply("screen_shot", message(TsMessage.Type.TS_SCREENSHOT, serial).setScreenShot(TsPayload.ScreenShot.newBuilder().setType(TsPayload.ScreenShot.Type.CANCEL_CMD)));
        }
        if (s.getType() != TsPayload.ScreenShot.Type.TAKE_CMD) return null;
        log("screenshot asked; the user will " + screenshotAnswer);
        shotWork = later(workMillis, () -> {
            TsPayload.ScreenShot.Builder r = TsPayload.ScreenShot.newBuilder().setType(TsPayload.ScreenShot.Type.TS_REGJECTED);
            synchronized (server) {
                if ("accept".equals(screenshotAnswer)) {
                    String label = "screenshot/" + uid + "/" + (++shots) + ".png";
                    server.putImage(label, png(1280, 800));
                    server.putImage(label.replace("screenshot", "screenshot/thumbnail"), png(160, 100));
                    r.setType(TsPayload.ScreenShot.Type.TS_UPLOAD_IMAGE).setTsActiveShot(1).setImage(Common.Image.newBuilder().setUrlPath(label));
                }
                report("screen_shot", true, message(TsMessage.Type.TS_SCREENSHOT, serial).setScreenShot(r));
            }
        });
        return reply("screen_shot", message(TsMessage.Type.TS_SCREENSHOT, serial).setScreenShot(TsPayload.ScreenShot.newBuilder().setType(TsPayload.ScreenShot.Type.TS_ACCEPTED)));
    }

    /** A plain picture of a desktop: its colour changes with each shot. */
    private byte[] png(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((shots * 0.17f) % 1, 0.5f, 0.8f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillRect(w / 8, h / 8, w / 2, h / 2);
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, h - h / 16, w, h / 16);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private List<Common.TsPayload> tsUpdate(TsPayload.TsUpdateMessage u, int serial) {
        TsPayload.TsUpdateMessage.Builder r = TsPayload.TsUpdateMessage.newBuilder().setType(u.getType()).setVersion(version).setVersionTime(versionTime);
        switch (u.getType()) {
            case GET_TS_VERSION:
                break;
            case UPDATE_COMMAND:
                if (updating) {
                    r.setTsStatus(TsPayload.TsUpdateMessage.Status.TS_ERROR_IS_UPDATING);
                    break;
                }
                updating = true;
                updateWork = later(workMillis, () -> {
                    TsPayload.TsUpdateMessage.Builder done = TsPayload.TsUpdateMessage.newBuilder().setType(TsPayload.TsUpdateMessage.Type.UPDATE_COMMAND);
                    synchronized (server) {
                        updating = false;
                        if (updateFails) {
                            done.setTsStatus(TsPayload.TsUpdateMessage.Status.TS_ERROR_UPDATING_FAIL);
                        } else {
                            if (!latestVersion.isEmpty()) version = latestVersion;
                            versionTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                            done.setTsStatus(TsPayload.TsUpdateMessage.Status.TS_PEOGRESS_FINISH);
                        }
                        done.setVersion(version).setVersionTime(versionTime);
                    }
                    log("update " + done.getTsStatus() + ", version " + version);
                    report("ts_update", true, message(TsMessage.Type.TS_UPDATE, serial).setTsUpdate(done));
                });
                break;
            case CANCEL_COMMAND:
                if (updateWork != null) updateWork.cancel(false);
                updating = false;
                break;
            default:
                return null;
        }
        return reply("ts_update", message(TsMessage.Type.TS_UPDATE, serial).setTsUpdate(r));
    }
}
