package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.its.PhysicalSensor;
import com.seltanex.its.SmartzoneSensor;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.util.GpsPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Smats Api Requester class
 * This class connects to the SMATS API over SSL, handles a user's details and
 * fetches data for SMATS devices
 */
public class SmatsAPIRequester extends TimerTask
{
	private static final String LOG_ID = "SmatsAPIRequester";
	
	private final int MINUTE = 60;
	private final int SINGLE = 1;
	private final int SEC_TO_MS = 1000;
	
	//contexts for possible API requests
	private static final String DEVICES = "devices";
	private static final String LINKS = "links";
	private static final String ROUTES = "routes";
	private static final String LINK_AVERAGE = "link_average";
	private static final String ROUTE_AVERAGE = "route_average";
	
	//json keys
	private final String USERNAME_KEY = "username";
	private final String PASSWORD_KEY = "password";
	private final String CLIENT_ID_KEY = "client_id";
	private final String CLIENT_SECRET_KEY = "client_secret";
	private final String GRANT_TYPE_KEY = "grant_type";
	private final String SCOPE_KEY = "scope";
	private final String ACCESS_TOKEN_KEY = "access_token";
	private final String REFRESH_TOKEN_KEY = "refresh_token";
	private final String EXPIRES_IN_TOKEN_KEY = "expires_in";
	private final String LINK_ID_KEY = "link_id";
	private final String ROUTE_ID_KEY = "route_id";
	private final String DATA_SOURCE_KEY = "data_source";
	private final String DB_PARAM_KEY = "database";
	private final String TIMESTAMP_PARAM_KEY = "timestamp__lte";
	
	//constant string literals used for making requests and managing requests responses
	private final String ACCEPT_JSON = "application/json";
	private final String GRANT_PASSWORD = "password";
	private final String GRANT_REFRESH = "refresh_token";
	private final String SCOPE = "sync";
	private final String AUTHORIZATION_NAME = "Bearer ";	
	private final String OAUTH_CONTEXT = "oauth/token/";
	private final String REQ_CONTEXT = "v1/";
	private final String ERROR_TEXT_HEADER = "ERROR:\t";
	private final String ENDPOINT_TEXT = "' endpoint.";
	private final String UNABLE_ERROR_HEADER = "We were unable to reach the '";
	private final String NOT_COMPLETED_ERROR_HEADER = "There was a problem completing the request to the '";
	
	//API endpoint Lists
	private static ArrayList<SmatsDevice> devicesArray;
	private static ArrayList<SmatsLink> linksArray;
	private static ArrayList<SmatsRoute> routesArray;
	
	private static HashMap<String, SmatsAverageNode> averageLinks = new HashMap<String, SmatsAverageNode>();
	private static HashMap<String, SmatsAverageNode> averageRoutes = new HashMap<String, SmatsAverageNode>();
	
	//User Details for Access
	private static String BASE_URL = "https://inode.smatstraffic.com/api/";			//URL for successful access
	private SmatsDevice currentDevice = null;
	private String userName = "";
	private String userPssw = "";
	private String clientID = "";
	private String clientSecret = "";
	
	//Token data
	private String accessToken;
	private String refreshToken;
	private long tokenExpiresInWindowNs;
	private long receivedAuthTokenTimeNs;
	
	//number of retrievals in one request
	private int retrievals;

	private boolean fetching = false;
	
	//timer object for fetching data
	public Timer timer;


	/**
	 * Constructor Creates a new SmatsAPIRequester object. Start timer to run
	 * request every minute
	 *
	 */
	public SmatsAPIRequester() {
		//create and start the timer
		this.retrievals = SINGLE; //default-> 1 retrieve/request/min
		timer = new Timer(true);
		// The timer is created as a daemon, so it does not keep the JVM alive on its own. The
		// first run starts at once, then repeats every 60 * 1000 = 60000 ms.
		timer.scheduleAtFixedRate(this, 0, MINUTE * SEC_TO_MS);
	}
	
	/**
	 * Constructor Creates a new SmatsAPIRequester object. Start timer to run
	 * request every given number of seconds
	 * @param seconds<int> number of seconds between each request
	 * @param retrievals<int> number of retrievals each period
	 *
	 */
	public SmatsAPIRequester(int seconds, int retrievals) {
		//set number of request each period (IRL -> 1 retrieval/min)
		this.retrievals = (retrievals > 0)? retrievals : SINGLE;
		int secValue = (seconds > 0)? seconds : MINUTE; //Minute in seconds
		
		//create timer and start it
		timer = new Timer(true);
		// Fixed-rate scheduling can fire again while a fetch is still running; run() checks the
		// fetching flag and skips that tick.
		timer.scheduleAtFixedRate(this, 0, secValue * SEC_TO_MS);
	}
	
	/**
	 * Checks user's provided details are valid (not null, not empty)
	 * If valid, the program can commune with the SMATS API
	 * @param uname<String> "username" user's username
	 * @param upsw<String> "password" user's password
	 * @param cid<String> "client id"  generated client id
	 * @param csec<String> "client secret" client secret password
	 */
	private boolean checkUserDetails(String uname, String upsw, String cid, String csec) {		
		if((uname == null || uname.isEmpty() || uname.equalsIgnoreCase("")) ||
				(upsw == null || upsw.isEmpty() || upsw.equalsIgnoreCase("")) ||
				(cid == null || cid.isEmpty() || cid.equalsIgnoreCase("")) ||
				(csec == null || csec.isEmpty() || csec.equalsIgnoreCase("")))
			return false;
		else return true;
	}
	
