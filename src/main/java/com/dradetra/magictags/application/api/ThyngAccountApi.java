/*
 * Handles account calls to the SOAP service: login through ValidateLogin, signup through
 * CreateUser and GUID lookup through GetUserGuid. Each public method builds a request object and
 * wraps a JSoapCallback that sorts the raw result by type into onSuccess or onError on the
 * caller's callback. It then hands both to ThyngSOAPManager.get with the namespace and URL from
 * ThyngBaseApi. A true login or signup result first sets the current user on the
 * ThyngAccountManager singleton, then reports success, then starts a GUID lookup for that user.
 * Caller callbacks may be null, so every report is guarded.
 */
package com.dradetra.magictags.application.api;

import com.dradetra.magictags.application.AnalyticsApplication;
import com.dradetra.magictags.application.ThyngAccountManager;
import com.dradetra.magictags.application.api.soap.CreateUser;
import com.dradetra.magictags.application.api.soap.GetUserGuid;
import com.dradetra.magictags.application.api.soap.GetUserGuidResult;
import com.dradetra.magictags.application.api.soap.ValidateLogin;

import pt.joaocruz04.lib.misc.JSoapCallback;

import timber.log.Timber;

/**
 * Thyng.com Account Api Endpoint:
 * login, signup and user GUID lookup.
 */
public class ThyngAccountApi extends ThyngBaseApi {

    /**
     * Constants:
     */

    //LOGGING TAGS
    public static final String TAG = "Thyng_Account_API";


    //LOGGING IN:
    private static final int USER_IS_LOGGING_IN = 1;

    //SIGNING UP:
    private static final int USER_IS_SIGNING_UP = 0;

    //LOGIN METHOD NAME:
    private static final String LOGIN_METHOD_NAME = "ValidateLogin";

    //Signup METHOD NAME:
    private static final String SIGNUP_METHOD_NAME = "CreateUser";

    //Get User GUID ID METHOD NAME:
    private static final String USER_GUID_METHOD_NAME = "GetUserGuid";


    //Globalvars:
    ThyngAccountManager userAccountManager;


    public ThyngAccountApi(){

    }

    /**
     * Sends the API key, user name and password and expects a Boolean result. User state changes
     * only in the result branches below, never when the call itself fails.
     */
    public void userLogin(final String username, String password, final ThyngAccountResponseCallback loginApiCallback){
        ValidateLogin loginSoapRequest = new ValidateLogin(getApiKey(), username, password);
        JSoapCallback soapLoginCallback = new JSoapCallback() {
            @Override
            public void onSuccess(Object result) {
                // Only a true result is a valid login; false (wrong password) falls through to the
                // error branch below and leaves the user logged out.
                if(Boolean.TRUE.equals(result)) {
                    //SUCCESS CASE + Set Current User:
                    ThyngAccountManager.ThyngUser user = new ThyngAccountManager.ThyngUser(username, null);
                    // The current user is set before the caller hears of success and before the
                    // GUID lookup, which reads the current user name. Email is null because login
                    // does not supply one.
                    ThyngAccountManager.getInstance().setCurrentUser(user);
                    if(loginApiCallback != null){
                        // The cast holds because Boolean.TRUE.equals is only true for a Boolean.
                        loginApiCallback.onSuccess((Boolean) result);
                    }


                    //GET USER GUID IN IN BACKGROUND
                    getUserGuid(USER_IS_LOGGING_IN);

                } else if(result instanceof String) {
                    //LOGIN METHOD ERROR     - Logout the user because we do not have a valid login
                    ThyngAccountManager.getInstance().logoutUser();
                    if(loginApiCallback != null){
                        // A String result is taken as the server's message and passed on as the
                        // error text with code 3.
                        loginApiCallback.onError(ThyngApiError.RESPONSE_TYPE_MATCH_ERROR, (String) result);
                    }
                } else {
                    //UNKNOWN ERROR     - Logout the user because we do not have a valid login
                    ThyngAccountManager.getInstance().logoutUser();
                    // A null result lands here too, with code 4.
                    if(loginApiCallback != null){
                        loginApiCallback.onError(ThyngApiError.UNKNOWN_ERROR, "Invalid response for user login!");
                    }
                }
            }

            @Override
            public void onError(int error) {
                // A library error code is passed through unchanged; unlike the result branches,
                // this path does not log the user out.
                if(loginApiCallback != null){
                    loginApiCallback.onError(error, "Login Error!");
                }
            }
        };
        try {
            // The SOAP action is the namespace followed by the method name; Boolean.class is the
            // type the result is parsed as.
            ThyngSOAPManager.get(getApiNameSpace(), getApiUrl(), LOGIN_METHOD_NAME, getApiNameSpace()+LOGIN_METHOD_NAME, loginSoapRequest, Boolean.class, soapLoginCallback);
        } catch (Exception e) {
            // An exception thrown by the call is logged and reported with code 0, leaving the
            // current user unchanged.
            Timber.e(e, "Error attempting user login!");
            if(loginApiCallback != null){
                loginApiCallback.onError(0, "Error attempting user login!");
            }
        }
    }

