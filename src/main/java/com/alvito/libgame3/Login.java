/*
 * Client for the account service. Each request signs an md5 over Game3.appID, Game3.android_id,
 * request fields and Game3.appKey, places appID, android_id and the sign in the URL path, and
 * POSTs form parameters through JSONParser.makeHttpRequest. The two login calls write Game3.id,
 * token and username and report through Game3.loginCallback; Register stores the same fields but
 * reports only through its return code. GetCaptcha and Register share captcha state in
 * Register_Activity.captcha_url and session_id, so GetCaptcha runs before the first Register, and
 * Register refreshes that state on its known failure codes.
 */
package com.alvito.libgame3;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import com.minolio.libgame3appota.JSONParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Login {
	/**
	 * LOGIN_SUCCESS and REGISTER_SUCCESS share the value 1, the success status for every endpoint
	 * here.
	 */
	static final int LOGIN_SUCCESS = 1;
	static final int REGISTER_SUCCESS = 1;
	static final int UNKNOW_ERROR = 0;
	/**
	 * Negative values are server status codes compared directly against the "status" field of
	 * responses.
	 */
	static final int LOGIN_WRONG_PASSWORD = -3004;
	static final int WRONG_USERNAME_FORMAT = -1004;
	static final int EXISTED_USERNAME = -3001;
	static final int WRONG_CAPTCHA = -2010;
	/**
	 * Prefixed to every request path and to the relative captcha URLs the server returns.
	 */
	static final String domain = "https://id.game-portal.example";
	
	static int LoginGame3(Context context,String username,String raw_password){
		// Hashed twice: md5 of the raw password, then md5 of encryptionKey joined with that hash;
		// only the second hash is sent.
		String password = Game3.md5(raw_password);
		String password1 = Game3.md5(Game3.encryptionKey+password);
		int login_result = UNKNOW_ERROR; 
		// Kept if readTxt throws; for example, when neither ClientId.txt source exists its read
		// throws NullPointerException, caught below, and "SSG" is used.
		String clientid = "SSG";
		try{
			clientid = readTxt(context);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// The sign covers the same values that are also sent as separate parameters, concatenated
		// in this fixed order, so reordering changes the hash.
		String sign = Game3.md5(Game3.appID + Game3.android_id + clientid + username + password1 + Game3.appKey);	
		String url_login = domain+"/ssgmapp/"+Game3.appID+"/"+Game3.android_id+"/"+sign;
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("appId",Game3.appID));
		param.add(new BasicNameValuePair("imei",Game3.android_id));
		param.add(new BasicNameValuePair("username",username));
		param.add(new BasicNameValuePair("password",password1));
		param.add(new BasicNameValuePair("sign",sign));
		param.add(new BasicNameValuePair("clientid",clientid));
		param.add(new BasicNameValuePair("encryptionKey",Game3.encryptionKey));
		JSONParser jsonParser = new JSONParser();
		JSONObject obj = jsonParser.makeHttpRequest(url_login, "POST", param);
		if (obj!=null)
		{
			try{
				// A missing or non-numeric "status" throws JSONException and takes the -999 path
				// below.
				int status = obj.getInt("status");
				System.out.println("status: "+status);
				if (status==LOGIN_SUCCESS)
				{
					JSONObject result= obj.getJSONObject("result");
					Game3.id = result.getString("id");
					Game3.token = result.getString("token");
					Game3.username = result.getString("username");
					Game3.loginCallback.onSuccess(Game3.id,Game3.username);
			        login_result =  LOGIN_SUCCESS;
				}
				else if (status==LOGIN_WRONG_PASSWORD || status == -3002){
			        login_result =  LOGIN_WRONG_PASSWORD;
			        Game3.id = "";
			        Game3.username = "";
			        Game3.token = "";
			        Game3.loginCallback.onError(status,"wrong username or password");
				} else {
			        Game3.id = "";
			        Game3.username = "";
			        Game3.token = "";
			        Game3.loginCallback.onError(-999,"unknow");
				}
			}
			catch(JSONException ex){
				ex.printStackTrace();
		        Game3.id = "";
		        Game3.username = "";
		        Game3.token = "";
		        Game3.loginCallback.onError(-999,"unknow");
			}
		}
		else{
	        // With no response, the stored id, username and token keep their earlier values, the
	        // callback gets -111 and the method returns 0.
	        Game3.loginCallback.onError(-111,"no connection");
		}
	
		return login_result;
	}
	
	static int LoginSocial(Context context,String client,String id){
              int login_result = UNKNOW_ERROR;
              // For client "fb" and id "123" this gives "fb_123", sent as oauth_id while the plain
              // id goes as username.
              String oauth_id = client+"_"+id;
              String clientid = "SSG";

              try{
                       clientid = readTxt(context);
              }catch(Exception ex){
                         ex.printStackTrace();
              }
              // oauth_id and id are concatenated directly, so the example above contributes
              // "fb_123123" to the hashed string.
              String sign = Game3.md5(Game3.appID + Game3.android_id + clientid + client + oauth_id+id + Game3.appKey); 
              // Differs from the password login path by the trailing client segment and "/oauth".
              String url_login = domain+"/ssgmapp/"+Game3.appID+"/"+Game3.android_id+"/"+sign+"/"+client+"/oauth";
              List<NameValuePair> param = new ArrayList<NameValuePair>();
              param.add(new BasicNameValuePair("appId",Game3.appID));
              param.add(new BasicNameValuePair("imei",Game3.android_id));
              param.add(new BasicNameValuePair("clientid",clientid));
              param.add(new BasicNameValuePair("client",client));
              param.add(new BasicNameValuePair("oauth_id",oauth_id));
              param.add(new BasicNameValuePair("username",id));
              param.add(new BasicNameValuePair("sign",sign));
              JSONParser jsonParser = new JSONParser();
              JSONObject obj = jsonParser.makeHttpRequest(url_login, "POST", param);
              if (obj!=null)
              {
                        try{
                                 int status = obj.getInt("status");
                                 System.out.println("login social status: "+status);
                                 if (status==LOGIN_SUCCESS)
                                 {
                                           JSONObject result= obj.getJSONObject("result");
                                           Game3.id = result.getString("id");
                                           Game3.token = result.getString("token");
                                           Game3.username = result.getString("username");
                                           Game3.loginCallback.onSuccess(Game3.id,Game3.username);
                                           login_result =  LOGIN_SUCCESS;
                                 } else {
                                           Game3.id = "";
                                           Game3.username = "";
                                           Game3.token = "";
                                           Game3.loginCallback.onError(-999,"unknow");
                                 }
                        }
                        catch(JSONException ex){
                                 ex.printStackTrace();
                                 Game3.id = "";
                                 Game3.username = "";
                                 Game3.token = "";
                                 Game3.loginCallback.onError(-999,"unknow");
                        }
              }
              else{
                        Game3.loginCallback.onError(-111,"no connection");
              }
    
              return login_result;
    }

	
	static boolean GetCaptcha(){
		boolean get_captcha_result = false; 
		// Signed over appID, android_id and appKey only, since no user data is sent.
		String sign = Game3.md5(Game3.appID + Game3.android_id + Game3.appKey);	
		String url_get_captcha = domain+"/ssgmapp/"+Game3.appID+"/"+Game3.android_id+"/"+sign+"/get-captcha";
		
		List<NameValuePair> param = new ArrayList<NameValuePair>();
	  	param.add(new BasicNameValuePair("appId",Game3.appID));
	  	param.add(new BasicNameValuePair("imei",Game3.android_id));
	  	param.add(new BasicNameValuePair("sign",sign));
		JSONParser jsonParser = new JSONParser();
		JSONObject obj = jsonParser.makeHttpRequest(url_get_captcha, "POST", param);
		if (obj!=null)
		{
			try{
				int status = obj.getInt("status");
				// Only status 1 stores the captcha; other statuses and JSON errors leave the
				// previous captcha fields in place and return false.
				if (status==LOGIN_SUCCESS)
				{
					    Register_Activity.captcha_url = domain+obj.getString("captchaUrl");
					    Register_Activity.session_id = obj.getString("sessId");
				        get_captcha_result =  true;
				}
			}
			catch(JSONException ex){
				ex.printStackTrace();
			}
		}
	
		return get_captcha_result;
	}
	
	static int Register(String ClientID,String username, String password,String captcha,Context context){
		int result = UNKNOW_ERROR;
		// The password goes into the sign and the form exactly as passed in, without the md5 steps
		// LoginGame3 applies.
		String sign = Game3.md5(Game3.appID + Game3.android_id + ClientID + username+password + Game3.appKey);	
		List<NameValuePair> param = new ArrayList<NameValuePair>();
	  	param.add(new BasicNameValuePair("appId",Game3.appID));
	  	param.add(new BasicNameValuePair("imei",Game3.android_id));
	  	param.add(new BasicNameValuePair("clientid",ClientID));
	  	param.add(new BasicNameValuePair("username",username));
	  	param.add(new BasicNameValuePair("password",password));
	  	param.add(new BasicNameValuePair("sessId",Register_Activity.session_id));
	  	param.add(new BasicNameValuePair("captcha",captcha));
	  	param.add(new BasicNameValuePair("sign",sign));
	  	try {
			// Encoding happens after the sign and form parameters are built, so those carry the
			// raw ClientID while only the URL path segment uses the encoded one.
			ClientID = URLEncoder.encode(ClientID, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String url_register = domain+"/ssgmapp/"+Game3.appID+"/"+Game3.android_id+"/"+sign+"/"+ClientID+"/register";
		JSONParser jsonParser = new JSONParser();
		JSONObject obj = jsonParser.makeHttpRequest(url_register, "POST", param);
		// A missing response returns 0 without any callback or change to the stored fields.
		if (obj==null){
			return UNKNOW_ERROR;
		}
		try{
			int status = obj.getInt("status");
			if (status==REGISTER_SUCCESS)
			{
				 result = REGISTER_SUCCESS;
				 // If "result" or one of its fields is absent, the JSONException handler resets
				 // the return value to UNKNOW_ERROR.
				 JSONObject info = obj.getJSONObject("result");
				 Game3.id = info.getString("id");
			     Game3.token = info.getString("token");
			     Game3.username = info.getString("username");
			}
			else if (status==WRONG_CAPTCHA){
				JSONObject newCaptcha = obj.getJSONObject("newCaptcha");
			    Register_Activity.session_id = newCaptcha.getString("sessId");
			    Register_Activity.captcha_url = domain+newCaptcha.getString("captchaUrl");
			    result =  WRONG_CAPTCHA;
			    
			} else if (status==WRONG_USERNAME_FORMAT){
				JSONObject newCaptcha = obj.getJSONObject("newCaptcha");
			    Register_Activity.session_id = newCaptcha.getString("sessId");
			    Register_Activity.captcha_url = domain+newCaptcha.getString("captchaUrl");
			    result =  WRONG_USERNAME_FORMAT;
			} else if (status==EXISTED_USERNAME){
				JSONObject newCaptcha = obj.getJSONObject("newCaptcha");
			    Register_Activity.session_id = newCaptcha.getString("sessId");
			    Register_Activity.captcha_url = domain+newCaptcha.getString("captchaUrl");
			    result =  EXISTED_USERNAME;
			} 
			else {
				result =  UNKNOW_ERROR;
			}
		}
		catch(JSONException e){
			e.printStackTrace();
			result = UNKNOW_ERROR;
		}
		
		return result;
	}
	
	// Reads the client id from assets, falling back to META-INF
	static String readTxt(Context context) throws Exception{
		InputStream inputStream = null;
		try {
			inputStream = context.getAssets().open("ClientId.txt");
			System.out.println("inputStream ClientId.txt from assets "+ inputStream);
		} catch (FileNotFoundException ex){
			// Falls back to the class loader of the context's class; a missing resource yields
			// null, and the read below then throws NullPointerException, which the IOException
			// handler does not catch, so it reaches the caller.
			inputStream =context.getClass().getClassLoader().getResourceAsStream("META-INF/ClientId.txt");
			System.out.println("inputStream ClientId.txt from META-INF "+ inputStream);
		}
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        int i;
        try {
        		// Reads one byte at a time until read returns -1 at end of stream.
        		i = inputStream.read();
                while (i != -1)
                {
                    byteStream.write(i);
                    i = inputStream.read();
                }
                inputStream.close();
        } catch (IOException e1) {
        		e1.printStackTrace();
        }
        // Decodes with the platform default charset and returns the whole content unchanged,
        // including any trailing newline or spaces.
        String txt = byteStream.toString();
        System.out.println("txt "+ txt);
        return txt;
    }
}