	/**
	 * Checks if user has tokens. 
	 * @param uname<String> "username" user's username
	 * @param upsw<String> "password" user's password
	 * @param cid<String> "client id"  generated client id
	 * @param csec<String> "client secret" client secret password
	 */
	private void getTokens(String uname, String upsw, String cid, String csec) {

		//clear the current token so only a successful token response is used
		tokenExpiresInWindowNs = 0;
		accessToken = null;

		//if the user credentials have not changed, just get updated tokens
		if ( userName.equals(uname) && userPssw.equals(upsw) ) {
			getUpdatedTokens();
			//use the password grant when the refresh grant did not return tokens
			if (tokenExpiresInWindowNs == 0)
				getInitialTokens();
			return;
		}
				
		//save user's credentials
		//if not null and not empty, then instance var is reset
		//instance variables will not be reset unless they provide a value 
		if(!(uname == null || uname.isEmpty() || uname.equalsIgnoreCase("")))
			userName = uname;
		if(!(upsw == null || upsw.isEmpty() || upsw.equalsIgnoreCase("")))
			userPssw = upsw;
		if(!(cid == null || cid.isEmpty() || cid.equalsIgnoreCase("")))
			clientID = cid;
		if(!(csec == null || csec.isEmpty() || csec.equalsIgnoreCase("")))
			clientSecret = csec;
		
		//get tokens
		getInitialTokens();
	}
	
	/**
	 * Creates a post request in order to get an authorized acces-token from the SMATS API 
	 */
	private void getInitialTokens() {

		//setup the request
		String requestURL = BASE_URL + OAUTH_CONTEXT;

		//check that user provided information is valid
		if(checkUserDetails(userName, userPssw, clientID, clientSecret)) {

			try {
				//create the message parameters
				HttpEntity postParams =  MultipartEntityBuilder.create()
						.addTextBody(USERNAME_KEY, userName)
						.addTextBody(PASSWORD_KEY, userPssw)
						.addTextBody(CLIENT_ID_KEY, clientID)
						.addTextBody(CLIENT_SECRET_KEY, clientSecret)
						.addTextBody(GRANT_TYPE_KEY, GRANT_PASSWORD)
						.addTextBody(SCOPE_KEY, SCOPE).build();

				//create and send the post request
				sendPostRequest(requestURL, postParams);
			}catch(Exception e) {
				Log.info(LOG_ID, "The request could not be completed. There was a problems with the details provided.");
			}
		} else 
			Log.info(LOG_ID, "The request for the access-token could not be sent because user details were provided.");

	}
	
	/**
	 * Creates a post request in order to refresh the access-token with the refresh-token
	 */
	private void getUpdatedTokens() {
		//setup request URL
		String requestURL = BASE_URL + OAUTH_CONTEXT;
		
		//check user provided information is valid
		if(checkUserDetails(userName, userPssw, clientID, clientSecret)) {
						
			try {
				//create the message parameters
				HttpEntity postParams = MultipartEntityBuilder.create()
						.addTextBody(REFRESH_TOKEN_KEY, refreshToken)
						.addTextBody(CLIENT_ID_KEY, clientID)
						.addTextBody(CLIENT_SECRET_KEY, clientSecret)
						.addTextBody(GRANT_TYPE_KEY, GRANT_REFRESH).build();
						
				//create and send the data
				sendPostRequest(requestURL, postParams);
			}catch(Exception e) {
				Log.info(LOG_ID, "The request could not be completed. There was a problems with the details provided.");
			}
		} else 
			Log.info(LOG_ID, "The request for the updated access-token could not be sent because user details were provided.");
	}
	
	/**
	 * Generic post request method, stores the tokens of the response
	 * @param requestURL String request url
	 * @param params<HttpEntity> Message Parameters
	 */
	private void sendPostRequest(String requestURL, HttpEntity params) throws IOException{
		Exception ex = null;
		String errorStr = "";
		CloseableHttpClient httpclient = HttpClients.createDefault();
		
		try {
			//try to send the given params to the given URL
			HttpPost smatsPost = new HttpPost(requestURL);
			smatsPost.addHeader("Accept", ACCEPT_JSON);
			smatsPost.setEntity(params);
	
			//execute the request
			CloseableHttpResponse response = httpclient.execute(smatsPost);
			
			try {
				//try entity retrieval
				HttpEntity entity = response.getEntity();

				//deal with response and its contents
				if (entity != null) {	
					//convert to string and log without the tokens
					String result = EntityUtils.toString(entity);
					// Only the URL is logged here, never the body, because the body holds the
					// access and refresh tokens.
					Log.trace(LOG_ID, "Received the token response from %s", requestURL);
					JSONObject json = new JSONObject(result);
					
					//catch relevant items for later use
					receivedAuthTokenTimeNs = System.nanoTime();
					accessToken = json.getString(ACCESS_TOKEN_KEY);
					refreshToken = json.getString(REFRESH_TOKEN_KEY);
					// expires_in is read as seconds and stored in nanoseconds so it can be
					// compared with System.nanoTime() differences. For example 3600 s becomes 3600
					// * 1000000000 = 3.6e12 ns.
					tokenExpiresInWindowNs = json.getLong(EXPIRES_IN_TOKEN_KEY) * 1000000000; //convert to nano seconds
				}
			}catch(Exception e) {
				errorStr = "The was a problem with the parameters, and the '" + requestURL + "' endpoint did not return a valid value.";
				ex = e;
			}finally {
				response.close();
			}
		}catch(HttpHostConnectException eh) {
			errorStr = UNABLE_ERROR_HEADER + requestURL + ENDPOINT_TEXT;
			ex = eh;
		}catch(Exception e) {
			errorStr = NOT_COMPLETED_ERROR_HEADER + requestURL + ENDPOINT_TEXT;
			ex = e;
		}finally{
			httpclient.close();
			if(ex !=null && !(errorStr.isEmpty() || errorStr.equalsIgnoreCase("")))
				Log.error(LOG_ID, ERROR_TEXT_HEADER + errorStr, ex);
		}
	}

