/*
 * Provides a process-wide client that builds a device session, calls a REST API for features,
 * promotion campaigns, code redemption and token sign-in, and caches the results in
 * SharedPreferences. initialize must run before getInstance returns anything but null. The
 * constructor fills the shared Session, and every ApiClient made by createApiClient receives that
 * session along with the app key and secret. Each network method builds an ApiRequest, runs it on
 * a fresh ApiClient and routes the success, error and failure paths to the caller's callback. A
 * 401 status on the feature, promotion and redeem calls triggers signOut, which wipes the stored
 * session and rebuilds it.
 */
package com.dalretro.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.dalretro.facebook.DialogException;
import com.dalretro.facebook.FacebookApiException;
import com.dalretro.facebook.FacebookClient;
import com.dalretro.internal.AuthCallback;
import com.dalretro.internal.CampaignPromotion;
import com.dalretro.internal.FacebookConfig;
import com.dalretro.internal.FeatureStore;
import com.dalretro.internal.FeaturesCallback;
import com.dalretro.internal.JsonFeature;
import com.dalretro.internal.Promotion;
import com.dalretro.internal.PromotionStore;
import com.dalretro.internal.PromotionsCallback;
import com.dalretro.internal.RedeemCallback;
import com.dalretro.internal.Session;
import com.dalretro.internal.SessionStore;
import com.dalretro.internal.SignInListener;
import com.dalretro.internal.User;
import com.dalretro.net.ApiClient;
import com.dalretro.net.ApiRequest;
import com.dalretro.net.ApiResponse;
import com.dalretro.util.Util;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose session, context and random generator are shared by all of its methods and by
 * the anonymous response handlers they create.
 */
public final class CoreClient {

	/**
	 * Set by initialize; a second call replaces it, and references taken earlier keep the old
	 * context and session.
	 */
	private static CoreClient instance = null;
	
	static String TAG = "BRIGHTLOOMCORE";
	
	Context context;
	/**
	 * Replaced wholesale by configureSession on construction and on signOut, so handlers read this
	 * field when they run rather than keeping the session that existed when the request began.
	 */
	Session session;
	private String appKey;
	private String appSecret;
	/**
	 * Created once in the constructor and returned by getRandom, so all callers share one
	 * generator.
	 */
	private Random random;
	
	/**
	 * Factory method to get instance of this singleton class
	 * initialize method must be have been called at some prior time
	 * 
	 * @return null if initialize is not called 
	 */
	public static CoreClient getInstance() { 
		// Only logs; the null is still returned to the caller.
		if (instance == null) {
			Log.e("[Brightloom]", TAG + " ERROR -- call initialize first ");
			// User did not call initialize
		}
		return instance;
	}

	/**
	 * Initializes and configures the singleton Client.
	 * 
	 * @param context - activity or other context in which this app is running
	 * @param appKey - app key for authentication with the server
	 * @param appSecret - app secret key for authentication with the server
	 */
	public static void initialize(Context context, String appKey, String appSecret) { 
		instance = new CoreClient(context, appKey, appSecret);
	}
	
	/**
	 * Private, so initialize is the only way to build an instance.
	 */
	@SuppressWarnings({ "deprecation", "unused" })
	private CoreClient(Context context, String appKey, String appSecret) {
		this.context = context;
		this.appKey = appKey;
		this.appSecret = appSecret;
		
		// Setup session parameters
		this.configureSession();
		this.random = new Random();
	}
	
	/**
	 * Starts from a new Session and lets SessionStore.load fill in whatever was persisted. It then
	 * sets the device fields on every call, so they are present again after signOut clears the
	 * stored session.
	 */
	private void configureSession() {
		this.session = new Session();
		SessionStore.load(this.session, context);
		this.session.setDeviceId(Util.getDeviceId(context));
		this.session.setCountry(context.getResources().getConfiguration().locale.getCountry());
		this.session.setDeviceModel(Build.MODEL);
		this.session.setOsVersion(Build.VERSION.SDK);
		this.session.setSdkVersion("0.9.5");
		
		// Stays empty when the package lookup throws, so a failed lookup still yields a version
		// string.
		String versionName = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName =  packageInfo.versionName;
		} catch (Exception e) {}

