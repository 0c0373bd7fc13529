/*
 * Converts task objects, device-info records and protobuf payload messages to and from small JSON
 * strings, with one nested class per kind of data, each pairing a toJson with the fromJson that
 * reads the same keys back. The two methods of a pair must therefore change their key names
 * together. Collection converters wrap their list under one top-level key ("phish", "malware",
 * "hips", "boot_time", "disk_size"), while the task converters write flat fields. JSON errors are
 * logged and not thrown. Most list readers return an empty array on a JSONException, the two
 * CleanResult readers return whatever was built before the failure, and the text-note reader
 * treats unparsable input as plain text.
 */
package com.qihoo.safe.connect.util;

import android.util.Log;

import com.qihoo.safe.connect.controller.DeviceInfo;
import com.qihoo.safe.connect.controller.DeviceInfo.BootTimeInfo;
import com.qihoo.safe.connect.controller.DeviceInfo.DiskInfo;
import com.qihoo.safe.connect.task.BaseTaskFunc;
import com.qihoo.safe.connect.task.ScreenshotTask;
import com.qihoo.safe.connect.task.TextMessageTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qh.connect.adm.TsPayload;
import qh.connect.adm.TsPayload.BootRecord;
import qh.connect.adm.TsPayload.HipsItem;
import qh.connect.adm.TsPayload.MalwareItem;
import qh.connect.adm.TsPayload.PhishItem;
import qh.connect.adm.TsPayload.RealTimeMalware;
import qh.connect.adm.TsPayload.SpeedupItem;

/**
 * Holds only static nested converters; TAG is the tag passed to the Logger calls, though some
 * converters print stack traces instead.
 */
public class JsonHelper {
    private static final String TAG = "Connect.JSONHelper";

    public static class ScreenshotJson {
        /**
         * Writes the four task fields flat:
         * {"screenshot_status":n,"screenshot_url":..,"screenshot_path":..,"screenshot_date":..}.
         */
        public static String toJson(ScreenshotTask task) {
            JSONObject j = new JSONObject();

            try {
                // The task type is stored as its ordinal; fromJson maps it back through
                // TaskType.ALL_TASKS, so the round trip restores the same type only while
                // ALL_TASKS lists the constants in ordinal order.
                j.put("screenshot_status", task.taskType.ordinal());
                // label travels under screenshot_url and note under screenshot_path; fromJson uses
                // the same pairing, so both directions must stay in step.
                j.put("screenshot_url", task.label);
                j.put("screenshot_path", task.note);
                j.put("screenshot_date", task.startTime);

            } catch (JSONException e) {
                // On failure the object is still serialised, so the caller gets whichever fields
                // were put before the error.
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            return j.toString();
        }


        public static ScreenshotTask fromJson(String json) {
            // Starts as NOTHING_TASK so a parse that fails before the status is read still yields
            // a usable task; fields assigned before a failure keep their parsed values.
            ScreenshotTask task = new ScreenshotTask(BaseTaskFunc.TaskType.NOTHING_TASK);

            try {
                JSONObject j = new JSONObject(json);

                // A status outside the bounds of ALL_TASKS throws ArrayIndexOutOfBoundsException,
                // which the JSONException handler below does not catch.
                task.taskType = BaseTaskFunc.TaskType.ALL_TASKS[j.getInt("screenshot_status")];
                task.note = j.getString("screenshot_path");
                task.label = j.getString("screenshot_url");
                task.startTime = j.getLong("screenshot_date");

            } catch (JSONException e) {
                Logger.warn(TAG, Log.getStackTraceString(e));
            }
            return task;
        }
    }

    public static class TextNoteJson {
        public static String toJson(TextMessageTask task) {
            JSONObject j = new JSONObject();

            try {
                j.put("text_note", task.message);
                // Same ordinal encoding as ScreenshotJson; fromJson reverses it through ALL_TASKS.
                j.put("text_status", task.taskType.ordinal());

            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }
            return j.toString();
        }

