/*
 * Keeps a list of push servers, shared by every instance, hands out the server at its head, and
 * pushes servers that keep failing toward the tail. When every server has failed at least three
 * times, or the list is empty, it fetches a new list over HTTP. Fetches are spaced out by
 * Config.retryPeriods[retryIndex]. The index grows while fetches return nothing and drops back to
 * 0 after a good fetch or a resetRetry call. Each fetched line must be an IPv4 host:port. It gets
 * a random priority, and the list is then sorted with port 443 first.
 */
package com.qihoo360.pushsdk.network;

import android.os.SystemClock;
import android.text.TextUtils;

import com.qihoo360.pushsdk.support.Config;
import com.qihoo360.pushsdk.support.HttpUtil;
import com.qihoo360.pushsdk.support.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 服务器选择器，负责维护服务器列表，提供服务器地址选择、禁用功能
 */
public class ServerSelector {
	/**
	 * Static, so all ServerSelector instances read and reorder the same list, while retryIndex and
	 * lastQueryTime below belong to each instance.
	 */
	private static LinkedList<ServerInfo> serverList = new LinkedList<ServerInfo>();
	/**
	 * Index into Config.retryPeriods that chooses the current wait between fetches. It stays
	 * between 0 and the array's last index.
	 */
	private int retryIndex;
	/**
	 * SystemClock.elapsedRealtime of the last fetch attempt. 0 means no fetch has happened yet,
	 * which forces the first reload.
	 */
	private long lastQueryTime;

	public ServerSelector() {
	}

	/**
	 * Returns the head of the list without removing it, so the same server comes back until
	 * disableServer moves it. Returns null if the list is still empty after any reload.
	 */
	public ServerInfo selectServer() {
		/** 只有所有服务器都失败至少3次（或列表为空）时才重新加载 */
		boolean needReload = true;
		for (ServerInfo item : serverList) {
			needReload = item.failCount < 3 ? false : needReload;
		}

		if (needReload) {
			Logger.debug("ServerSelector", "need to reload server list");
			reloadServerList();
		}

		ServerInfo result = null;
		if (serverList.size() > 0) {
			result = serverList.get(0);
			Logger.debug("ServerSelector", "next server: " + result);
		}
		else {
			Logger.debug("ServerSelector", "no server information");
		}
		return result;
	}

	/**
	 * Finds the list entry equal to serverInfo by host and port and adds one to its failCount. On
	 * the 3rd, 6th, 9th failure and so on, the entry goes to the tail, so the next selectServer
	 * returns a different server. If serverInfo is null or not in the list, nothing changes.
	 */
	public void disableServer(ServerInfo serverInfo) {
		if (serverInfo == null) {
			return ;
		}
		boolean move = false;
		for (Iterator<ServerInfo> it = serverList.iterator(); it.hasNext();) {
			ServerInfo item = it.next();
			if (serverInfo.equals(item) == false) {
				continue;
			}
			item.failCount++;
			Logger.debug("ServerSelector", "disable server: " + serverInfo);
			/** 当取模为0，即把本server移到服务器列表尾部 */
			if (item.failCount % 3 == 0) {
				it.remove();
				move = true;
				break;
			}
		}
		// The append happens after the loop, because changing the list while the iterator is still
		// in use would throw ConcurrentModificationException.
		if (move) {
			serverList.addLast(serverInfo);
		}
	}

	public void resetRetry() {
		Logger.debug("ServerSelector", "onNetworkChanged, reset retry index");
		// Makes the next throttle check use Config.retryPeriods[0], the first and usually shortest
		// wait, so a changed network can fetch again soon.
		retryIndex = 0;
	}