	/**
	 * Generic Get request method Sends a get request to the SMATS API
	 * @param sensor<MsgItsDataSources.ItsSensor>  user's sensor object
	 * @param context<String> "context" endpoint context
	 * @param id<int> link or route id for the average endpoints
	 */
	private void sendGetRequestWithSensor(MsgItsDataSources.ItsSensor sensor, String context, int id) throws IOException{
				
		//check user details are still valid
		if(checkUserDetails(sensor.accessUsername, sensor.accessPassword, sensor.serviceAccountID, sensor.serviceAccountSecret)) {
			
			//get tokens if not possessed
			if((System.nanoTime() - receivedAuthTokenTimeNs) > tokenExpiresInWindowNs
					|| !userName.equals(sensor.accessUsername) || !userPssw.equals(sensor.accessPassword))
				getTokens(sensor.accessUsername, sensor.accessPassword, sensor.serviceAccountID, sensor.serviceAccountSecret);
			
			//check for other potential issues
			if((context == null || context.isEmpty() || context.equalsIgnoreCase("")) || 
					(accessToken == null || accessToken.isEmpty() || accessToken.equalsIgnoreCase(""))) {
				
				// A missing token is reported before a bad context, because both conditions can be
				// true at once.
				if(accessToken == null || accessToken.isEmpty() || accessToken.equalsIgnoreCase(""))
					Log.error(LOG_ID, ERROR_TEXT_HEADER, "The request for data could not be sent no access-token was provided.");
				else Log.error(LOG_ID, ERROR_TEXT_HEADER, "The request for data could not be sent because the URL was incorrect.");
					
			}else { //else URL and access token are possessed, so try a get request for data
				
				//set up the Get request and URL
				String requestURL = BASE_URL + context;
				Exception ex = null;
				String errorStr = "";
				CloseableHttpClient httpclient = HttpClients.createDefault();
	
				try {
					//Build the message
					URIBuilder builder = new URIBuilder(requestURL);
					// Only the average endpoints take query parameters. Other contexts are sent as
					// the bare URL.
					if(context.contains(LINK_AVERAGE) || context.contains(ROUTE_AVERAGE)) {

						// With id <= 0 the error is logged but the request still goes out, without
						// the id parameters.
						if(id>0) {
							// timestamp__lte is sent in whole seconds. For example 1700000000123
							// ms becomes 1700000000.
							long dateTime = System.currentTimeMillis();							
							if(context.contains(LINK_AVERAGE))
								builder.setParameter(LINK_ID_KEY, Integer.toString(id))
								.setParameter(DB_PARAM_KEY, "0")
								.setParameter(DATA_SOURCE_KEY, "0")
								.setParameter(TIMESTAMP_PARAM_KEY, Long.toString(dateTime/1000));
							else if (context.contains(ROUTE_AVERAGE))
								builder.setParameter(ROUTE_ID_KEY, Integer.toString(id))
								.setParameter(DB_PARAM_KEY, "0")
								.setParameter(TIMESTAMP_PARAM_KEY, Long.toString(dateTime/1000));
						}else Log.error(LOG_ID, ERROR_TEXT_HEADER, "An invalid ID was provided for the request to '" + requestURL + "'.");
					}

					HttpGet smatsGet = new HttpGet(builder.build());
					// setHeader replaces any earlier Authorization value, so the request carries
					// exactly one bearer token.
					smatsGet.setHeader("Authorization", AUTHORIZATION_NAME + accessToken);
					smatsGet.addHeader("Accept", ACCEPT_JSON);
					
					//execute and get the response
					CloseableHttpResponse response = httpclient.execute(smatsGet);
	
					//analyze the response
					analyzeGetRequestResponse(response, requestURL);
				}catch(HttpHostConnectException eh) {
					errorStr = UNABLE_ERROR_HEADER + requestURL + ENDPOINT_TEXT;
					ex = eh;
					// A failed request clears the expiry window so the next call starts with new
					// tokens.
					tokenExpiresInWindowNs = 0; //forces new tokens on the next request
				}catch(Exception e) {
					errorStr = NOT_COMPLETED_ERROR_HEADER + requestURL + ENDPOINT_TEXT;
					ex = e;
					tokenExpiresInWindowNs = 0; //forces new tokens on the next request
				}finally{
					httpclient.close();
					if(ex != null && !(errorStr.isEmpty() || errorStr.equalsIgnoreCase("")))
						Log.error(LOG_ID, ERROR_TEXT_HEADER + errorStr, ex);
				}
			}
		}
	}
	