        public static TextMessageTask fromJson(String json) {
            TextMessageTask task = new TextMessageTask(BaseTaskFunc.TaskType.NOTHING_TASK);

            try {
                JSONObject j = new JSONObject(json);

                task.taskType = BaseTaskFunc.TaskType.ALL_TASKS[j.getInt("text_status")];
                task.message = j.getString("text_note");

            } catch (JSONException e) {
                // Input that is not this JSON shape becomes a finished task holding the raw input,
                // e.g. the string hello gives message "hello" with FINISH_TASK; this also
                // overwrites a status already read when text_note is missing.
                Logger.debug(TAG, Log.getStackTraceString(e));
                task.message = json;
                task.taskType = BaseTaskFunc.TaskType.FINISH_TASK;
            }

            return task;
        }
    }

    public static class PhishJson {
        public static String toJson(PhishItem[] items) {
            JSONArray phishArray = new JSONArray();

            // Each item has its own try, so an item whose put fails is left out and the remaining
            // items are still written.
            for (int i = 0; i < items.length; ++i) {
                PhishItem item = items[i];

                JSONObject j = new JSONObject();
                try {
                    j.put("url", item.getUrl());
                    phishArray.put(j);

                } catch (JSONException e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                }
            }

            // Output shape is {"phish":[{"url":...},...]}; an empty input array gives
            // {"phish":[]}.
            JSONObject phishJson = new JSONObject();

            try {
                phishJson.put("phish", phishArray);
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            return phishJson.toString();
        }


        public static PhishItem[] fromJson(String json) {
            PhishItem[] items;

            // All-or-nothing: any JSONException, such as one entry lacking "url", discards the
            // entries already built and the method returns an empty array.
            try {
                JSONObject j = new JSONObject(json);
                JSONArray phishArray = j.getJSONArray("phish");
                items = new PhishItem[phishArray.length()];

                for (int i = 0; i < phishArray.length(); ++i) {
                    // Elements must be JSON objects; a non-object element raises
                    // ClassCastException, which is not caught here.
                    JSONObject p = (JSONObject) phishArray.get(i);

                    items[i] = PhishItem
                            .newBuilder()
                            .setUrl(p.getString("url"))
                            .build();
                }

            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                items = new PhishItem[0];
            }

            return items;
        }
    }

