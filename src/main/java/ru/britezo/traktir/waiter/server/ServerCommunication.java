/*
 * Client for the waiter server's HTTP API. Each public method builds a list of form fields, POSTs
 * them to host plus method, and turns the answer text (JSON, usually an array with one element)
 * into a result, mostly falling back to a default value on failure. The constructor and
 * loadGlobalParameters copy credentials and device data from AppManager into globalParameters, and
 * ValuePairs.add(name) reads them from there, so loadGlobalParameters must run again after those
 * values change. serverUrl, the configured server plus "/trwaiter", is the host for every call
 * except checkConnection and sendEvents. Only syncBrand retries, throws and logs send events
 * through TraktirLogic.
 */
package ru.britezo.traktir.waiter.server;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

import ru.britezo.traktir.waiter.AppManager;
import ru.britezo.traktir.waiter.database.TraktirLogic;
import ru.britezo.traktir.waiter.database.entity.Brand;
import ru.britezo.traktir.waiter.database.entity.Favorite;
import ru.britezo.traktir.waiter.database.entity.Message;
import ru.britezo.traktir.waiter.database.helpers.OrderSendEvent;
import ru.britezo.traktir.waiter.database.helpers.OrderSendEventType;
import ru.britezo.traktir.waiter.helpers.Utils;
import ru.britezo.traktir.waiter.parse.gson.GsonParser;
import ru.britezo.traktir.waiter.preferences.RegistrationInfo;
import ru.britezo.traktir.waiter.server.exceptions.OrderSyncFaultException;

public class ServerCommunication {

	/**
	 * getMessages sends after_id when given AFTER and before_id for any other value.
	 */
	public static class TimeUnit {
		public static int BEFORE = -1;
		public static int AFTER = 1;
	}

	// Зашитые локальные параметры
	private static final int CONNECTION_TIME_OUT_MS = 10000;
	private static final int SOCKET_TIME_OUT_MS = 10000;
	/**
	 * Returned for an empty host. It parses as an array whose first element is false: callers
	 * using getBoolean(0) read false, and those using getInt(0) throw and keep their default.
	 */
	private static final String RESULT_EMPTY = "[false]";

	// Ключи запроса
	private static final String PARAM_LOGIN				= "login";
	private static final String PARAM_PASSWORD			= "password";
	private static final String PARAM_REST_KEY			= "restaurant_key";
	private static final String PARAM_DEVICE_HASH		= "device_hash";
	private static final String PARAM_GCM_TOKEN			= "device_token";
	private static final String PARAM_OS_TYPE			= "os_type";
	private static final String PARAM_OS_VERSION		= "os_version";
	private static final String PARAM_PIN_HASH			= "waiter_pin_hash";
	private static final String PARAM_DEVICE_NAME       = "device_name";
	private static final String PARAM_LOCATION			= "table_code";

	/**
	 * Values captured when loadGlobalParameters last ran, including the current person's pin hash;
	 * later changes in preferences are not seen until it runs again.
	 */
	private Map<String, String> globalParameters = new HashMap<String, String>();
	private String serverUrl;
	private TraktirLogic logic;

	public String getServerUrl() {
		return serverUrl;
	}

	public ServerCommunication() {
		logic = TraktirLogic.getInstance(AppManager.getAppContext());
		setURL(AppManager.getPrefs().getServerUrl());
		loadGlobalParameters();
	}

	/**
	 * Загрузка глобальных настроек
	 */
	public void loadGlobalParameters() {
		globalParameters.clear();
		globalParameters.put( PARAM_LOGIN,			AppManager.getPrefs().getBrandName() );
		globalParameters.put( PARAM_PASSWORD,		AppManager.getPrefs().getBrandPassword() );
		globalParameters.put( PARAM_REST_KEY,		AppManager.getPrefs().getRestaurantKey() + "");
		globalParameters.put( PARAM_DEVICE_HASH,	AppManager.getDeviceId_2() );
		globalParameters.put( PARAM_OS_TYPE,		"android" );
		globalParameters.put( PARAM_OS_VERSION,		AppManager.getOS() );
		globalParameters.put( PARAM_PIN_HASH, 		AppManager.getPerson().pinHash );
		globalParameters.put( PARAM_DEVICE_NAME, 	AppManager.getDeviceName() );
	}