	/**
	 * Generic Get request method Sends a get request to the SMATS API
	 * @param foreignSensor<ForeignSensorInfo>  info of the foreign sensor
	 * @param context<String> "context" endpoint context
	 */
	private void sendGetRequestWithForeignSensor(ForeignSensorInfo foreignSensor, String context) throws IOException{
		
		// A null sensor or incomplete credentials return silently, with nothing logged.
		if (foreignSensor == null || !checkUserDetails(foreignSensor.foreignSensorUsername, foreignSensor.password,
				foreignSensor.foreignSensorClientId, foreignSensor.foreignSensorClientSecret)) {
			return;
		}
		
		//get tokens if not possessed
		if((System.nanoTime() - receivedAuthTokenTimeNs) > tokenExpiresInWindowNs
				|| !userName.equals(foreignSensor.foreignSensorUsername) || !userPssw.equals(foreignSensor.password))
			getTokens(foreignSensor.foreignSensorUsername, foreignSensor.password, foreignSensor.foreignSensorClientId, foreignSensor.foreignSensorClientSecret);
		
		//check for other potential issues
		if((context == null || context.isEmpty() || context.equalsIgnoreCase("")) || 
				(accessToken == null || accessToken.isEmpty() || accessToken.equalsIgnoreCase("")) ||
				(foreignSensor.foreignSensorId == null || foreignSensor.foreignSensorId.isEmpty() ||  foreignSensor.foreignSensorId.equalsIgnoreCase(""))) {
			
			if(accessToken == null || accessToken.isEmpty() || accessToken.equalsIgnoreCase(""))
				Log.error(LOG_ID, ERROR_TEXT_HEADER, "The request for data could not be sent because no access-token was provided.");
			else Log.error(LOG_ID, ERROR_TEXT_HEADER, "The request for data could not be sent because the URL was incorrect.");
				
		}else { //else URL and access token are possessed, so try a get request for data
			
			//set up the Get request and URL
			String requestURL = BASE_URL + context + foreignSensor.foreignSensorId + "/";
			Exception ex = null;
			String errorStr = "";
			CloseableHttpClient httpclient = HttpClients.createDefault();

			try {
				//Build the message
				HttpGet smatsGet = new HttpGet(requestURL);
				smatsGet.setHeader("Authorization", AUTHORIZATION_NAME + accessToken);
				smatsGet.addHeader("Accept", ACCEPT_JSON);
				
				//execute and get the response
				CloseableHttpResponse response = httpclient.execute(smatsGet);

				//analyze the response
				analyzeGetRequestResponse(response, requestURL);
			}catch(HttpHostConnectException eh) {
				errorStr = UNABLE_ERROR_HEADER + requestURL + ENDPOINT_TEXT;
				ex = eh;
				tokenExpiresInWindowNs = 0; //forces new tokens on the next request
			}catch(Exception e) {
				errorStr = NOT_COMPLETED_ERROR_HEADER + requestURL + ENDPOINT_TEXT;
				ex = e;
				tokenExpiresInWindowNs = 0; //forces new tokens on the next request
			}finally{
				//close the client
				httpclient.close();
				
				//log error result
				if(ex != null && !(errorStr.isEmpty() || errorStr.equalsIgnoreCase("")))
					Log.error(LOG_ID, ERROR_TEXT_HEADER + errorStr, ex);
			}
		}
	}
	
	/**
	 * Analyzes the request data
	 * @param response CloseableHttpResponse being analyzed
	 * @param requestURL String with URL 
	 */
	private void analyzeGetRequestResponse(CloseableHttpResponse response, String requestURL)  throws IOException{
		Exception ex = null;
		String errorStr = "";
		
		try {
			//try entity retrieval
			HttpEntity entity = response.getEntity();
			int status = response.getStatusLine().getStatusCode();

			//deal with response and its contents
			if (status < 200 || status >= 300) {
				Log.error(LOG_ID, ERROR_TEXT_HEADER, "The '" + requestURL + "' endpoint returned status " + status + ".");
				tokenExpiresInWindowNs = 0; //forces new tokens on the next request
			} else if (entity != null) {
				//convert to string and log
				String result = EntityUtils.toString(entity);
				Log.trace(LOG_ID, result);
				JSONObject json = new JSONObject(result);
				parseGetResponse(json, requestURL);
			}
		}catch(Exception e){
			errorStr = "The was a problem with the parameters, and the '" + requestURL + "' endpoint did not return a valid value. ";
			ex = e;
			// Parse or read failures also force new tokens on the next request.
			tokenExpiresInWindowNs = 0; //forces new tokens on the next request
		}finally {
			//close the connection
			response.close();
			if(ex != null && !(errorStr.isEmpty() || errorStr.equalsIgnoreCase("")))
				Log.error(LOG_ID, ERROR_TEXT_HEADER + errorStr, ex);
		}
	}
	
	/***
	 * 
	 * @param fs ForeignSensor instance of the foreign SMATS device to fetch the
	 *           data for 
	 * @return <SmatsDevice> the devices data
	 */
	public SmatsDevice getDeviceData(ForeignSensor fs) {
		try {
			if (fs != null) {
				ForeignSensorInfo fsInfo = fs.getForeignSensorInfo();
				
				// The API name must match this exact string. A null foreignSensorApi throws here
				// and is caught below, giving null.
				currentDevice = null;
				if ((fsInfo != null) && (fsInfo.foreignSensorApi.equals("iNode / SMATS-device API"))) {
					sendGetRequestWithForeignSensor(fsInfo, REQ_CONTEXT + DEVICES + "/");
				}

				// currentDevice is cleared before the request, so it holds only the device parsed
				// for this sensor. If this request failed, null is returned.
				if (currentDevice == null) {
					return null;
				}
				
				return currentDevice;
			}
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
		}
		
		return null;
	}

