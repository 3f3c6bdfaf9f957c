/*
 * Carries a registration result; Gson fills the three annotated fields from server_url, host and
 * port, while the transient isSuccess is skipped.
 */
package ru.britezo.traktir.waiter.preferences;

import com.google.gson.annotations.SerializedName;

public class RegistrationInfo {
	
	/**
	 * Признак успешной регистрации
	 */
	transient public boolean isSuccess = false;
	
	@SerializedName("server_url")
	public String serverUrl = "";
	
	@SerializedName("host")
	public String WSHost = "";
	
	@SerializedName("port")
	public int WSPort = 0;
	
	/**
	 * Ошибка
	 */
	public Exception exception = null;
}
