/*
 * Connects a Facebook SDK session to the game's native layer. Startup and login open a session,
 * then a chain of asynchronous Graph requests fetches the user, their pending app requests and
 * their friends, with each callback starting the next request. Each request is posted to the UI
 * thread through runOnUiThread, while results reach native code through GameActivity.Jni on the
 * render view's event queue. A failure anywhere in the chain, a closed session or a logout ends in
 * onLoginResult(false), which reports a logout. m_facebookSession is shared state that login
 * replaces and logout or a credentials failure clears, so methods and callbacks check or capture
 * it before use.
 */
package sts.game;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSession {
	
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	// INTERNAL/HELPER INTERFACES
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static interface RequestData extends GraphObject {
		
		String getId();
		JSONObject getFrom();
		String getData();
	}
	
	/**
	 * Typed view over one me/friends entry, matching the installed and picture fields that
	 * requestFriends asks for.
	 */
	public static interface FriendData extends GraphUser {
		
		Boolean getInstalled();
		
		JSONObject getPicture();
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	// INTERNAL MEMBERS
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	private GameActivity m_activity;
	/**
	 * Application id used by every Session.Builder and by install tracking.
	 */
	private String m_appId;
	private List<String> m_readPermissions = new ArrayList<String>();
	
	/**
	 * Set only by a successful onLoginResult on the render thread; consumeRequest reads it to
	 * build the path of the request to delete.
	 */
	private String m_facebookUid;
	/**
	 * Current session, also registered as the active session; it is null after a logout or a
	 * failed credentials step, which the null checks elsewhere guard against.
	 */
	private Session m_facebookSession;
	
	/**
	 * While false, debugLog shows nothing, although callers still build their message strings.
	 */
	private static final boolean DEBUG_ENABLED = false;
	
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	// INTERNAL CALLBACK CLASSES
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public class RequestSendCompletionCallback implements WebDialog.OnCompleteListener {
		
		/**
		 * Request type given to request(), echoed back to native code together with the
		 * recipients.
		 */
		private final String m_type;
		
		public RequestSendCompletionCallback(String type) { m_type=type; }
		
		@Override
		public void onComplete(Bundle values, FacebookException error) {
			
			// A cancelled or failed dialog reports nothing to native code.
			if(values!=null && error==null) {
				
				//process send recipients
				String recipientUids = "";
				for(final String key : values.keySet()) {
					// The dialog returns each recipient under its own key of the form to[n]. For
					// to[0]=11 and to[1]=22 the joined string is 11,22, in whatever order the
					// Bundle's key set yields.
					if(key.startsWith("to[")) {
						if(recipientUids.length()>0) recipientUids += ",";
						recipientUids += values.getString(key);
					}
				}
				
				//send response to application
				if(recipientUids.length()>0) {
					
					//debug
					debugLog("fb request type:" + m_type + " recipients:" + recipientUids);
					
					//copy reference to message into a final
					final String recipientUids_ = recipientUids;
					
					//callback to the native layer
					m_activity.getRenderView().queueEvent(new Runnable() {
						@Override
						public void run() {
							// Queued on the render view, like every other Jni callback in this
							// class.
							GameActivity.Jni.onFacebookRequestSent(RequestSendCompletionCallback.this.m_type, recipientUids_);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Last link of the login chain: it carries the uid, token and requests gathered so far, and it
	 * reports success with all of them at once only when a usable friends list arrives.
	 */
	public class FriendsRequestCompletionCallback implements Request.Callback {
		
		private final String m_uid;
		private final String m_authToken;
		private final List<RequestData> m_requests;
		
		public FriendsRequestCompletionCallback(String uid, String authToken, List<RequestData> requests) {
			m_uid = uid;
			m_authToken = authToken;
			m_requests = requests;
		}
		
		@Override
		public void onCompleted(Response response) {
			FacebookRequestError error = response.getError();
			if(error != null) {
				debugLog("fb friends failure: " + error.toString());
				onLoginResult(false, null, null, null, null);
			} else {
				
				//safe result object and data
				GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
				// A missing result or data list becomes a null here and is handled as a casting
				// failure below instead of throwing.
				GraphObjectList<GraphObject> data = result==null ? null : result.getData();
				
				//cast fields we need
				List<FriendData> requests =  data==null ? null : data.castToListOf(FriendData.class);
				if(requests == null) {
					debugLog("fb friends failure: result casting");
					onLoginResult(false, null, null, null, null);
				} else {
					debugLog("fb friends success");
					onLoginResult(true, m_uid, m_authToken, m_requests, requests);
				}
			}
		}
	}
	
	/**
	 * Second link of the chain: a usable request list starts the friends query and is passed along
	 * to it; anything else reports a logout.
	 */
	public class RequestsRequestCompletionCallback implements Request.Callback {
		
		private final String m_uid;
		private final String m_authToken;
		
		public RequestsRequestCompletionCallback(String uid, String authToken) {
			m_uid = uid;
			m_authToken = authToken;
		}
		
		@Override
		public void onCompleted(Response response) {
			FacebookRequestError error = response.getError();
			if(error != null) {
				debugLog("fb requests failure: " + error.toString());
				onLoginResult(false, null, null, null, null);
			} else {
				
				//safe result object and data
				GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
				GraphObjectList<GraphObject> data = result==null ? null : result.getData();
				
				//cast fields we need
				List<RequestData> requests =  data==null ? null : data.castToListOf(RequestData.class);
				if(requests == null) {
					debugLog("fb requests failure: result casting");
					onLoginResult(false, null, null, null, null);
				} else {
					debugLog("fb requests success");
					// The chain continues only through here, so native code hears nothing about
					// the requests until the friends list also arrives.
					requestFriends(m_uid, m_authToken, requests);
				}
			}
		}
	}

	/**
	 * Keeps the session the me request was made with, so a reply that arrives after a logout or a
	 * new login can be told apart.
	 */
	public class CredentialsRequestCompletionCallback implements Request.GraphUserCallback {
		
		private final Session m_session;
		
		public CredentialsRequestCompletionCallback(Session session) { m_session=session; }
		
		/**
		 * Ignores the result unless the session it was asked for is still the current and active
		 * one. On any failure the cached token is cleared, so the next initInternal will not reopen
		 * a session with a bad token.
		 */
		@Override
		public void onCompleted(GraphUser user, Response response) {
			
			//validate execution context
			if(m_session==m_facebookSession && m_facebookSession==Session.getActiveSession()) {
				if(user != null) {
					final String uid = user.getId();
					final String authToken = m_facebookSession.getAccessToken();
					// A null or empty uid falls through to the failure path, the same as a null
					// user.
					if(uid==null) debugLog("fb credentials null uid");
					else if(!uid.equals("")) {
						debugLog("fb credentials success (uid:" + uid + ")");
						requestRequests(uid, authToken);
						return;
					} else {
						debugLog("fb credentials empty uid");
					}
				} else {
					debugLog("fb credentials null user");
				}
			} else {
				// A logout or a new session has taken over, and reports for itself.
				debugLog("fb credentials session mismatch");
				return;
			}
			
			//failure state
			m_facebookSession.closeAndClearTokenInformation();
			m_facebookSession = null;
			FacebookRequestError error = response.getError();
			// The response may carry no error, for example when only the uid was empty, hence the
			// unknown fallback.
			debugLog("fb credentials failure: " + (error != null ? error.toString() : "unknown"));
			onLoginResult(false, null, null, null, null);
		}
	}
	
	/**
	 * Status callback for interactive login: an opened session starts the credentials chain, a
	 * closed one reports a logout, and states in between are ignored.
	 */
	public class DefaultStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if(state.isOpened()) {
				debugLog(String.format("FacebookSession.DefaultStatusCallback.call: session status changed to %s.  The session %s be used to make requests.", state.toString(), state.isOpened() ? "can" : "can not"));
				requestCredentials();
			} else if(state.isClosed()) {
				debugLog("fb: status " + state.toString());
				onLoginResult(false, null, null, null, null);
			}
		}
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	// INTERNAL INTERFACE
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	private void debugLog(String message) {
		if(DEBUG_ENABLED) Toast.makeText(m_activity.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Initialization starts in the constructor, so native code soon receives either the start of
	 * the login chain or a logout report.
	 */
	public FacebookSession(final GameActivity activity, final String appId) {
		m_activity = activity;
		m_appId = appId;
		initInternal();
	}
	
	/**
	 * Replaces the current session with a fresh one. Only a token cached from an earlier login
	 * lets it open without UI, and no status callback is attached here, so the isOpened check
	 * right after decides between starting the credentials chain and reporting a logout.
	 */
	private void initInternal() {

		//create permanent facebook session
		final Session.Builder sessionBuilder = new Session.Builder(m_activity);
		sessionBuilder.setApplicationId(m_appId);
		m_facebookSession = sessionBuilder.build();
		Session.setActiveSession(m_facebookSession);

		//reopen for connected sessions
		final boolean hasCachedToken = m_facebookSession.getState() == SessionState.CREATED_TOKEN_LOADED;
		if(hasCachedToken) m_facebookSession.openForRead(null);

		//request credentials if relogging in
		if(m_facebookSession.isOpened()) {
			debugLog("fb init: session open");
			requestCredentials();
		} else {
			debugLog("fb init: session in state " + m_facebookSession.getState().toString());
			onLoginResult(false, null, null, null, null);
		}
	}

	
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	// INTERACTION METHODS
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public void trackInstall() {
		// Install tracking runs on the UI thread, and its outcome is not reported back.
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				debugLog("fb: install tracking initiated");
				Settings.publishInstallAsync(m_activity, m_appId);
			}
		});
	}
	
	/**
	 * Lets native code rerun the startup login on the UI thread.
	 */
	public void init() {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initInternal();
			}
		});
	}
	
	public void login() {

		//ui-dispatched login
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				//early out if already connected
				if(m_facebookSession != null && m_facebookSession.isOpened()) {
					return;
				}
				
				//create permanent facebook session
				final Session.Builder sessionBuilder = new Session.Builder(m_activity);
				sessionBuilder.setApplicationId(m_appId);
				// The old session object is dropped without being closed; a pending credentials
				// reply tied to it then fails the session check in
				// CredentialsRequestCompletionCallback.
				m_facebookSession = sessionBuilder.build();
				Session.setActiveSession(m_facebookSession);
				
				//customize the request for the login parameters
				final Session.OpenRequest request = new Session.OpenRequest(m_activity);
				request.setCallback(new DefaultStatusCallback());
				request.setPermissions(m_readPermissions);
				// The SDK's login activity returns with this code; the result must reach
				// onActivityResult before the status callback can fire.
				request.setRequestCode(GameActivity.ACTIVITY_CODE_FACEBOOK_AUTH);
				m_facebookSession.openForRead(request);
			}
		});
	}
	
	/**
	 * Always reports a logout to native code, even when no session existed.
	 */
	public void logout() {
		m_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(m_facebookSession != null) {
					m_facebookSession.closeAndClearTokenInformation();
					m_facebookSession = null;
				}
				onLoginResult(false, null, null, null, null);
			}
		});
	}
	
	/**
	 * to and suggestions must be non-null, because their lengths are read; empty strings leave
	 * those parameters out. The type goes out as the request's data field and comes back through
	 * RequestSendCompletionCallback, and later as getData on requests the recipients receive.
	 */
	public void request(final String title, final String body, final String to, final String suggestions, final String type) {
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				if(m_facebookSession != null) {
					Bundle params = new Bundle();
					params.putString("title", title);
					params.putString("message", body);
					if(to.length()>0) params.putString("to", to);
					if(suggestions.length()>0) params.putString("suggestions", suggestions);
					params.putString("data", type);
					params.putString("frictionless", "1");
					// Uses the globally active session, which initInternal and login set to
					// m_facebookSession.
					WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(m_activity, Session.getActiveSession(), params);
					builder.setOnCompleteListener(new RequestSendCompletionCallback(type));
					WebDialog dialog = builder.build();
					dialog.show();
				}
			}
		});
	}
	
	/**
	 * Deletes a received app request at the graph path requestId_uid; with requestId 123 and uid
	 * 456 the path is 123_456. The session and uid are captured on the calling thread, nothing is
	 * sent without a session, and no callback reports the outcome.
	 */
	public void consumeRequest(final String requestId) {
		final Session fb = m_facebookSession;
		final String facebookUid = m_facebookUid;
		if(fb!=null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final Request r = new Request(fb,
							requestId + "_" + facebookUid,
							null, 
							HttpMethod.DELETE);
					r.executeAsync();
				}
			});
		}
	}
	
	/**
	 * Forwarding activity results here lets the session finish a login that login() started.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(m_facebookSession!=null) m_facebookSession.onActivityResult(m_activity, requestCode, resultCode, data);
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	// INTERNAL PROCESSING METHODS
	//--------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	private void requestCredentials() {
		// The session is captured before posting, so the me request and its callback refer to the
		// same session even if m_facebookSession changes in the meantime.
		final Session fb = m_facebookSession;
		if(fb!=null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Request.executeMeRequestAsync(fb, new CredentialsRequestCompletionCallback(fb));
				}
			});
		}
	}
	
	private void requestRequests(final String uid, final String authToken) {
		final Session fb = m_facebookSession;
		if(fb!=null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bundle parameters=new Bundle();
					// Only the fields that RequestData reads are requested.
					parameters.putString("fields", "id,from,data");
					final Request r = new Request(fb, "me/apprequests", parameters, HttpMethod.GET, new RequestsRequestCompletionCallback(uid, authToken));
					r.executeAsync();
				}
			});
		}
	}
	
	private void requestFriends(final String uid, final String authToken, final List<RequestData> requests) {
		final Session fb = m_facebookSession;
		if(fb!=null) {
			m_activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bundle parameters = new Bundle();
					// These fields match FriendData's getters; the picture is read later as
					// data.url.
					parameters.putString("fields", "id,name,installed,picture");
					final Request r = new Request(fb, "me/friends", parameters, HttpMethod.GET, new FriendsRequestCompletionCallback(uid, authToken, requests));
					r.executeAsync();
				}
			});
		}
	}
	
	/**
	 * Single exit of the login chain and of logout, run on the render view's event queue. On
	 * success, requests and friends are non-null because their only caller passes both lists. A
	 * request without a from id, or a friend whose picture lacks data.url, is skipped rather than
	 * ending the loop.
	 */
	private void onLoginResult(final boolean success, final String uid, final String authToken, final List<RequestData> requests, final List<FriendData> friends) {
		m_activity.getRenderView().queueEvent(new Runnable() {
			@Override
			public void run() {
				if(success) {
					
					//remember uid for consuming requests
					m_facebookUid = uid;
					
					//callback the user session
					GameActivity.Jni.onFacebookLogin(uid, authToken);
					
					//parse request data and trigger calls back to C++
					for(RequestData r : requests) {
						try {
							final String requestId = r.getId();
							final String fromId = r.getFrom().getString("id");
							final String type = r.getData();
							GameActivity.Jni.onFacebookRequest(requestId, fromId, type);
						} catch(JSONException e) {}
					}
					
					//parse friends data and trigger calls back to C++
					for(FriendData f : friends) {
						try {
							// Names are passed to native code as UTF-8 bytes rather than as a Java
							// string.
							final byte[] nameData = f.getName().getBytes("UTF-8");
							final String pictureUrl = f.getPicture().getJSONObject("data").getString("url");
							// A missing installed flag counts as not installed.
							final boolean friendInstalled = f.getInstalled()==null ? false : f.getInstalled().booleanValue();
							GameActivity.Jni.onFacebookFriend(f.getId(), nameData, friendInstalled, pictureUrl);
						} catch(UnsupportedEncodingException e) {
						} catch(JSONException e) {}
					}
					
				} else {
					//this is a callback from a failure state
					GameActivity.Jni.onFacebookLogout();
				}
			}
		});
	}
}
