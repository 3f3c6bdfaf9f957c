/*
 * Parses a semicolon-separated connection string into a restaurant key, login, password,
 * local-server flag and server address, and exposes them through getters and setters. The
 * constructor maps each split token by its position, and the setters return this so several values
 * can be set in one chained expression.
 */
package ru.britezo.traktir.waiter.preferences;

import android.text.TextUtils;

public class ConnectionSettings {
	/**
	 * Token positions in the parsed string are key, login, password, local flag, then address;
	 * tokens past position 4 match no case and are ignored.
	 */
	private static final int IND_LOGIN = 1;
	private static final int IND_PASSWORD = 2;
	private static final int IND_REST_KEY = 0;
	private static final int IND_SERVER_ADDRESS = 4;
	private static final int IND_IS_LOCAL_SERVER = 3;
	private static final String SPLITTER_CHAR = ";";
	
	/**
	 * Логин пользователя
	 */
	private String login;
	
	/**
	 * Пароль пользователя
	 */
	private String password;
	
	/**
	 * Признак локального сервера
	 */
	private boolean isLocalServer;
	
	/*
	 * Адрес локального сервера
	 */
	private String serverAddress;
	
	/**
	 * Код ресторана
	 */
	private long restaurantKey;
	
	/**
	 * Example: "42;waiter;pw;1;host" gives key 42, login waiter, password pw, local true and
	 * address host. Null or empty input, or missing trailing tokens, leave the fields at null,
	 * false or 0.
	 */
	public ConnectionSettings(String toParse) {
		if (!TextUtils.isEmpty(toParse)) {
			// split takes a regular expression and drops trailing empty tokens, so "42;a;;" yields
			// two tokens and leaves the password null.
			String[] splittedSettings = toParse.split(SPLITTER_CHAR);
			int size = splittedSettings.length;
			for (int i = 0; i < size; i++) {
				switch (i) {
				case IND_REST_KEY:
					setRestaurantKey(parseLong(splittedSettings[i]));
					break;
				case IND_LOGIN:
					setLogin(splittedSettings[i]);
					break;
				case IND_PASSWORD:
					setPassword(splittedSettings[i]);
					break;
				case IND_IS_LOCAL_SERVER:
					// Any value above zero means local; "0", negatives or unparseable text mean
					// not local.
					setIsLocalServer(parseInt(splittedSettings[i]) > 0);
					break;
				case IND_SERVER_ADDRESS:
					setServerAddress(splittedSettings[i]);
					break;
				}
			}
		}
	}
	
	/**
	 * Both parse helpers return 0 instead of throwing on non-numeric or null text, printing the
	 * stack trace, so one bad token never stops the remaining tokens from being read.
	 */
	private int parseInt(String string) {
		int result = 0;
		try {
			result = Integer.parseInt(string);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private long parseLong(String string) {
		long result = 0;
		try {
			result = Long.parseLong(string);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public boolean isLocalServer() {
		return isLocalServer;
	}
	public ConnectionSettings setIsLocalServer(boolean isLocalServer) {
		this.isLocalServer = isLocalServer;
		return this;
	}

	public String getLogin() {
		return login;
	}
	public ConnectionSettings setLogin(String login) {
		this.login = login;
		return this;
	}
	public String getPassword() {
		return password;
	}
	public ConnectionSettings setPassword(String password) {
		this.password = password;
		return this;
	}
	public String getServerAddress() {
		return serverAddress;
	}
	public ConnectionSettings setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
		return this;
	}
	public long getRestaurantKey() {
		return restaurantKey;
	}
	public ConnectionSettings setRestaurantKey(long restaurantKey) {
		this.restaurantKey = restaurantKey;
		return this;
	}
	
}