	/**
	 * Parses JSONObject into corresponding Object -> SmatsLink,SmatsRoute,SmatsDeice according
	 * to context string of messages response
	 * @param json JSONObject referencing  DATA received
	 * @param result<String> "result" URL for request
	 */
	private void parseGetResponse(JSONObject json, String result) {

		try {
			// A body without "results" is handled only for device URLs, as a single device object.
			// Other single objects are ignored.
			if(json.has("results")){	//Array
				JSONArray jsonArray = json.optJSONArray("results");
				
				if (jsonArray != null && jsonArray.length() > 0) {
					// The URL is matched by substring in this order, so the first context found in
					// the URL decides which parser runs.
					if(result.contains(DEVICES)) { //Device Arrays
						parseDevices(jsonArray);
					}else if(result.contains(LINKS)) //Links Array
						parseLinks(jsonArray);
					else if(result.contains(ROUTES)) 
						parseRoutes(jsonArray);
					else if(result.contains(LINK_AVERAGE)) 
						parseLinkAverage(jsonArray);
					else if(result.contains(ROUTE_AVERAGE)) 
						parseRouteAverage(jsonArray);
				}else {
					//Empty Array returned
					String infoStr = "";
					// An empty results array leaves the stored lists and maps as they were, so
					// earlier data stays in use.
					if(result.contains(DEVICES)) 
						infoStr = "There request to the SMATS API for " + DEVICES + "returned no results.";
					else if(result.contains(LINKS)) 
						infoStr = "There request to the SMATS API for " + LINKS + "returned no results.";
					else if(result.contains(ROUTES)) 
						infoStr = "There request to the SMATS API for " + ROUTES + "returned no results.";
					else if(result.contains(LINK_AVERAGE)) 
						infoStr = "There request to the SMATS API for " + LINK_AVERAGE + "returned no results.";
					else if(result.contains(ROUTE_AVERAGE)) 
						infoStr = "There request to the SMATS API for " + ROUTE_AVERAGE + "returned no results.";
					else infoStr = "There request to the SMATS API returned no results."; 
					
					Log.info(LOG_ID, infoStr);
				}
			}else if(result.contains(DEVICES)) { //Object
				parseDevice(json);
			}
		}catch(Exception e) {
			// Any parse error also forces new tokens on the next request.
			tokenExpiresInWindowNs = 0; //forces new tokens on the next request
			Log.error(LOG_ID, ERROR_TEXT_HEADER + "There was an error while parsing the data received.", e);
		}
	}
	
	/**
	 * Creates a new devices object based off of a JSONObject parameter
	 * @param json JSONObject referencing devices DATA
	 */
	private void parseDevice(JSONObject json) {
		try {
			Log.trace(LOG_ID, "parseDevice\n%s", json);
			currentDevice = new SmatsDevice(json);
		}catch(Exception e){
			Log.error(LOG_ID, e);
		}
	}
	
	/**
	 * Creates devices object from JSONArray
	 * @param jsonArray JSONArray referencing devices DATA
	 */
	private void parseDevices(JSONArray jsonArray) {
		Log.trace(LOG_ID, "parseDevices\n%s", jsonArray);
		// Each parse replaces the whole list, not appending to it, so entries missing from the
		// latest response disappear. These lists are static and shared by all instances.
		devicesArray = new ArrayList<SmatsDevice>();

		for(int i=0; i < jsonArray.length(); i++) {
			// Every element must be a JSON object; anything else throws a ClassCastException,
			// which parseGetResponse catches.
			SmatsDevice temp = new SmatsDevice((JSONObject) jsonArray.get(i));
			devicesArray.add(temp);
		}
	}
	
	/**
	 * Creates and adds new links from JSONArray object
	 * @param jsonArray JSONArray referencing DATA
	 */
	private void parseLinks(JSONArray jsonArray) {
		linksArray = new ArrayList<SmatsLink>();

		for(int i=0; i < jsonArray.length(); i++) {
			SmatsLink temp = new SmatsLink((JSONObject) jsonArray.get(i));
			linksArray.add(temp);
		}
	}
	
	/**
	 * Creates and saves new routes from JSONArray
	 * @param jsonArray JSONArray referencing DATA
	 */
	private void parseRoutes(JSONArray jsonArray) {
		routesArray = new ArrayList<SmatsRoute>();
				
		for(int i=0; i < jsonArray.length(); i++) {
			SmatsRoute temp = new SmatsRoute((JSONObject) jsonArray.get(i));
			routesArray.add(temp);
		}
	}
	
	/**
	 * Creates and save objects from JSONArray
	 * @param jsonArray JSONArray referencing DATA
	 */
	private void parseLinkAverage(JSONArray jsonArray) {
		for(int i=0; i < jsonArray.length(); i++) {
			SmatsAverageNode temp = new SmatsAverageNode((JSONObject) jsonArray.get(i));
			
			// The key is the id as a decimal string. A repeated id keeps the most recent node.
			if(!averageLinks.containsKey(Integer.toString(temp.id)))
				averageLinks.put(Integer.toString(temp.id),temp);
			else averageLinks.replace(Integer.toString(temp.id),temp); //replace with most recent one
		}
	}
	
	/**
	 * Creates and save objects from JSONArray
	 * @param jsonArray JSONArray referencing DATA
	 */
	private void parseRouteAverage(JSONArray jsonArray) {
		for(int i=0; i < jsonArray.length(); i++) {
			SmatsAverageNode temp = new SmatsAverageNode((JSONObject) jsonArray.get(i));

			if(!averageRoutes.containsKey(Integer.toString(temp.id)))
				averageRoutes.put(Integer.toString(temp.id),temp);
			else averageRoutes.replace(Integer.toString(temp.id),temp);
		}
	}
	