    /**
     * Looks up the GUID for the given user name; the request carries only the name, no API key.
     * Success may deliver null, so callers must handle a missing GUID.
     */
    public void userGuid(final String username, final ThyngUserGuidCallback guidApiCallback){
        GetUserGuid userGuidSoapRequest = new GetUserGuid(username);
        JSoapCallback soapUserGuidCallback = new JSoapCallback() {
            @Override
            public void onSuccess(Object result) {
                if(result == null){
                    //SUCCESS BUT WITH A NULL RESULT
                    if(guidApiCallback != null){
                        guidApiCallback.onSuccess(null);
                    }
                } else if(result instanceof GetUserGuidResult){
                    //PARSE THE SUCCESS RESULT:
                    if(guidApiCallback != null){
                        // Only the GUID string is taken from the parsed result.
                        guidApiCallback.onSuccess(((GetUserGuidResult) result).getUserGuid());
                    }
                } else {
                    if(guidApiCallback != null){
                        // Any other result type is reported with code 4.
                        guidApiCallback.onError(ThyngApiError.UNKNOWN_ERROR, "Invalid response for user guid!");
                    }
                }
            }

            @Override
            public void onError(int error) {
                if(guidApiCallback != null){
                    guidApiCallback.onError(error, "Login Error!");
                }
            }
        };
        try {
            ThyngSOAPManager.get(getApiNameSpace(), getApiUrl(), USER_GUID_METHOD_NAME, getApiNameSpace()+USER_GUID_METHOD_NAME, userGuidSoapRequest, GetUserGuidResult.class, soapUserGuidCallback);
        } catch (Exception e) {
            Timber.e(e, "Error attempting getting User GUID!");
            if(guidApiCallback != null){
                guidApiCallback.onError(0, "Error attempting getting User GUID!");
            }
        }
    }

    /**
     * Sends CreateUser. On a true result the new user, with email, becomes the current user,
     * following the same rule as login.
     */
    public void userCreate(final String username, String password, final String emailAddress, final ThyngAccountResponseCallback signupApiCallback){
        // The request adds the email address to the key, name and password that login sends.
        CreateUser createUserSoapRequest = new CreateUser(getApiKey(), username, password, emailAddress);
        JSoapCallback soapCreateUserCallback = new JSoapCallback() {
            @Override
            public void onSuccess(Object result) {
                if(Boolean.TRUE.equals(result)) {
                    //SUCCESS CASE + Set Current User:
                    ThyngAccountManager.ThyngUser user = new ThyngAccountManager.ThyngUser(username, emailAddress);
                    // Same ordering as login: user first, then success, then the GUID lookup.
                    ThyngAccountManager.getInstance().setCurrentUser(user);
                    if(signupApiCallback != null){
                        signupApiCallback.onSuccess((Boolean) result);
                    }

                    //GET USER GUID IN IN BACKGROUND
                    getUserGuid(USER_IS_SIGNING_UP);

                } else if(result instanceof String) {
                    //SIGNUP METHOD ERROR
                    if(signupApiCallback != null){
                        // Unlike login, a failed signup leaves whatever user was current in place
                        // rather than logging out.
                        signupApiCallback.onError(ThyngApiError.RESPONSE_TYPE_MATCH_ERROR, (String) result);
                    }
                } else {
                    if(signupApiCallback != null){
                        // Null or false results land here with code 4.
                        signupApiCallback.onError(ThyngApiError.UNKNOWN_ERROR, "Invalid response!");
                    }
                }
            }

            @Override
            public void onError(int error) {
                if(signupApiCallback != null){
                    signupApiCallback.onError(error, "Signup Error!");
                }
            }
        };
        try {
            // Built and sent the same way as login, expecting a Boolean.
            ThyngSOAPManager.get(getApiNameSpace(), getApiUrl(), SIGNUP_METHOD_NAME, getApiNameSpace()+SIGNUP_METHOD_NAME, createUserSoapRequest, Boolean.class, soapCreateUserCallback);
        } catch (Exception e) {
            Timber.e(e, "Error attempting user signup!");
            if(signupApiCallback != null){
                signupApiCallback.onError(0, "Error attempting user signup!");
            }
        }
    }

    /** Helper Methods: */

    private void getUserGuid(final int action_type) {
        //GET USER GUID IN NOW
        userAccountManager = AnalyticsApplication.getAccountManager();
        // Reloads the account manager into the shared field on every call, then asks it for the
        // current user's GUID. The current user must already be set, as both callers do just
        // before. Failures are only logged, because the caller's callback has already fired.
        userAccountManager.userGuid(userAccountManager.getCurrentUserName(),
                new ThyngAccountApi.ThyngUserGuidCallback() {
                    @Override
                    public void onSuccess(String uid) {
                        // The GUID is stored on the current user without a null check.
                        userAccountManager.setCurrentUserGuid(uid);
                        ThyngAccountManager.ThyngUser thyngUser = userAccountManager.getCurrentUser();
                        // Only a login (type 1) adds a profile entry, with the flag true; a signup
                        // (type 0) just stores the GUID.
                        if(action_type == USER_IS_LOGGING_IN) {
                            userAccountManager.addUserProfileEntryIfNotExist(uid, thyngUser.getUserName(), true);
                        }

                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        // Logged at info level with no retry, so the user may stay without a GUID.
                        Timber.i("Thyng User Guid Error for: "+userAccountManager.getCurrentUserName() + " error: "+errorCode+" : "+ message);
                    }
                }
        );
    }


    /** Interfaces */

    public interface ThyngAccountResponseCallback extends ThyngApiCallback<Boolean>{

        /**
         * Within this class onSuccess is only ever called with true; every failure goes to
         * onError.
         */
        @Override
        void onSuccess(Boolean result);

        @Override
        void onError(int errorCode, String message);
    }

    public interface ThyngUserGuidCallback extends ThyngApiCallback<String>{

        /**
         * Takes the GUID, which may be null when the service returned nothing.
         */
        @Override
        void onSuccess(String uid);

        @Override
        void onError(int errorCode, String message);
    }


}
