// Stand-in for the Appota SDK's signed-in account.
package com.appota.gamesdk.model;

public class AppotaSession {
	public String userId;
	public String username;
}