	/**
	 * Stores a travel-time reading for a link of the given sensor
	 * @param organizationID organization the sensor belongs to
	 * @param sensor<MsgItsDataSources.ItsSensor>  user's sensor object
	 * @param linkObj link with the corresponding average info 
	 * @param travelTime average travel time of the link
	 */
	private void store(String organizationID, MsgItsDataSources.ItsSensor sensor, SmatsLink linkObj, SmatsValueWithUnit travelTime) {
		// All credential fields and the group id must be non-empty, otherwise nothing is stored.
		if( 
				linkObj != null &&
				sensor != null &&
				
				sensor.groupID != null && 
				!(sensor.groupID.isEmpty() || sensor.groupID.equalsIgnoreCase("")) &&
				
				sensor.accessUsername != null && 
				!(sensor.accessUsername.isEmpty() || sensor.accessUsername.equalsIgnoreCase("")) &&
				
				sensor.accessPassword != null && 
				!(sensor.accessPassword.isEmpty() || sensor.accessPassword.equalsIgnoreCase("")) &&
				
				sensor.serviceAccountID != null && 
				!(sensor.serviceAccountID.isEmpty() || sensor.serviceAccountID.equalsIgnoreCase("")) &&
				
				sensor.serviceAccountSecret != null && 
				!(sensor.serviceAccountSecret.isEmpty() || sensor.serviceAccountSecret.equalsIgnoreCase("")) 
			) {
			TransientTravelTimeReading ttr = new TransientTravelTimeReading();

			// The pair id combines sensor name, username and link name. That pair id is also the
			// source name prefix used for matching below and in storeOrUpdateSensor.
			ttr.pairID = sensor.name + "-" + sensor.accessUsername + "-Link-" + linkObj.name;
			ttr.date = System.currentTimeMillis();
			// The value is divided by 60. For example 90 becomes 1.5.
			ttr.travelTime = travelTime.value / 60.0;
			Log.debug(LOG_ID, "Save \t" + ttr.toString());
			// The sensor record is created or updated before the reading is saved, so the source
			// search below can find the new pair id.
			storeOrUpdateSensor(
					organizationID, 
					ttr.pairID, 
					sensor, 
					linkObj.origin.lat, 
					linkObj.origin.lng, 
					Integer.toString(linkObj.origin.id), 
					Integer.toString(linkObj.destination.id));

			//process all the currently saved records
			boolean shouldSave = false;
			// The reading is saved only if some stored sensor lists a source whose name contains
			// the pair id.
			SmartzoneSensor[] sensors = SmartzoneSensor.getSensors(2);
			if(sensors == null)
				return;
			for(SmartzoneSensor szSensor : sensors) {
				if(szSensor != null && szSensor.sensor != null && szSensor.sensor.sourcesProvided != null) {
					for (MsgItsDataSources.ItsSource source : szSensor.sensor.sourcesProvided) {
						if(source != null && source.name.contains(ttr.pairID + "") ) {
							shouldSave = true;
						}
					}
				}
			}

			if(shouldSave) {
				Log.debug(LOG_ID, "Storing a TravelTimeReading for " + ttr.pairID + ": " + ttr.toString());
				ttr.save();
			}
		}
	}


	/**
	 * Finds the stored sensor for this group and updates it in place, replaces it, or creates a
	 * new one.
	 */
	private void storeOrUpdateSensor(String organizationID, String smatsLinkID, MsgItsDataSources.ItsSensor itsSensor, double lat, double lon, String fromDevice, String toDevice) {
		String name = itsSensor.name;
		String groupID = itsSensor.groupID;
			
	    if(
				(organizationID != null) &&
				(smatsLinkID != null) &&
				(name != null) &&
				(groupID != null) &&
				
				itsSensor != null)

	    	try {
	    		SmartzoneSensor[] sensors = SmartzoneSensor.getSensors(2);
	    		for (SmartzoneSensor sensor : sensors) {
	    			// && binds tighter than ||, so this matches either an id equal to the group
	    			// id, or the same group id, organization and name together.
	    			if(
	    					sensor.sensor != null && (
	    							groupID.equals(sensor.sensor.id) ||
	    							groupID.equals(sensor.sensor.groupID) && 
	    							organizationID.equals(sensor.organizationID) && 
	    							name.equals(sensor.sensor.name)
	    							)
	    					) {
						Log.debug(LOG_ID, "Sensor for " + groupID + " already exists. Updating.");

	    				// An in-place update happens only when both the inner and outer ids equal
	    				// the group id. Any other match is removed and rebuilt by
	    				// createNewSmartzoneSensor.
	    				if(groupID.equals(sensor.sensor.id) && groupID.equals(sensor.id)) {
		    				//update existing
							sensor.sensor.latitude = lat;
							sensor.sensor.longitude = lon;
							sensor.sensor.description = name;
							sensor.sensor.fromDeviceID = Integer.parseInt(fromDevice);
							sensor.sensor.toDeviceID = Integer.parseInt(toDevice);
							sensor.sensor.accessUsername = itsSensor.accessUsername;
							sensor.sensor.accessPassword = itsSensor.accessPassword;
							sensor.sensor.serviceAccountID = itsSensor.serviceAccountID;
							sensor.sensor.serviceAccountSecret = itsSensor.serviceAccountSecret;

							// Check to see if this link id is present in our pair
							boolean sourceExists = false;

							if(sensor.sensor.sourcesProvided == null) {
								sensor.sensor.sourcesProvided = new ArrayList<MsgItsDataSources.ItsSource>();
							}

							for (MsgItsDataSources.ItsSource source : sensor.sensor.sourcesProvided) {
								// Sources are matched by substring on the name, so a name that
								// merely contains the link id also counts as present.
								if(source != null && source.name.contains(smatsLinkID + "") ) {
									sourceExists = true;
								}
							}
						
							// Not present? update saved source
							if(!sourceExists) {
								Log.debug(LOG_ID, "Storing a new SMATS-Link source for '%s' on existing sensor %s", smatsLinkID, groupID);

								MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
								s.readingType = 5;
								s.sensorType = 2;
								s.name = smatsLinkID+" Travel Time";
								s.id = smatsLinkID;

								sensor.sensor.sourcesProvided.add(s);
							}
							// Return after the first match so at most one stored sensor is touched
							// per call.
							sensor.save();
							return;
		    			}else {
		    				//replace
		    				createNewSmartzoneSensor(organizationID, smatsLinkID, itsSensor, sensor);
		    				return;
		    			}
	    		}
	    	}

	    	//// NOT A SAVED PAIR
	    	Log.debug(LOG_ID, "Storing a new SMATS-group sensor for: %s", groupID);
	    	                      
	    	// Reached only when no stored sensor matched.
	    	createNewSmartzoneSensor(organizationID, smatsLinkID, itsSensor, null);

	    }catch(Exception e) {
	    	Log.error(LOG_ID, e);
	    }
	}
	