	/**
	 * 重新获取服务器列表，如果距离上次查询时间过近，则沿用当前列表
	 */
	private void reloadServerList() {
		long now = SystemClock.elapsedRealtime();
		Logger.debug("ServerSelector", "reloadServerList " +
				"now:" + now + " lastQueryTime:" + lastQueryTime +
				", retryTimeIndex=" + retryIndex + 
				", retryPeriod=" + Config.retryPeriods[retryIndex]);	
		
		/** 如果距离上次查询超过阀值 刷新列表 */
		if (lastQueryTime == 0 || Math.abs(now - lastQueryTime) > Config.retryPeriods[retryIndex]) {
			// The base URL can be overridden with the qhpush.server_list_url system property. The
			// query names the product, version and Config.userId.
			String requestURL = System.getProperty("qhpush.server_list_url", "http://localhost:8361/servers") + "?product=weishi&version=1&user=" + Config.userId;
			LinkedList<ServerInfo> list = new LinkedList<ServerInfo>();
			// At most two requests are made. The loop stops as soon as one response yields at
			// least one valid address.
			for (int idx = 0; idx < 2; ++idx) {
				Logger.debug("ServerSelector", "start query server list: " + requestURL);
				String response = HttpUtil.get(requestURL);
				if (TextUtils.isEmpty(response) == false) {
					parseServerList(response, list);
				}
				if (list.size() > 0) {
					Logger.debug("ServerSelector", "has valid IP, finish reload server list");
					break;
				}
				Logger.warn("ServerSelector", "no valid IP in server list, query count=" + (idx + 1));
			}
			// Set even when the fetch fails, so failed fetches are also spaced out by the retry
			// period.
			lastQueryTime = now;
			/** 有可用服务器列表时，才替换掉原服务器列表 */
			if (list.size() > 0) {
				retryIndex = 0;
				serverList.clear();
				serverList.addAll(list);
				Collections.sort(serverList, ServerInfo.comparator);
			}
			/** 如果一直无法取得新列表，则延长下一次刷新时间。 */
			else {
				// Moves to the next, longer period and clamps at the last index, so
				// Config.retryPeriods[retryIndex] in the log and in the check never goes out of
				// bounds.
				retryIndex++;
				retryIndex = retryIndex < Config.retryPeriods.length ? retryIndex : 
					Config.retryPeriods.length - 1;
			}
		}
		else {
			Logger.warn("ServerSelector", "query server list time is too close, use current list");
		}
	}

	/**
	 * Matches a dotted IPv4 address whose octets are 0 to 255, then a colon and one or more digits
	 * for the port.
	 */
	static private final Pattern addressPattern = Pattern.compile(
			"^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5]):(\\d+)$");

	private boolean isValidAddress(String address) {
		Matcher m = addressPattern.matcher(address);
		return m.matches();
	}

	/** 
	 * 尝试解析服务器列表查询响应，每个服务器地址的格式为 host:port ，每行一个。
	 * 解析出的服务器对象加入 output，无效的地址将被跳过。
	 * 
	 * @param serverList 远端给出的字串
	 * @param output 已解析出的合理服务器对象
	 */
	private void parseServerList(String serverList, LinkedList<ServerInfo> output) {
		String[] serverInfo = serverList.split("\n");
		for (String item : serverInfo) {
			if (TextUtils.isEmpty(item) || isValidAddress(item) == false) {
				Logger.warn("ServerSelector", "invalid server info: " + item);
				continue;
			}
			String[] address = item.split(":");
			if (address.length != 2) {
				Logger.warn("ServerSelector", "invalid server info: " + item);
				continue;
			}
			if (TextUtils.isEmpty(address[0]) || TextUtils.isEmpty(address[1])) {
				Logger.warn("ServerSelector", "invalid server info: " + item);
				continue;
			}
			ServerInfo info = new ServerInfo();
			// A random value from 0 to 999. Servers with the same port class get a new random
			// order on each fetch.
			info.priority = new Random().nextInt(1000);
			info.failCount = 0;
			info.host = address[0];
			info.port = address[1];

			output.add(info);
			Logger.debug("ServerSelector", "get a serverInfo: " + info);
		}
		
	}

	/**
	 * One server entry. failCount starts at 0 on every fetch and is only raised by disableServer.
	 */
	static public class ServerInfo {
		public String host; // 服务器IP地址
		public String port; // 服务器端口号
		public int priority; // 权重（数字越小越靠前）
		public int failCount; // 累计失败次数

		@Override
		public String toString() {
			return "ServerInfo[" + host + ":" + port + ", fail=" + failCount + "]";
		}

		@Override
		public boolean equals(Object object) {
			if (object instanceof ServerInfo == false) {
				return false;
			}
			ServerInfo info = (ServerInfo)object;
			return (this.host.equals(info.host) && this.port.equals(info.port));
		}

		/** 443 端口优先，其余按权重升序 */
		static final private Comparator<ServerInfo> comparator = 
				new Comparator<ServerInfo>() {

			@Override
			public int compare(ServerInfo lhs, ServerInfo rhs) {
				int result = -1;
				int lPort = Integer.parseInt(lhs.port), rPort = Integer.parseInt(rhs.port);
				if (lPort == 443 && rPort != 443) {
					result = -1;
				}
				else if (lPort != 443 && rPort == 443) {
					result = 1;
				}
				else {
					if (lhs.priority > rhs.priority) {
						result = 1;
					}
					else if (lhs.priority == rhs.priority) {
						result = 0;
					}
				}
				return result;
			}};
	}

}
