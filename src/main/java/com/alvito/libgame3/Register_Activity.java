package com.alvito.libgame3;

/**
 * Holds the captcha of a registration, as Login fetches it.
 */
public class Register_Activity {
	static String captcha_url = "";
	static String session_id = "";
}