	/**
	 * Builds a fresh sensor whose id, inner id and group id all equal the group id, with a single
	 * source for this link.
	 */
	private void createNewSmartzoneSensor(String organizationID, String smatsLinkID, MsgItsDataSources.ItsSensor itsSensor, SmartzoneSensor smartzoneSensor) {
		String groupID = itsSensor.groupID;
		
		if(smartzoneSensor != null) {
			// The old sensor is removed before the new one is saved under the same group id.
			SmartzoneSensor.removeSensor(smartzoneSensor.id);
			Log.debug(LOG_ID, "Replacing SMATS-group sensor for: %s", groupID);
		}
		//create a new sensor
    	if(smartzoneSensor == null)
    		Log.debug(LOG_ID, "Storing a new SMATS-group sensor for: %s", groupID);

		SmartzoneSensor szSensor = new PhysicalSensor();
		szSensor.type = 2;
		szSensor.id = groupID; //id the sensor group ID
		szSensor.organizationID = organizationID;
		
		MsgItsDataSources.ItsSensor pairSensor = new MsgItsDataSources.ItsSensor();
		pairSensor.id = groupID;
		pairSensor.groupID = groupID;
		pairSensor.name = itsSensor.name;
		pairSensor.accessUsername = itsSensor.accessUsername;
		pairSensor.accessPassword = itsSensor.accessPassword;
		pairSensor.serviceAccountID = itsSensor.serviceAccountID;
		pairSensor.serviceAccountSecret = itsSensor.serviceAccountSecret;
		pairSensor.type = 2;
		pairSensor.sourcesProvided = new ArrayList<MsgItsDataSources.ItsSource>();
		
		Log.debug(LOG_ID, "Storing a new SMATS-Link source for: %s", smatsLinkID);

		MsgItsDataSources.ItsSource s = new MsgItsDataSources.ItsSource();
		s.readingType = 5;
		s.sensorType = 2;
		s.name = smatsLinkID+" Travel Time";
		s.id = smatsLinkID;

		pairSensor.sourcesProvided.add(s);

		szSensor.sensor = pairSensor;
		szSensor.save();
	}

	/**
	 * Fetches the data for the SMATS SmartZone sensors and the SMATS foreign sensors
	 */
	public synchronized void doFetch() {
		
		try {
			//FETCH DATA FOR SMARTZONESENSOR TYPES
			fetchSmartZoneSensors();
			
			//FETCH DATA FOR FOREIGN SENSOR TYPES
			fetchForeignSensors();
		}catch(Exception e){
			Log.error(LOG_ID, e);
			return;
		}finally {
			// This clears the flag even after an exception, so the next timer tick can fetch
			// again.
			fetching = false;
		}
	}
	
	private void fetchSmartZoneSensors() {
		HashSet<MsgItsDataSources.ItsSensor> groupSensors = new HashSet<MsgItsDataSources.ItsSensor>();
		SmartzoneSensor[] sensors = SmartzoneSensor.getSensors(2);
		if(sensors == null || sensors.length <= 0) return;
		
		// The flag set here stops run() from starting an overlapping fetch while this one is in
		// progress.
		if(!fetching) this.fetching = true;
			
		try {
			for(SmartzoneSensor sensor : sensors) {
				if( sensor != null && sensor.sensor != null ) {
					// Only sensors whose name starts with "SMATS-group" are fetched. The set keeps
					// each ItsSensor once, by its equals and hashCode.
					if(sensor.sensor.name != null && sensor.sensor.name.startsWith("SMATS-group") && !groupSensors.contains(sensor.sensor)) {
						Log.debug(LOG_ID, "Seeting up to fetch the SMATS data once-per-minute for user: " + sensor.sensor.accessUsername + ", group: " + sensor.sensor.groupID);
						groupSensors.add(sensor.sensor);
					}
				}
			}
			
			if(groupSensors!=null && groupSensors.size()>0) {
				fetchApiData(groupSensors);
			}else Log.debug(LOG_ID, "No SMATS-group 'ItsSensor' type sensors were found!");
			
		}catch (Exception ex) {
			this.fetching = false;
			Log.error(LOG_ID, ex);
		}
	}
	