	public void setURL(String url) {
		serverUrl = (url + "/trwaiter").trim();
	}

	public String httpRequest(String method, ValuePairs values) throws IOException {
		return httpRequest(serverUrl, method, values);
	}

	/**
	 * Посыл запроса на сервер
	 *
	 * @param method название метода
	 * @return ответ сервера (JSON)
	 * @throws IOException
	 */
	public String httpRequest(String host, String method, ValuePairs values) throws IOException {
		// A null or empty host returns RESULT_EMPTY without touching the network.
		if (TextUtils.isEmpty(host)) {
			return RESULT_EMPTY;
		} else {
			// A fresh client is made for each call and shut down in the finally block. The body is
			// read inside the try block, before that shutdown.
			HttpClient httpclient = new DefaultHttpClient();
			HttpParams httpParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIME_OUT_MS);
			HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIME_OUT_MS);

			String uri = new Uri.Builder()
					.scheme("http")
					.encodedAuthority(host)
					.path(method)
					.toString();

			HttpPost httppost = new HttpPost(uri);
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(values.getCollection(), "UTF-8");
			httppost.setEntity(entity);

			try {
				HttpResponse response = httpclient.execute(httppost);
				// Runs for any HTTP status, so ServerChecker then polls this exact method URI.
				ServerChecker.get().setUrl(uri);
				// The body is returned whatever the status code, so an error page reaches the JSON
				// parsers of the callers.
				return EntityUtils.toString(response.getEntity());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Регистрация данного Дивайса на сервере
	 *
	 * @return результат
	 */
	public RegistrationInfo registerDevice() {
		RegistrationInfo regInfo = new RegistrationInfo();
		ValuePairs values = new ValuePairs();
		values.add( PARAM_DEVICE_HASH);
		values.add( PARAM_GCM_TOKEN );
		values.add( PARAM_OS_TYPE );
		values.add( PARAM_OS_VERSION );
		values.add( PARAM_DEVICE_NAME );
		try {
			String jsonString = httpRequest("device_registration", values);
			// Parse errors and network errors alike end in the catch below.
			regInfo = GsonParser.buildGson(GsonParser.SETTINGS_DEFAULT).fromJson(jsonString, RegistrationInfo.class);
			regInfo.isSuccess = true;
		} catch (Exception e) {
			// An empty answer parses to null, so the result is built afresh.
			regInfo = new RegistrationInfo();
			// The exception is kept so the caller can see why registration failed.
			regInfo.exception = e;
		}
		return regInfo;
	}

	/**
	 * Авторизация на сервере
	 *
	 * @param pinHash хеш пина
	 * @return результат
	 */
	public BindWaiterResult bindWaiter(String pinHash) {
		ValuePairs values = new ValuePairs();
		values.add( PARAM_LOGIN );
		values.add( PARAM_PASSWORD );
		values.add( PARAM_REST_KEY );
		values.add( PARAM_DEVICE_HASH );
		values.add(PARAM_PIN_HASH, pinHash);

		// Kept when the request or the parse fails for any reason other than an unknown host.
		int answer = BindWaiterResult.RESULT_UNKNOWN_ERROR;
		try {
			String result = httpRequest("bind_waiter", values);
			JSONArray jResult = new JSONArray(result);
			// The first array element is passed through unchecked; for example "[1]" gives
			// RESULT_OK and "[4]" gives RESULT_WAITER_NOT_FOUND.
			answer = jResult.getInt(0);
		} catch (UnknownHostException e) {
			answer = BindWaiterResult.RESULT_UNKNOWN_HOST;
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new BindWaiterResult(answer);
	}

	/**
	 * Проверка авторизации
	 *
	 * @param pinHash хеш пин-кода
	 * @return результат
	 */
	public boolean checkAuthorization(String pinHash) {
		ValuePairs values = new ValuePairs();
		values.add(PARAM_LOGIN);
		values.add(PARAM_PASSWORD);
		values.add(PARAM_REST_KEY);
		values.add(PARAM_DEVICE_HASH);
		values.add(PARAM_PIN_HASH, pinHash);

		// Starts true, so a network or parse failure leaves the user authorized; only an answer
		// whose first element is not 1, such as "[0]", returns false.
		boolean isUserAuthorized = true;
		try {
			String result = httpRequest("check_authorization", values);
			JSONArray jResult = new JSONArray(result);
			isUserAuthorized = jResult.getInt(0) == 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isUserAuthorized;
	}

	/**
	 * Отсылка заказов на сервер
	 *
	 * @param brand бренд, с заказами извлечеными из БД
	 * @return зачитанный с сервера бренд с заказами
	 * @throws OrderSyncFaultException
	 */
	public Brand syncBrand(Brand brand) throws OrderSyncFaultException {
		Brand syncBrand = null;
		OrderSyncFaultException exception = null;
		boolean isSuccess = false;
		boolean parserError = false;
		boolean networkError = false;
		String result = "";

		// Генерируем строку с заказами
		StringBuilder ordersId = new StringBuilder();
		for (int i = 0, size = brand.orders.size(); i < size; i++) {
			ordersId.append(brand.orders.get(i).id).append(" ");
		}
		// PRE_SEND is logged before any network attempt.
		logic.saveEvent(OrderSendEventType.PRE_SEND, brand.orders.size(), ordersId.toString(), "");

		// соберем JSON для отсылки
		Gson gson = GsonParser.buildGson(24);
		String jsonToSend = gson.toJson(brand);

		// Заполняем данные для отсылки
		ValuePairs values = new ValuePairs();
		values.add(PARAM_LOGIN);
		values.add(PARAM_PASSWORD);
		values.add(PARAM_DEVICE_HASH);
		values.add("order_json", jsonToSend);

		// The attempt count is read from prefs on each pass. If it is zero or less, no request is
		// made, nothing is thrown or logged as an error, and null is returned.
		for (int i = 0; i < AppManager.getPrefs().getSyncAttempts(); i++) {
			try {
				result = httpRequest("add_order_positions", values);
				syncBrand = gson.fromJson(result, Brand.class);
				isSuccess = true;
				// Stops at the first parsed reply. Failed attempts keep only the last exception,
				// and the error flags of earlier attempts stay set.
				break;

			} catch (IOException e) {
				networkError = true;
				exception = new OrderSyncFaultException("Error while connect to server: " + e.toString());

			} catch (Exception e) {
				parserError = true;
				exception = new OrderSyncFaultException("Error while parse brand: " + e.toString());
			}
		}

		if (isSuccess) {
			logic.saveEvent(OrderSendEventType.ANSWER, brand.orders.size(), ordersId.toString(), "");
			logic.saveEvent(OrderSendEventType.PARSE_SUCCESS, brand.orders.size(), ordersId.toString(), "");
		} else {
			// A parse failure in any attempt takes precedence over network failures. The body
			// appended is the last one received, which may come from an earlier attempt.
			if (parserError) {
				logic.saveEvent(OrderSendEventType.PARSE_ERROR, brand.orders.size(), ordersId.toString(),
						exception.toString() + "\n"	+ Utils.substring(result, 0, 100));
			} else if (networkError) {
				logic.saveEvent(OrderSendEventType.NO_ANSWER, brand.orders.size(), ordersId.toString(),
						exception.toString());
			}
			// Set whenever at least one attempt ran and failed, so failure always throws once a
			// request was tried.
			if (exception != null) {
				throw exception;
			}
		}

		// May be null when the reply body parses to null.
		return syncBrand;
	}

	/**
	 * Отправка обновленной таблицы избранного
	 *
	 * @param favorites массив элементов таблицы избранного
	 * @return флаг результата
	 */
	public boolean syncFavorites(List<Favorite> favorites) {
		boolean success = false;
		ValuePairs values = new ValuePairs();
		values.add(PARAM_LOGIN);
		values.add(PARAM_PASSWORD);
		values.add(PARAM_REST_KEY);
		values.add(PARAM_DEVICE_HASH);
		// The whole favorites list goes as one JSON form field.
		values.add("favorites", GsonParser.buildGson(GsonParser.SETTINGS_FAVORITE_SYNC).toJson(favorites));

		try {
			String result = httpRequest("set_favorites", values);
			JSONArray jResult = new JSONArray(result);
			// True only when the first element is boolean true; network and parse failures return
			// false silently.
			success = jResult.getBoolean(0);
		} catch (Exception e) {
		}
		return success;
	}

	/**
	 * Проверка возможности соединенения с сервером
	 *
	 * @param host адрес сервера
	 * @return флаг результата
	 */
	public boolean checkConnection(String host) {
		boolean success = false;

		try {
			// The host is used as given, without "/trwaiter", and no credentials are sent. Success
			// requires the first element to be 1.
			String result = httpRequest(host, "check", new ValuePairs());
			JSONArray jResult = new JSONArray(result);
			success = jResult.getInt(0) == 1;

		} catch (Exception e) {
		}
		return success;
	}

	/**
	 * Получение списка сообщений с сервера
	 *
	 * @param pinHash хеш пин-кода авторизованного сотрудника
	 * @param lastMessageId последний прочитанный id
	 * @param messageStatuses список статусов для выборки
	 *
	 * @return массив сообщений
	 */
	public Message[] getMessages(String pinHash, int count, int timeUnit, long lastMessageId, int... messageStatuses) {
		ValuePairs values = new ValuePairs();
		values.add(PARAM_LOGIN);
		values.add(PARAM_PASSWORD);
		values.add(PARAM_REST_KEY);
		values.add(PARAM_PIN_HASH, pinHash);
		// Statuses {1, 2} go as "1, 2", because the brackets of Arrays.toString are cut off. With
		// no statuses the field is left out entirely.
		values.add("statuses", messageStatuses);
		values.add("count", count);
		values.add(timeUnit == TimeUnit.AFTER ? "after_id" : "before_id", lastMessageId);

		// Returned on any failure. An empty body parses to null, and that null is returned as is.
		Message[] messages = new Message[0];
		try {
			String result = httpRequest("get_messages", values);
			messages = GsonParser.buildGson(GsonParser.SETTINGS_MESSAGES).fromJson(result, Message[].class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messages;
	}

	/**
	 * Посылка ивентов на сервер
	 *
	 * @param list список событий для посылки
	 * @return флаг результата
	 */
	public boolean sendEvents(List<OrderSendEvent> list) {
		boolean success = false;
		ValuePairs values = new ValuePairs();
		// This call uses its own field names, taken from the loaded global values.
		values.add("restaurantKey", globalParameters.get( PARAM_REST_KEY ));
		values.add("deviceId", globalParameters.get( PARAM_DEVICE_HASH));
		values.add("data", GsonParser.buildGson(GsonParser.SETTINGS_TRAKTIR).toJson(list));

		// This call posts to the configured server without "/trwaiter" and uses the method path
		// "trwaiterlog/addStatistics".
		String host = AppManager.getPrefs().getServerUrl();
		String method = "trwaiterlog/addStatistics";

		try {
			String result = httpRequest(host, method, values);
			// An answer like "[3]" becomes "3", which is greater than 0 and gives true. A
			// non-numeric answer throws and gives false.
			success = Integer.parseInt(result.trim().replace("[","").replace("]","")) > 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Посылка изменений статусов сообщений на сервер
	 *
	 * @param messages список новых сообщений
	 * @return флаг результата
	 */
	public boolean syncMessages(String pinHash, List<Message> messages) {
		boolean success = false;
		// A null or empty list returns false without a request.
		if ((messages != null) && (messages.size() > 0)) {
			ValuePairs values = new ValuePairs();
			values.add(PARAM_LOGIN);
			values.add(PARAM_PASSWORD);
			values.add(PARAM_REST_KEY);
			values.add(PARAM_PIN_HASH, pinHash);

			// Groups message ids by status, so all ids that share a status go out together under
			// that status key.
			Map<Integer, ArrayList<Long>> messagesMap = new HashMap<Integer, ArrayList<Long>>();
			for (Message message : messages) {
				if (!messagesMap.containsKey(message.status)) {
					messagesMap.put(message.status, new ArrayList<Long>());
				}
				messagesMap.get(message.status).add(message.id);
			}

			String messagesJson = "{";
			for (Map.Entry<Integer, ArrayList<Long>> entry : messagesMap.entrySet()) {
				// Each status adds "\"status\":[ids]," to the string; the next line cuts the last
				// comma. The list is non-empty here, so the opening brace is never cut.
				messagesJson += "\"" + entry.getKey() + "\":[" + Utils.join(entry.getValue(), ",") + "],";
			}
			messagesJson = messagesJson.substring(0, messagesJson.length() - 1) + "}";
			values.add("messages", messagesJson);

			try {
				String result = httpRequest("set_messages_status", values);
				JSONArray jResult = new JSONArray(result);
				success = jResult.getBoolean(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Получение объекта бренда с сервера по времени изменения
	 *
	 * @param lastModifyTime время изменений
	 * @return Объект бренда с массивами данных
	 */
	public synchronized Brand getBrand(long lastModifyTime) {
		ValuePairs values = new ValuePairs();
		values.add( PARAM_LOGIN );
		values.add( PARAM_PASSWORD );
		values.add( PARAM_REST_KEY );
		values.add( "time", lastModifyTime );

		// Kept on failures other than a parse error, marked with answer -4 below.
		Brand brand = new Brand();

		try {
			String result = httpRequest("get_brand", values);
			brand = GsonParser.buildGson(GsonParser.SETTINGS_TRAKTIR).fromJson(result, Brand.class);
			if (brand == null) {
				// An empty answer parses to null: invalid data, as a malformed one is.
				brand = new Brand();
				brand.answer = -3;
			}
		} catch (JsonSyntaxException ex) {
			// A malformed reply gives -3, while network and other failures give -4; brand is still
			// the fresh instance here.
			brand.answer = -3;
		} catch (Exception ex) {
			brand.answer = -4;
		}
		return brand;
	}

	/**
	 * Коллекция HTTP-параметров
	 */
	private class ValuePairs {
		/**
		 * An inner, non-static class, so add(name) can read the enclosing instance's
		 * globalParameters.
		 */
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		public List<NameValuePair> getCollection() {
			return nameValuePairs;
		}

		public void add(String defaultParam) {
			// The value is null when loadGlobalParameters never stored this name.
			nameValuePairs.add(new BasicNameValuePair(defaultParam, globalParameters.get(defaultParam)));
		}

		public void add(String name, String value) {
			nameValuePairs.add(new BasicNameValuePair(name, value));
		}

		public void add(String name, int value) {
			nameValuePairs.add(new BasicNameValuePair(name, "" + value));
		}

		public void add(String name, long value) {
			nameValuePairs.add(new BasicNameValuePair(name, "" + value));
		}

		/**
		 * {1, 2, 3} becomes "[1, 2, 3]" and then "1, 2, 3". An empty array becomes "" and the
		 * field is skipped.
		 */
		public void add(String name, int... values) {
			String resultValue = Arrays.toString(values);
			resultValue = resultValue.substring(1, resultValue.length() - 1);

			if (!TextUtils.isEmpty(resultValue)) {
				nameValuePairs.add(new BasicNameValuePair(name, resultValue));
			}
		}

		public void add(String name, long... values) {
			String resultValue = Arrays.toString(values);
			resultValue = resultValue.substring(1, resultValue.length() - 1);
			if (!TextUtils.isEmpty(resultValue)) {
				nameValuePairs.add(new BasicNameValuePair(name, resultValue));
			}
		}

		@Override
		public String toString() {
			return getCollection().toString();
		}
	}

}