    public static class RealTimeMalwareJson {
        /**
         * Output shape is
         * {"malware":[{"malware_name":..,"malware_path":..,"malware_action":n},...]}, the same
         * keys VirusScanJson and ExaminationJson use for their malware lists.
         */
        public static String toJson(TsPayload.RealTimeMalware[] realTimeMalwares) {
            JSONArray malwareArray = new JSONArray();

            for (int i = 0; i < realTimeMalwares.length; ++i) {
                RealTimeMalware realTimeMalware = realTimeMalwares[i];

                JSONObject j = new JSONObject();
                try {
                    // The item's description is written as malware_name and its path as
                    // malware_path; fromJson maps them back to setDescription and setPath.
                    j.put("malware_name", realTimeMalware.getItem().getDescription());
                    j.put("malware_path", realTimeMalware.getItem().getPath());
                    // The action enum is written as its protobuf number; fromJson restores it with
                    // setActionFlagValue.
                    j.put("malware_action", realTimeMalware.getActionFlag().getNumber());

                    malwareArray.put(j);

                } catch (JSONException e) {
                    // Failures here go to printStackTrace rather than Logger, and the item is
                    // skipped.
                    e.printStackTrace();
                }
            }

            JSONObject realTimeMalwareJson = new JSONObject();

            try {
                realTimeMalwareJson.put("malware", malwareArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return realTimeMalwareJson.toString();
        }


        public static RealTimeMalware[] fromJson(String json) {
            RealTimeMalware[] realTimeMalwares;

            // Any JSONException, including a missing key in one entry, replaces the whole result
            // with an empty array.
            try {
                JSONObject j = new JSONObject(json);
                JSONArray malwareArray = j.getJSONArray("malware");
                realTimeMalwares = new RealTimeMalware[malwareArray.length()];

                for (int i = 0; i < malwareArray.length(); ++i) {
                    JSONObject m = (JSONObject) malwareArray.get(i);

                    MalwareItem item = MalwareItem
                            .newBuilder()
                            .setPath(m.getString("malware_path"))
                            .setDescription(m.getString("malware_name"))
                            .build();

                    realTimeMalwares[i] = RealTimeMalware
                            .newBuilder()
                            .setItem(item)
                            .setActionFlagValue(m.getInt("malware_action"))
                            .build();
                }

            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                realTimeMalwares = new RealTimeMalware[0];
            }

            return realTimeMalwares;
        }
    }

    public static class VirusScanJson {
        public static String toJson(TsPayload.VirusScan.CleanResult cleanResult) {
            // Stays null if any put fails, so unlike the array converters this method can return
            // null instead of a JSON string.
            String resultJson = null;

            try {
                JSONArray malwareArray = new JSONArray();
                // getMalwaresList() is fetched on each pass; entries are written in list order
                // with the clean flag as its numeric value.
                for (int i = 0; i < cleanResult.getMalwaresList().size(); ++i) {
                    TsPayload.VirusScan.CleanResult.MalwareResult result = cleanResult.getMalwaresList().get(i);

                    JSONObject m = new JSONObject();
                    m.put("malware_name", result.getItem().getDescription());
                    m.put("malware_path", result.getItem().getPath());
                    m.put("malware_action", result.getCleanFlagValue());
                    malwareArray.put(m);
                }

                JSONObject malwaresJson = new JSONObject();
                malwaresJson.put("malware", malwareArray);

                Logger.debug(TAG, "toString - resultJson: " + malwaresJson.toString());
                resultJson = malwaresJson.toString();

            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            return resultJson;
        }


        public static TsPayload.VirusScan.CleanResult fromJson(String json) {
            // The builder is returned even after a failure, so a parse error partway through
            // leaves the malwares added so far rather than an empty result.
            TsPayload.VirusScan.CleanResult.Builder builder = TsPayload.VirusScan.CleanResult.newBuilder();

            try {
                JSONObject malwaresJson = new JSONObject(json);

                JSONArray malwareArray = malwaresJson.getJSONArray("malware");

                for (int i = 0; i < malwareArray.length(); ++i) {
                    JSONObject m = (JSONObject) malwareArray.get(i);

                    MalwareItem item = MalwareItem
                            .newBuilder()
                            .setPath(m.getString("malware_path"))
                            .setDescription(m.getString("malware_name"))
                            .build();

                    builder.addMalwares(TsPayload.VirusScan.CleanResult.MalwareResult.newBuilder()
                            .setItem(item)
                            .setCleanFlagValue(m.getInt("malware_action"))
                            .build());
                }

            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            Logger.debug(TAG, "parseFrom - resultJson: " + builder.build().toString());

            return builder.build();
        }
    }

    public static class HipsJson {
        public static String toJson(HipsItem[] items) {
            JSONArray hipsArray = new JSONArray();

            for (int i = 0; i < items.length; ++i) {
                HipsItem item = items[i];

                JSONObject j = new JSONObject();
                try {
                    j.put("hips_name", item.getDescription());
                    j.put("hips_description", item.getMoreDescription());
                    // hips_action holds the opt type as a string, and fromJson reads it back with
                    // getString.
                    j.put("hips_action", item.getOptType());

                    hipsArray.put(j);
                } catch (JSONException e) {
                    Logger.error(TAG, Log.getStackTraceString(e));
                }
            }

            JSONObject hipsJson = new JSONObject();

            try {
                hipsJson.put("hips", hipsArray);
            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            return hipsJson.toString();
        }


        public static HipsItem[] fromJson(String json) {
            HipsItem[] items;

            try {
                JSONObject j = new JSONObject(json);
                JSONArray hipsArray = j.getJSONArray("hips");
                // Sized from the JSON array; on any JSONException it is replaced by an empty
                // array, dropping entries already built.
                items = new HipsItem[hipsArray.length()];

                for (int i = 0; i < hipsArray.length(); ++i) {
                    JSONObject h = (JSONObject) hipsArray.get(i);

                    items[i] = HipsItem
                            .newBuilder()
                            .setDescription(h.getString("hips_name"))
                            .setMoreDescription(h.getString("hips_description"))
                            .setOptType(h.getString("hips_action"))
                            .build();
                }

            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                items = new HipsItem[0];
            }

            return items;
        }
    }

    public static class ExaminationJson {
        public static String toJson(TsPayload.Examination.CleanResult cleanResult) {
            // Returns null if any put fails; otherwise
            // {"malware":[...],"speedup":[...],"trash":size}.
            String resultJson = null;

            try {
                JSONArray malwareArray = new JSONArray();
                for (int i = 0; i < cleanResult.getMalwaresList().size(); ++i) {
                    TsPayload.Examination.CleanResult.Malware malware = cleanResult.getMalwaresList().get(i);

                    JSONObject m = new JSONObject();
                    m.put("malware_name", malware.getItem().getDescription());
                    m.put("malware_path", malware.getItem().getPath());
                    m.put("malware_action", malware.getCleanFlagValue());
                    malwareArray.put(m);
                }

                JSONArray speedupArray = new JSONArray();
                for (int i = 0; i < cleanResult.getSpeedupsList().size(); ++i) {
                    TsPayload.Examination.CleanResult.Speedup speedup = cleanResult.getSpeedupsList().get(i);

                    JSONObject s = new JSONObject();
                    // Only the speedup item's name is kept, so fromJson rebuilds a SpeedupItem
                    // with the name as its only field.
                    s.put("speedup_name", speedup.getItem().getName());
                    s.put("speedup_action", speedup.getCleanFlagValue());
                    speedupArray.put(s);
                }

                JSONObject resultsJson = new JSONObject();
                resultsJson.put("malware", malwareArray);
                resultsJson.put("speedup", speedupArray);
                // Only the trash size is kept, as a bare number rather than an object.
                resultsJson.put("trash", cleanResult.getTrashes().getSize());

                Logger.debug(TAG, "toString - resultJson: " + resultsJson.toString());
                resultJson = resultsJson.toString();

            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            return resultJson;
        }


        public static TsPayload.Examination.CleanResult fromJson(String json) {
            TsPayload.Examination.CleanResult.Builder builder = TsPayload.Examination.CleanResult.newBuilder();

            // Sections are read in the order malware, speedup, trash, so a failure leaves that
            // section partial and the later ones unset, while the method still returns what the
            // builder holds.
            try {
                JSONObject resultsJson = new JSONObject(json);

                JSONArray malwareArray = resultsJson.getJSONArray("malware");

                for (int i = 0; i < malwareArray.length(); ++i) {
                    JSONObject m = (JSONObject) malwareArray.get(i);

                    MalwareItem item = MalwareItem
                            .newBuilder()
                            .setPath(m.getString("malware_path"))
                            .setDescription(m.getString("malware_name"))
                            .build();

                    builder.addMalwares(TsPayload.Examination.CleanResult.Malware.newBuilder()
                            .setItem(item)
                            .setCleanFlagValue(m.getInt("malware_action"))
                            .build());
                }

                JSONArray speedupArray = resultsJson.getJSONArray("speedup");

                for (int i = 0; i < speedupArray.length(); ++i) {
                    JSONObject s = (JSONObject) speedupArray.get(i);

                    SpeedupItem item = SpeedupItem
                            .newBuilder()
                            .setName(s.getString("speedup_name"))
                            .build();

                    builder.addSpeedups(TsPayload.Examination.CleanResult.Speedup.newBuilder()
                            .setItem(item)
                            .setCleanFlagValue(s.getInt("speedup_action"))
                            .build());
                }

                // trash is read back with getInt, so the size must fit in an int for the round
                // trip to keep it.
                builder.setTrashes(
                        TsPayload.Examination.CleanResult.Trash.newBuilder()
                                .setSize(resultsJson.getInt("trash"))
                                .build()
                );

            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
            }

            Logger.debug(TAG, "parseFrom - resultJson: " + builder.build().toString());

            return builder.build();
        }
    }

    public static class BootTimeJson {
        /**
         * Both overloads emit the same
         * {"boot_time":[{"boot_time_date":..,"boot_time_duration":..}]} shape, so fromJson can
         * read either into BootTimeInfo.
         */
        public static String toJson(BootTimeInfo[] bootTimes) {
            JSONArray bootTimeArray = new JSONArray();

            for (int i = 0; i < bootTimes.length; ++i) {
                BootTimeInfo bootTime = bootTimes[i];

                JSONObject b = new JSONObject();
                try {
                    b.put("boot_time_date", bootTime.date);
                    b.put("boot_time_duration", bootTime.time);

                    bootTimeArray.put(b);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject bootTimeJson = new JSONObject();

            try {
                bootTimeJson.put("boot_time", bootTimeArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return bootTimeJson.toString();
        }


        /**
         * For BootRecord the duration field carries getSeconds(), so boot_time_duration is in
         * seconds on this path.
         */
        public static String toJson(BootRecord[] bootTimes) {
            JSONArray bootTimeArray = new JSONArray();

            for (int i = 0; i < bootTimes.length; ++i) {
                BootRecord bootTime = bootTimes[i];

                JSONObject b = new JSONObject();
                try {
                    b.put("boot_time_date", bootTime.getDate());
                    b.put("boot_time_duration", bootTime.getSeconds());

                    bootTimeArray.put(b);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject bootTimeJson = new JSONObject();

            try {
                bootTimeJson.put("boot_time", bootTimeArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return bootTimeJson.toString();
        }


        public static BootTimeInfo[] fromJson(String json) {
            BootTimeInfo[] bootTimes;

            try {
                JSONObject j = new JSONObject(json);
                JSONArray bootTimeArray = j.getJSONArray("boot_time");
                // Any JSONException empties the whole result; date is read as a long and duration
                // as an int.
                bootTimes = new BootTimeInfo[bootTimeArray.length()];

                for (int i = 0; i < bootTimeArray.length(); ++i) {
                    JSONObject b = (JSONObject) bootTimeArray.get(i);

                    bootTimes[i] = new BootTimeInfo();
                    bootTimes[i].date = b.getLong("boot_time_date");
                    bootTimes[i].time = b.getInt("boot_time_duration");
                }

            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                bootTimes = new BootTimeInfo[0];
            }

            return bootTimes;
        }
    }

    public static class DiskJson {
        /**
         * Writes the DiskInfo fields as they are; the protobuf overload below derives the used
         * size instead.
         */
        public static String toJson(DiskInfo[] diskSizes) {
            JSONArray diskSizeArray = new JSONArray();

            for (int i = 0; i < diskSizes.length; ++i) {
                DiskInfo diskSize = diskSizes[i];

                JSONObject b = new JSONObject();
                try {
                    b.put("disk_name", diskSize.name);
                    b.put("disk_total_size", diskSize.total);
                    b.put("disk_used_size", diskSize.used);

                    diskSizeArray.put(b);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject diskJson = new JSONObject();

            try {
                diskJson.put("disk_size", diskSizeArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return diskJson.toString();
        }


        public static String toJson(TsPayload.DiskInfo[] diskSizes) {
            JSONArray diskSizeArray = new JSONArray();

            for (int i = 0; i < diskSizes.length; ++i) {
                TsPayload.DiskInfo diskSize = diskSizes[i];

                JSONObject b = new JSONObject();
                try {
                    b.put("disk_name", diskSize.getName());
                    b.put("disk_total_size", diskSize.getSize());
                    // Used space is derived as size minus free space, e.g. size 64000 and free
                    // 24000 give disk_used_size 40000, while disk_total_size is the raw size.
                    b.put("disk_used_size", diskSize.getSize() - diskSize.getFreeSpace());

                    diskSizeArray.put(b);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            JSONObject diskJson = new JSONObject();

            try {
                diskJson.put("disk_size", diskSizeArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return diskJson.toString();
        }


        public static DiskInfo[] fromJson(String json) {
            DiskInfo[] diskSizes;

            try {
                JSONObject j = new JSONObject(json);
                JSONArray diskSizeArray = j.getJSONArray("disk_size");
                // Reads the shape produced by either toJson overload into DiskInfo; any
                // JSONException returns an empty array.
                diskSizes = new DiskInfo[diskSizeArray.length()];

                for (int i = 0; i < diskSizeArray.length(); ++i) {
                    JSONObject b = (JSONObject) diskSizeArray.get(i);

                    diskSizes[i] = new DiskInfo();
                    diskSizes[i].name = b.getString("disk_name");
                    diskSizes[i].total = b.getInt("disk_total_size");
                    diskSizes[i].used = b.getInt("disk_used_size");
                }

            } catch (JSONException e) {
                Logger.error(TAG, Log.getStackTraceString(e));
                diskSizes = new DiskInfo[0];
            }

            return diskSizes;
        }
    }
}