	private void fetchForeignSensors() {
		
		if (SolarNetServer.foreignSensors != null && SolarNetServer.foreignSensors.size() > 0) {
			
			if(!fetching)
				this.fetching = true;
				
			try {
				for (String key: SolarNetServer.foreignSensors.keySet()) {					
					ForeignSensor fs = SolarNetServer.foreignSensors.get(key);
					
					// Only master, active sensors are polled.
					if (fs != null && fs.isMaster() && fs.isActive()) {
						ForeignSensorInfo fsInfo = fs.getForeignSensorInfo();
						
						if (fsInfo != null && fsInfo.foreignSensorApi != null && fsInfo.foreignSensorApi.equals("iNode / SMATS-device API")) {				
							Log.debug(LOG_ID, "Fetching data for the SMATS device: " + fsInfo.description);
							
							SmatsDevice deviceData = getDeviceData(fs);
							
							if(deviceData != null)
								Log.debug(LOG_ID, "SmatsAPIRequester - fetchForeignSensors - deviceData: %s", deviceData.toString());
							
							if (deviceData != null) {		
								// A fixed 0.1 is passed as the position accuracy.
								double accuracy = 0.1;
								fs.foreignSensorPosition(new GpsPosition(deviceData.gpsPosition.lat, deviceData.gpsPosition.lng, accuracy));
								fs.foreignSensorBatteryVoltage(deviceData.voltage.value);
								fs.foreignSensorTemperature(deviceData.temperature.value);
								// Uptime is rounded to a whole number before it is passed on.
								fs.foreignSensorUptime(Math.round(deviceData.uptime.value));
								fs.foreignSensorInCommunication(deviceData.onlineStatus);
							}
						}
					}
				}
	
			}catch(Exception ex) {
				this.fetching = false;
				Log.error(LOG_ID, ex);
			}
		}
	}
	
	public void fetchApiData(HashSet<MsgItsDataSources.ItsSensor> groupSensors) {	
		//allows fetching multiple times
		try {
			// The whole pass repeats `retrievals` times, so each sensor's endpoints are called
			// that many times per timer tick.
			for(int i=0; i<retrievals; i++) { 
				for (MsgItsDataSources.ItsSensor sensor : groupSensors) {
					if(
							sensor != null &&

							sensor.accessUsername != null && 
							sensor.accessPassword != null && 
							sensor.serviceAccountID != null && 
							sensor.serviceAccountSecret != null && 

							!sensor.accessUsername.isEmpty() && 
							!sensor.accessUsername.equalsIgnoreCase("") &&
							!sensor.accessPassword.isEmpty() && 
							!sensor.accessPassword.equalsIgnoreCase("") &&
							!sensor.serviceAccountID.isEmpty() && 
							!sensor.serviceAccountID.equalsIgnoreCase("") &&
							!sensor.serviceAccountSecret.isEmpty() && 
							!sensor.serviceAccountSecret.equalsIgnoreCase("")
						) {
						//get all available links
						Log.debug(LOG_ID, "Getting all the available links...");
						// Filling linksArray first is required, because the link-average loop
						// below reads it.
						sendGetRequestWithSensor(sensor, REQ_CONTEXT + LINKS + "/", 0);
						Log.debug(LOG_ID, "Links acquired!");

						//get all the available link averages
						Log.debug(LOG_ID, "Getting all the available link-averages...");

						//get all available link averages for chosen array
						if(linksArray != null && linksArray.size() > 0) {
							for(SmatsLink link : linksArray)
								if(link != null) {
								// The text after the first '-' of the group id is used as the
								// filter. For example "SMATS-group7" gives "group7"; with no '-',
								// indexOf returns -1 and the whole id is used.
								String groupID = sensor.groupID.substring(sensor.groupID.indexOf("-") + 1);
									// Link names are matched by substring, so one group can select
									// several links.
									if(link.name.contains(groupID)) {
										sendGetRequestWithSensor(sensor, REQ_CONTEXT + LINK_AVERAGE + "/", link.id);
									}
								}
						}
						Log.debug(LOG_ID, "Link-averages acquired!");

						Log.debug(LOG_ID, "Link-average travel-times:");
						
						//organization ID to use
						String organizationID = "";
						boolean sensorFound = false;
						
						//get the organization ID
						for (SmartzoneSensor szSensor : SmartzoneSensor.getSensors(2)){
							try {
								// The organization is taken from the first stored sensor whose
								// ItsSensor equals this one.
								if(szSensor!=null && szSensor.sensor != null && szSensor.sensor.equals(sensor)) {
									organizationID = szSensor.organizationID;
									sensorFound = true;
								}
							}catch(Exception ex) {
								
								Log.error(LOG_ID, ex);
							}
								
							//break if found
							if (sensorFound)
								break;
						}
							
						//store the averages only if the organization was found
						if(organizationID != null && !organizationID.isEmpty()) {
							//final copy for use in the lambda
							final String orgID = organizationID;
							
							averageLinks.forEach((k, v) -> {
								Log.debug(LOG_ID, "\tid: " + k + ", travel_time: " + v.travel_time);
								for (SmatsLink link : linksArray)
									if (link.id == Integer.parseInt(k))
										//organization, sensor, link, avg.
										store(orgID, sensor, link, v.travel_time);
							});
						}
						// The averages are cleared after each sensor so the next sensor does not
						// store this sensor's link averages.
						averageLinks.clear();
					}
				}
			}
		} catch (Exception e) {
			Log.error(LOG_ID, ERROR_TEXT_HEADER + "The request could not be completed. There was a problem with the details provided.", e);
		}
	}
	
	/**
	 * Allows timer to access the doFetch method
	 */
	@Override
	public void run() {
		try {
			// Skips the tick while a previous fetch is still marked as running. doFetch is also
			// synchronized.
			if(!fetching)
				doFetch();
		}catch(Exception ex) {
			Log.error(LOG_ID, ex);
		}
	}
	
	
	/**
	 * Creates a requester, which schedules the fetching of the data
	 * @param args is unused
	 */
	
	public static void main(String[] args) {
		new SmatsAPIRequester();
	}
}