		this.session.setAppVersion(versionName);
		this.session.setAppPackageName(context.getApplicationContext().getPackageName());
	}

	
	/**
	 * Builds a new ApiClient for each request. The host is the manifest meta-data value api_host
	 * when present, otherwise the built-in default; any lookup failure is logged and keeps that
	 * default.
	 */
	final ApiClient createApiClient() {
		String apiHost = "https://api.example/api/v1/";
		try {
			PackageManager packManager = context.getPackageManager();
			ApplicationInfo appInfo = packManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData != null && appInfo.metaData.get("api_host") != null) {
				String potential_host = (String)appInfo.metaData.get("api_host");
				if (potential_host != null) {
					apiHost = (String)appInfo.metaData.get("api_host");
				}
			}
		} catch (PackageManager.NameNotFoundException ne) {
			Log.e("[Brightloom]", TAG + " could not establish initial connection with api host: " + ne.getMessage());	
		} catch (Exception generic) {
			Log.e("[Brightloom]", TAG + " could not establish initial connection with api host: " + generic.getMessage());	
		}
		return new ApiClient(apiHost, this.appKey, this.appSecret, this.session);
	}
	
	/**
	 * Writes to the same preferences file and key that getLastPromptedTime reads; commit writes
	 * synchronously.
	 */
	public final void setLastPromptedTime(long epoch) {
		SharedPreferences pref = this.context.getSharedPreferences("ab_meldator_store", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putLong("ab_last_prompted_key", epoch);
		editor.commit();
	}
	
	/**
	 * Sends GET features with no parameters and expects a JSON array. Each element becomes a
	 * JsonFeature keyed by its id, so a duplicate id keeps the later one. Features are saved as
	 * they are parsed, so a parse error partway through leaves the earlier ones stored while the
	 * callback gets onError.
	 */
	public final void syncFeatures(final FeaturesCallback callback) {
		Log.i("[Brightloom]", TAG + " Syncing features");
		
		final Map<String, String>  params = new HashMap<String, String>();
		ApiRequest request = new ApiRequest(ApiRequest.Method.GET, params, "features");
		ApiClient client = this.createApiClient();
		client.execute(request, new ApiClient.ResponseHandler() {

			@Override
			public void onSuccess(ApiResponse response) {
				// Parse feature json from server
				Map<String, Feature> features = new HashMap<String, Feature>();
				JSONArray featuresJson = response.getJsonArray();
				try {
					for (int i = 0; i < featuresJson.length(); i++) {
						JSONObject featureJson = featuresJson.getJSONObject(i);
						Feature feature = new JsonFeature(featureJson);
						features.put(feature.getId(), feature);
						FeatureStore.save(feature, context);
					}
					Log.i("[Brightloom]", TAG + " " + features.size() + " features synced");
					callback.onFeaturesSynced(features);
				} catch (Exception e) {
					Log.e("[Brightloom]", TAG + "error parsing features: " + e.getMessage());
					callback.onError();			
				}
			}

			@Override
			public void onError(String error) {
				Log.e("[Brightloom]", TAG + " Error syncing features: " + error);
				callback.onError();
			}

			@Override
			public void onFailure(ApiResponse response) {
				// An authorization failure signs the user out before the callback is told.
				if (response.getStatusCode() == 401) {
					Log.e("[Brightloom]", TAG + " Failed to sync features: authorization failed.");
					signOut();
					callback.onError();
				} else {
					Log.e("[Brightloom]", TAG + " Failed to sync features: " + response.getResponseText());
					callback.onError();
				}
			}
	
		});
	}
	
	/**
	 * Stores the promotion's JSON under its id, the same form fetchPromotions saves.
	 */
	public final void storePromotion(Promotion promo) {
		PromotionStore.save(promo.getId(), promo.toJson().toString(),  context);
	}
	
	/**
	 * Serves cached promotions when the last sync is under 1500 ms old and the cache is non-empty.
	 * Otherwise it fetches campaigns, reconciles them with the stored set and records the popup
	 * interval, promos URL and sync time.
	 */
	public final void fetchPromotions (final PromotionsCallback callback) {
		// Get last time we synced promotions with server
		long lastSyncTime = context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE).getLong("ab_promos_last_synced_key", 0);		
		// Example: a last sync at 10,000 and now 11,200 gives 1,200, under 1500, so the cache is
		// used; at 11,600 it gives 1,600 and the server is asked. A stored value of 0 means never
		// synced.
		long timeSinceLastSync = System.currentTimeMillis() - lastSyncTime;
		
		// Use the stored promotions if the last sync is recent enough and some are stored
		if (lastSyncTime != 0 && timeSinceLastSync < 1500.0) { 
			List<Promotion> promos = PromotionStore.loadAll(context);
			// A null or empty cache falls through to the server request even inside the time
			// window.
			if (promos != null && promos.size() != 0) {
				// Defaults to 24 when no interval has been stored yet.
				float interval = context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE).getFloat("ab_promos_popup_interval_key", 24);
				PromotionStore.getDeviceId(context);
				
				callback.onPromotions(promos, interval);
				Log.i("[Brightloom]", TAG + " Not time to get promotions");
				return;
			}
		}

		Log.i("[Brightloom]", TAG + " Getting promotions from server");
		final Map<String, String>  params = new HashMap<String, String>();
		ApiRequest request = new ApiRequest(ApiRequest.Method.GET, params, "campaigns");
		ApiClient client = this.createApiClient();
		client.execute(request, new ApiClient.ResponseHandler() {

			@Override
			public void onSuccess(ApiResponse response) {
				List<Promotion> promos = new ArrayList<Promotion>();
				try {
					// Parse promotions json from server
					JSONObject obj = response.getJsonObject();
					JSONObject config = obj.getJSONObject("config");
					// The JSON double is narrowed to float to match the stored value and the
					// callback parameter.
					float interval = (float)config.getDouble("popup_interval");

					// If the URL can't be parsed, the callback gets onError and the campaign sync
					// does not run.
					String promos_url = null;
					try {
						// Runs the string through Util.toUrl, URI and Uri so a malformed value
						// fails here, before anything is saved.
						promos_url = Uri.parse(Util.toUrl(config.getString("promos_url")).toURI().toString()).toString();
					} catch (MalformedURLException e) {
						Log.e("[Brightloom]", TAG + "Error parsing promos url: " + e.getMessage());	
						callback.onError(e.getMessage());
						return;
					} catch (URISyntaxException e) {
						Log.e("[Brightloom]", TAG + "Error parsing promos url: " + e.getMessage());	
						callback.onError(e.getMessage());
						return;
					}
					
					JSONArray campaigns = obj.getJSONArray("campaigns");

					Promotion currentPromotion = null;
					// Starts as every stored promotion id. Ids seen in this response are removed,
					// so those left after the loop are stored promos the server no longer lists.
					List<String> inactive = PromotionStore.getStoredIds(context);
					for (int i = 0; i < campaigns.length(); i++) {
						try {
							JSONObject jCampaign = campaigns.getJSONObject(i);
							// A campaign that fails to parse is skipped; the rest are still
							// processed.
							currentPromotion = new CampaignPromotion(jCampaign);
						} catch (JSONException e) {
							Log.e("[Brightloom]", TAG + " error parsing promo: " + e.getMessage());	
							continue;
						}
						// Promo is active
						if (inactive.contains(currentPromotion.getId())) {
							inactive.remove(currentPromotion.getId());
							// Keep the triggered state of the stored copy of this promo
							currentPromotion.setTriggered(PromotionStore.load(currentPromotion.getId(), context).isTriggered());
						}
						promos.add(currentPromotion);
						// Every listed promo is saved again, replacing the stored JSON with the
						// server's version.
						PromotionStore.save(currentPromotion.getId(), currentPromotion.toJson().toString(), context);
					}
					// Any remaining inactive promos were deleted from the server. We will archive them here
					for (String promo_id: inactive) {
						PromotionStore.archive(promo_id, context);
					}
					
					// Three separate commits; the sync time comes last, so the cache window only
					// opens once the interval and URL are stored.
					SharedPreferences.Editor editor =  context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE).edit();
					editor.putFloat("ab_promos_popup_interval_key", interval);
					editor.commit();
					
					SharedPreferences.Editor editor2 =  context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE).edit();
					editor2.putString("ab_promos_url_key", promos_url);
					editor2.commit();
					
					// Store the epoch of the latest promo sync
					long now = System.currentTimeMillis();
					SharedPreferences.Editor editor3 =  context.getSharedPreferences("ab_promo_store", Context.MODE_PRIVATE).edit();
					editor3.putLong("ab_promos_last_synced_key", now);
					editor3.commit();
					
					Log.i("[Brightloom]", TAG + " " + promos.size() + " promotions received from server");
					callback.onPromotions(promos, interval);
				} catch (Exception e) {
					Log.e("[Brightloom]", TAG + " error parsing promos: " + e.getMessage());
					callback.onError(e.getMessage());			
				}					
			}

			@Override
			public void onError(String error) {
				Log.e("[Brightloom]", TAG + "error getting promotion from server: " + error);
				callback.onError(error);
			}

			@Override
			public void onFailure(ApiResponse response) {
				
				if (response.getStatusCode() == 401) {
					// Signs out before reporting; unlike other failures this path writes no log.
					signOut();
					callback.onError("Authorization failed:");
				} else {
					Log.e("[Brightloom]", TAG + " failed to get promotions from server: " + response.getResponseText());
					callback.onError(response.getResponseText());
				}
			}
		});
	}
	
	/**
	 * Acts only when provider equals "facebook"; any other value returns without calling the
	 * listener.
	 */
	public final void signInWithFacebook(String provider, Activity fbActivity, final SignInListener listener) {
		if (provider.equals("facebook")) {
			// Facebook
			String fbName = TAG + "Authenticating with Facebook";
			final FacebookClient facebook = new FacebookClient("YOUR_FACEBOOK_APP_ID");
			FacebookClient.AuthListener fbListener = new FacebookClient.AuthListener() {
				// Runs after Facebook grants permission. It records the provider, token and expiry
				// on the session before the server request below is made.
				@Override
		        public void onComplete(Bundle values) {

					// User has given us permission, get token and store user info in session
					session.setAuthProvider("facebook");
					session.setAuthProviderToken(facebook.getAccessToken());
					session.setAuthProviderTokenExpires(facebook.getAccessExpires());
					
					// Maps server-auth outcomes onto the sign-in listener; onPending does nothing.
					final AuthCallback authCallback = new AuthCallback() {

						@Override
						public void onSuccess() {
							listener.onSignedIn();
						}

						@Override
						public void onPending() {
						}

						@Override
						public void onFailure(String message) {
							listener.onFailure(message);
						}

						@Override
						public void onError(String errMessage) {
							listener.onError(errMessage);
						}
						
					};
					
					// Authenticate with server
					String message = TAG + " authenticating with server";
					// POST to tokens with null params, unlike the other calls, which pass a map.
					ApiRequest request = new ApiRequest(ApiRequest.Method.POST, null, "tokens");
					ApiClient client = createApiClient();
					client.execute(request, new ApiClient.ResponseHandler() {

						@Override
						public void onSuccess(ApiResponse response) {
							JSONObject obj = response.getJsonObject();
							try {
								// On a missing field the access token is reset to null, so
								// isSignedIn stays false.
								session.setAccessToken(obj.getString("access_token"));
								session.setUser(new User(obj.getString("email")));
							} catch (JSONException e1) {
								String errorMessage = TAG + "Error setting session params: " + e1.getMessage();
								Log.e("[Brightloom]", errorMessage);	
								session.setAccessToken(null);
								authCallback.onError("Error signing in");
								return;
							}
							// Persist the session
							SharedPreferences.Editor editor = context.getSharedPreferences("ai_session_key", Context.MODE_PRIVATE).edit();
							// Persists provider, provider token, expiry, email and user id to the
							// same preferences file that signOut clears.
							editor.putString("auth_provider", session.getAuthProvider());
							editor.putString("auth_provider_token", session.getAuthProviderToken());
							editor.putLong("auth_provider_token_expires", session.getAuthProviderTokenExpires());
							editor.putString("email", session.getUser().getEmail());
							editor.putString("user_id", session.getUser().getId());
							editor.commit();
							String message = TAG + "Server authentication succeeded";
							authCallback.onSuccess();
							
						}

						@Override
						public void onError(String errorMsg) {
							Log.e("[Brightloom]", TAG + " error authenticating with server: " + errorMsg );
							authCallback.onError("Error signing in");
						}

						@Override
						public void onFailure(ApiResponse response) {
							Log.e("[Brightloom]", TAG + " failed to authenticate with server: " + response.getResponseText());
							authCallback.onFailure("Failed to sign in");
						}
						
					});
		        }
			
				@Override
		        /* invoked when Facebook responds with an error */
		        public void onError(DialogException e) {
		            // Both Facebook dialog errors and API errors reach the listener as onError; a
		            // user cancel is reported as onFailure.
		            Log.e("[Brightloom]", TAG + " Facebook Dialog error: " + e.getMessage());
		            listener.onError("Facebook sign in error " + e.getMessage());
		        }
		 	 	
		 	 	@Override
		 	 	/* invoked when Facebook responds with an error */
			    public void onFacebookError(FacebookApiException e) {
		            Log.e("[Brightloom]", TAG + " Facebook sign in error: " + e.getMessage());
		            listener.onError("Facebook sign in error: " + e.getMessage());
		        }
			
				@Override
				public void onCancel() {
					Log.i("[Brightloom]", TAG + "Facebook sign in cancelled");
					listener.onFailure("Facebook sign in cancelled");
				}
			};
			// Starts Facebook authorization from the given activity; every outcome arrives through
			// fbListener.
			facebook.authorize(fbActivity, FacebookConfig.PERMISSIONS, fbListener);
		}
	}
	
	/**
	 * Sends PUT codes/<code>, also passing the code as the id parameter.
	 */
	public final void redeemCode(String code, final RedeemCallback callback) {
		String message = TAG + " redeeming code:" + code;
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", code);
		ApiRequest request = new ApiRequest(ApiRequest.Method.PUT, params, "codes/" + code);
		ApiClient client = createApiClient();
		client.execute(request, new ApiClient.ResponseHandler() {

			@Override
			public void onError(String error) {
				Log.e("[Brightloom]", TAG + " error redeeming code: " + error);
				// A null error gives the bare message; "timeout" gives "Error unlocking feature :
				// timeout".
				error = (error == null) ? "" : " : " + error;
				callback.onError("Error unlocking feature" + error);
			}
	
			@Override
			public void onSuccess(ApiResponse response) {
				JSONObject obj = response.getJsonObject();
				Feature feature = null;
				String message = null;
				String promoLink = null;
				try {
					// Each key is optional, so onRedeemed can get a null feature, a null message
					// or both; a present feature is saved before the callback.
					if (obj.has("feature")) {
						JSONObject featureJson = obj.getJSONObject("feature");
						feature = new JsonFeature(featureJson);
						Log.i("[Brightloom]", TAG + " successfully unlocked feature: " + feature.getName());
						FeatureStore.save(feature, context);
					}
					if (obj.has("message")) {
						message = obj.getString("message");
					}
					if (obj.has("promo_link")) {
						promoLink = obj.getString("promo_link");
					}
					callback.onRedeemed(feature, message);
				} catch (Exception e) {
					Log.e("[Brightloom]", TAG + "error parsing feature: " + e.getMessage());
					callback.onError("Invalid feature received");
				}
			}
	
			@Override
			public void onFailure(ApiResponse response) {
				// A 401 signs out and reports onUnauthorized; other failures report the server
				// message.
				if (response.getStatusCode() == 401) {
					signOut();
					callback.onUnauthorized();
				} else {
					JSONObject obj = response.getJsonObject();
					// Stays "error" when the body has no message field or getString throws.
					String errorMessage = "error";
					try {
						 errorMessage = obj.getString("message");
					} catch (Exception e) {
						Log.e("[Brightloom]", TAG + " unexpected response when redeeming code: " + e.getMessage());	
					}
					callback.onFailure(errorMessage);
				}
			}
		});
	}
	
	/**
	 * Reads the flag from the ai_feature_key preferences. A missing key logs and returns false,
	 * the same result as a stored false.
	 */
	public final boolean hasFeature(String featureId) {
		boolean hasFeature = false;
		try {
			SharedPreferences features = context.getSharedPreferences("ai_feature_key", Context.MODE_PRIVATE);
			if (!features.contains(featureId)) {
				// Throwing sends an absent key to the logging branch, so the result stays false.
				throw new FeatureStore.NotStoredException();
			}
			hasFeature = features.getBoolean(featureId, false);
		} catch (FeatureStore.NotStoredException e) {
			Log.i("[Brightloom]", TAG + " Feature state is not stored on device");
		} 
		return hasFeature;
	}
	
	public final Random getRandom() {
		return this.random;
	}
	
	/**
	 * Comes from PromotionStore, not from the session's device id.
	 */
	public final String getDeviceId() {
		return PromotionStore.getDeviceId(context);
	}
	
	public final long getLastPromptedTime() {
		SharedPreferences pref = this.context.getSharedPreferences("ab_meldator_store", Context.MODE_PRIVATE);
		// Returns 0 when setLastPromptedTime has never been called.
		return pref.getLong("ab_last_prompted_key", 0);
	}

	/**
	 * Clears the persisted session, logs out of Facebook if a provider is set, then rebuilds the
	 * session from the now-empty store.
	 */
	public final void signOut() {
		SharedPreferences.Editor editor = context.getSharedPreferences("ai_session_key", Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
		
		// Must be checked before configureSession replaces the session, which would lose the
		// provider.
		if (session.hasAuthProvider()) {
			try {
				FacebookClient facebook = new FacebookClient("YOUR_FACEBOOK_APP_ID");
				facebook.logout(context);
			} catch (Exception e) {
				String message = TAG + " Error signing out from Facebook";
				// A logout failure is only printed, so sign-out still completes and the session is
				// rebuilt.
				e.printStackTrace();	
			}
		}
		this.configureSession();
	}
	
	public final boolean isSignedIn() {
		// Both parts are needed: after a failed token exchange the provider is set but the access
		// token is null, which returns false.
		return session.hasAuthProvider() && session.getAccessToken() != null;
	}
	
	public final String getEmail() {
		return session.getUser().getEmail();
	}
	
	public final String getDeviceModel() {
		// Set from Build.MODEL each time the session is configured.
		return this.session.getDeviceModel();
	}


	
}
