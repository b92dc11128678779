/*
 * Keeps one SIP account registered with the platform SipManager and holds the app's single current
 * SipAudioCall. When started with the "usesip" preference on, a worker thread fetches the account
 * from the server using the device ID, builds and opens a SipProfile with a pending broadcast for
 * incoming calls, and registers IncomingCallReceiver. Listeners on incoming and outgoing calls
 * turn call events into package-local broadcasts and launch the SIPPHONE screen. That screen binds
 * through LocalBinder and calls the answer, hangup, hold, mute, speaker and DTMF methods, each of
 * which does nothing when there is no current call. onDestroy unregisters the receiver, hangs up
 * and closes the profile.
 */
package com.tallerix.enswitch.client.android;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.nomado.nnumber.R;

import java.text.ParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SIPService extends Service
{
    /**
     * The manager is created in openSip and the profile is set once it is built. sipAudioCall is
     * the only call tracked and is null when there is none.
     */
    public SipManager sipManager = null;
    public SipProfile sipProfile = null;
    public SipAudioCall sipAudioCall = null;
    /**
     * Registered once by the start worker under a lock on the service, and unregistered in
     * onDestroy.
     */
    public IncomingCallReceiver incomingReceiver = null;

    private final IBinder binder = new LocalBinder();
    /**
     * toggleSpeaker picks its direction from this flag, so it is reset to false whenever a call is
     * established with speaker mode off.
     */
    private Boolean speakerOn = false;
    /**
     * The server name from provisioning; openSip checks it, and initiateCall appends it to the
     * extension.
     */
    private String domain = "";
    private Context context = this;

    /**
     * Works only for clients in the same process, since getService hands back the service object
     * itself.
     */
    public class LocalBinder extends Binder
    {
        SIPService getService()
        {
            return SIPService.this;
        }
    }

    /**
     * Receives the INCOMING_CALL broadcast that SipManager sends through the pending intent built
     * in openSip; that intent carries the call for takeAudioCall.
     */
    public class IncomingCallReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("EnswitchClient", "SIPService.onReceive() SIP incoming call");

            // One call at a time: while a call is in progress a new one is declined, so the
            // current call stays the one that is hung up, held and muted.
            if (sipAudioCall != null)
            {
                try
                {
                    // The extra call is taken without a listener only so that it can be rejected
                    // and released.
                    SipAudioCall second = sipManager.takeAudioCall(intent, null);
                    second.endCall();
                    second.close();
                }
                catch (Exception ex)
                {
                    Log.d("EnswitchClient", "SIPService.onReceive() Exception: " + ex.getMessage());
                }
                return;
            }

            // on incoming call launch UI
            // Connect call listener to update UI accordingly.
            try
            {
                // Each callback below turns a call event into a broadcast that the activity's
                // receivers handle.
                SipAudioCall.Listener listener = new SipAudioCall.Listener()
                {
                    @Override
                    public void onCallEnded(SipAudioCall call)
                    {
                        try
                        {
                            // The activity finishes on SIPHANGUP, and its onDestroy calls
                            // hangupCall, which clears sipAudioCall.
                            sendBroadcast(new Intent("SIPHANGUP").setPackage(getPackageName()));
                            Log.d("EnswitchClient", "SIPService.onCallEnded() Disconnected");
                            call.close();
                        }
                        catch (Exception ex)
                        {
                            Log.d("EnswitchClient", "SIPService.onCallEnded() Exception: " + ex.getMessage());
                        }
                    }

                    @Override
                    public void onCallEstablished(SipAudioCall call)
                    {
                        // Forces earpiece mode and an unmuted call so the service matches the
                        // activity's freshly reset buttons.
                        call.startAudio();
                        call.setSpeakerMode(false);
                        speakerOn = false;
                        if (call.isMuted())
                        {
                            call.toggleMute();
                        }
                        sendBroadcast(new Intent("SIPANSWER").setPackage(getPackageName()));
                        Log.d("EnswitchClient", "SIPService.onCallEstablished() Answered");
                    }

                    @Override
                    public void onChanged(SipAudioCall call)
                    {
                        Log.d("EnswitchClient", "SIPService.onChanged()");
                    }

                    @Override
                    public void onError(SipAudioCall call, int errorCode, String errorMessage)
                    {
                        Log.d("EnswitchClient", "SIPService.onError(): " + errorMessage);
                        sendBroadcast(new Intent("SIPERROR").setPackage(getPackageName()));
                        // hangupCall ends, closes and clears the current call.
                        hangupCall();
                    }

                    @Override
                    public void onRinging(SipAudioCall call, SipProfile profile)
                    {
                        try
                        {
                            Log.d("EnswitchClient", "SIPService.onRinging() Ringing");

                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // service context. The caller's display name and user name become the
                            // screen's caller ID.
                            Intent phoneIntent = new Intent("com.tallerix.enswitch.client.android.SIPPHONE");
                            phoneIntent.putExtra("incoming", true);
                            phoneIntent.putExtra("callername", profile.getDisplayName());
                            phoneIntent.putExtra("callernumber", profile.getUserName());
                            phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(phoneIntent);
                        }
                        catch (Exception ex)
                        {
                            Log.d("EnswitchClient", "SIPService.onRinging() Exception: " + ex.getMessage());
                        }
                    }
                };
                sipAudioCall = sipManager.takeAudioCall(intent, null);
                // Passing true calls the listener back at once with the call's current state,
                // which for a ringing call runs onRinging and opens the screen.
                sipAudioCall.setListener(listener, true);
            }
            catch (Exception ex)
            {
                Log.d("EnswitchClient", "SIPService.onReceive() Exception: " + ex.getMessage());
                // Any call already taken is closed and cleared, so the busy check above does not
                // reject the next incoming call.
                if (sipAudioCall != null)
                {
                    sipAudioCall.close();
                    sipAudioCall = null;
                }
            }
        }
    }

    public void openSip()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // The device ID is sent as the "mac" parameter to identify the phone to the server.
        String deviceid = tm.getDeviceId();

        ServerRequest request = new ServerRequest(context, "provision/android/");
        request.addParam("mac", deviceid);
        Document doc = request.send();
        // The account branch runs when checkResponse returns false; otherwise the else branch
        // reports the server's action message.
        if (!ResponseHelper.checkResponse(context, doc, false))
        {
            // Only the first account element is read. If it is missing, the strings stay empty and
            // the check below returns before anything is opened, while domain keeps its earlier
            // value.
            Element element = (Element)doc.getElementsByTagName("account").item(0);
            String username = "";
            String password = "";
            String portnumber = "";
            String transport = "";
            String callername = "";

            if (element != null)
            {
                domain = element.getAttribute("server");
                username = element.getAttribute("username");
                password = element.getAttribute("password");
                portnumber = element.getAttribute("port");
                transport = element.getAttribute("transport");
                callername = element.getAttribute("callername");
            }
            Log.d("EnswitchClient", "SIPService.openSIP() Provisioned phone " + deviceid +
                  " with domain " + domain +
                  ", username " + username +
                  ", port " + portnumber +
                  ", transport " + transport +
                  ", callername " + callername);

            // Server, username and password are required. Port, transport and caller name are
            // applied to the builder only when they are non-empty.
            if (domain.length() == 0 || username.length() == 0 || password.length() == 0)
            {
                return;
            }

            if (sipManager == null)
            {
                sipManager = SipManager.newInstance(this);
            }

            // The earlier profile is closed in the manager before a new one is built, so repeated
            // start commands do not leave it open.
            if (sipProfile != null)
            {
                closeSip();
            }

            try
            {
                SipProfile.Builder builder = new SipProfile.Builder(username, domain);
                builder.setPassword(password);
                if (!portnumber.equals(""))
                {
                    builder.setPort(Integer.parseInt(portnumber));
                }
                if (!transport.equals(""))
                {
                    builder.setProtocol(transport);
                }
                if (!callername.equals(""))
                {
                    builder.setDisplayName(callername);
                }
                sipProfile = builder.build();

                // The broadcast is limited to this package and is delivered by SipManager for each
                // incoming call to IncomingCallReceiver, which the start worker registers after
                // openSip returns.
                Intent intent = new Intent();
                intent.setAction("com.tallerix.enswitch.client.android.INCOMING_CALL");
                intent.setPackage(getPackageName());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, Intent.FILL_IN_DATA);
                sipManager.open(sipProfile, pendingIntent, null);

                // A successful registration is announced with SIPREGISTERED; a failure is only
                // logged.
                sipManager.setRegistrationListener(sipProfile.getUriString(), new SipRegistrationListener()
                {
                    @Override
                    public void onRegistering(String localProfileUri)
                    {
                        Log.d("EnswitchClient", "SIPService.openSIP() Registering");
                    }

                    @Override
                    public void onRegistrationDone(String localProfileUri, long expiryTime)
                    {
                        Log.d("EnswitchClient", "SIPService.openSIP() Registered");
                        sendBroadcast(new Intent("SIPREGISTERED").setPackage(getPackageName()));
                    }

                    @Override
                    public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage)
                    {
                        Log.d("EnswitchClient", "SIPService.openSIP() Register failed: " + errorMessage);
                    }
                });
            }
            catch (ParseException pe)
            {
                Log.d("EnswitchClient", "SIPService.openSIP() Parse exception: " + pe.getMessage());
            }
            catch (SipException se)
            {
                Log.d("EnswitchClient", "SIPService.openSIP() SIP exception: " + se.getMessage());
            }
        }
        else
        {
            // If there is no action element, the exception is caught and "Server error" is used.
            // For example, "Bad account" becomes "Bad account. " followed by the contact-admin
            // text, and is sent as the message extra of SIPSERVER.
            Element element = (Element)doc.getElementsByTagName("action").item(0);
            String message = "";
            try
            {
                message = element.getAttribute("message");
            }
            catch (Exception ex)
            {
                Log.d("EnswitchClient", "SIPService.openSIP() Message error: " + ex.getMessage());
                message = "Server error";
            }

            Log.d("EnswitchClient", "SIPService.openSIP() Server error: " + message);

            message += ". " + context.getString(R.string.sip_contact_admin);
            Intent intent = new Intent("SIPSERVER");
            intent.setPackage(getPackageName());
            intent.putExtra("message", message);
            sendBroadcast(intent);
        }
    }

    /**
     * Calls extension@domain and opens the phone screen without the incoming extra, so the screen
     * shows its dialing state until SIPANSWER or another outcome arrives.
     */
    public void initiateCall(final String extension)
    {
        Log.d("EnswitchClient", "SIPService.initiateCall() Initiating call to " + extension);

        try
        {
            SipAudioCall.Listener listener = new SipAudioCall.Listener()
            {
                public void onCallEnded(SipAudioCall call)
                {
                    sendBroadcast(new Intent("SIPHANGUP").setPackage(getPackageName()));
                    Log.d("EnswitchClient", "SIPService.initiateCall() Disconnected");
                    call.close();
                }

                public void onCallEstablished(SipAudioCall call)
                {
                    call.startAudio();
                    call.setSpeakerMode(false);
                    speakerOn = false;
                    if (call.isMuted())
                    {
                        call.toggleMute();
                    }
                    sendBroadcast(new Intent("SIPANSWER").setPackage(getPackageName()));
                    Log.d("EnswitchClient", "SIPService.initiateCall() Answered");
                }

                // The activity shows a busy toast and closes, and its onDestroy then hangs up.
                public void onCallBusy(SipAudioCall call)
                {
                    sendBroadcast(new Intent("SIPBUSY").setPackage(getPackageName()));
                    Log.d("EnswitchClient", "SIPService.onCallBusy()");
                }

                public void onChanged(SipAudioCall call)
                {
                    Log.d("EnswitchClient", "SIPService.onChanged()");
                }

                public void onError(SipAudioCall call, int errorCode, String errorMessage)
                {
                    Log.d("EnswitchClient", "SIPService.onError(): " + errorMessage);
                    sendBroadcast(new Intent("SIPERROR").setPackage(getPackageName()));
                    hangupCall();
                }

                public void onRinging(SipAudioCall call, SipProfile profile)
                {
                    try
                    {
                        Log.d("EnswitchClient", "SIPService.onRinging() Ringing");
                    }
                    catch (Exception ex)
                    {
                        Log.d("EnswitchClient", "SIPService.onRinging() Exception: " + ex.getMessage());
                    }
                }
            };

            // For example, extension "200" with domain "pbx" gives "200@pbx".
            String sipAddress = extension + "@" + domain;
            // The final argument is the timeout in seconds for the call to be set up.
            sipAudioCall = sipManager.makeAudioCall(sipProfile.getUriString(), sipAddress, listener, 60);

            // Show the phone screen telling the user the call is connecting
            Intent phoneIntent = new Intent("com.tallerix.enswitch.client.android.SIPPHONE");
            phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            phoneIntent.putExtra("callernumber", extension);
            startActivity(phoneIntent);

        }
        catch (Exception ex)
        {
            Log.d("EnswitchClient", "SIPService.initiateCall() Exception: " + ex.getMessage());
            // A failure closes the account profile in the manager as well as the call, so the
            // account stays closed until openSip opens it again.
            if (sipProfile != null)
            {
                try
                {
                    sipManager.close(sipProfile.getUriString());
                }
                catch (Exception ex2)
                {
                    Log.d("EnswitchClient", "SIPService.initiateCall() Exception" + ex2.getMessage());
                    ex2.printStackTrace();
                }
            }
            if (sipAudioCall != null)
            {
                sipAudioCall.close();
                sipAudioCall = null;
            }
        }
    }

    public void sendDtmf(String digit)
    {
        Log.d("EnswitchClient", "SIPService.sendDtmf");
        if (sipAudioCall != null)
        {
            try
            {
                int dtmf;
                // "*" maps to 10 and "#" to 11; "0" to "9" parse to 0 to 9. Any other text throws,
                // is logged, and sends nothing.
                if (digit.equals("*"))
                {
                    dtmf = 10;
                }
                else if (digit.equals("#"))
                {
                    dtmf = 11;
                }
                else
                {
                    dtmf = Integer.parseInt(digit);
                }
                sipAudioCall.sendDtmf(dtmf);
            }
            catch (Exception ex)
            {
                Log.d("EnswitchClient", "SIPService.sendDtmf() Exception: " + ex.getMessage());
            }
        }
    }

    public void quit()
    {
        Log.d("EnswitchClient", "SIPService.quit()");
        // A service that is also bound is destroyed only after every client has unbound as well.
        stopSelf();
    }

    /**
     * Only the manager's profile is closed; the sipProfile field stays set until openSip replaces
     * it.
     */
    public void closeSip()
    {
        Log.d("EnswitchClient", "SIPService.closeSIP()");

        if (sipManager != null)
        {
            try
            {
                if (sipProfile != null)
                {
                    sipManager.close(sipProfile.getUriString());
                }
            }
            catch (Exception ex)
            {
                Log.d("EnswitchClient", "SIPService.closeSIP() Exception: " + ex.getMessage());
            }
        }
    }

    public void answerCall()
    {
        Log.d("EnswitchClient", "SIPService.answerCall()");
        if (sipAudioCall != null)
        {
            try
            {
                // 30 is the timeout in seconds. Success is reported through onCallEstablished,
                // which sends SIPANSWER.
                sipAudioCall.answerCall(30);
            }
            catch (SipException ex)
            {
                Log.d("EnswitchClient", "SIPService.answerCall() Exception: " + ex.getMessage());
            }
        }
    }

    /**
     * Called by the activity's onDestroy, by the listeners' onError and by this service's
     * onDestroy. With no call it does nothing, so a second call does no harm.
     */
    public void hangupCall()
    {
        Log.d("EnswitchClient", "SIPService.hangupCall()");
        if (sipAudioCall != null)
        {
            try
            {
                sipAudioCall.endCall();
            }
            catch (SipException ex)
            {
                Log.d("EnswitchClient", "SIPService.hangupCall() Exception: " + ex.getMessage());
            }
            // Closed and cleared even when ending fails, so no stale call is kept.
            sipAudioCall.close();
            sipAudioCall = null;
        }
    }

    public void holdCall()
    {
        Log.d("EnswitchClient", "SIPService.holdCall");
        if (sipAudioCall != null)
        {
            try
            {
                // The direction comes from the call itself rather than from a stored flag, with a
                // 30 s timeout either way.
                if (sipAudioCall.isOnHold())
                {
                    sipAudioCall.continueCall(30);
                }
                else
                {
                    sipAudioCall.holdCall(30);
                }
            }
            catch (Exception ex)
            {
                Log.d("EnswitchClient", "SIPService.holdCall() Exception: " + ex.getMessage());
            }
        }
    }

    public void muteCall()
    {
        Log.d("EnswitchClient", "SIPService.muteCall");
        if (sipAudioCall != null)
        {
            try
            {
                // onCallEstablished makes sure each call starts unmuted, so alternating toggles
                // stay in step with the activity's muted flag.
                sipAudioCall.toggleMute();
            }
            catch (Exception ex)
            {
                Log.d("EnswitchClient", "SIPService.muteCall() Exception: " + ex.getMessage());
            }
        }
    }

    public void toggleSpeaker()
    {
        Log.d("EnswitchClient", "SIPService.speakerCall");
        if (sipAudioCall != null)
        {
            try
            {
                // The flag is updated only after setSpeakerMode returns, so a call that throws
                // leaves it unchanged.
                if (speakerOn)
                {
                    sipAudioCall.setSpeakerMode(false);
                    speakerOn = false;
                }
                else
                {
                    sipAudioCall.setSpeakerMode(true);
                    speakerOn = true;
                }
            }
            catch (Exception ex)
            {
                Log.d("EnswitchClient", "SIPService.speakerCall() Exception: " + ex.getMessage());
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Log.d("EnswitchClient", "SIPService.onBind()");
        return binder;
    }

    @Override
    public void onCreate()
    {
        Log.d("EnswitchClient", "SIPService.onCreate()");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // With "usesip" off, the service stops and asks not to be restarted. Otherwise
        // START_STICKY lets the system restart it after the process is killed.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean enabled = prefs.getBoolean("usesip", false);
        if (!enabled)
        {
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        else
        {
            // openSip waits on a blocking server request, so it runs on a worker thread. Each
            // start command provisions the account again, and the synchronized null check keeps a
            // single receiver registered even when threads overlap.
            Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    openSip();

                    IntentFilter filter = new IntentFilter();
                    filter.addAction("com.tallerix.enswitch.client.android.INCOMING_CALL");
                    synchronized (SIPService.this)
                    {
                        if (incomingReceiver == null)
                        {
                            incomingReceiver = new IncomingCallReceiver();
                            context.registerReceiver(incomingReceiver, filter);
                        }
                    }
                }
            };

            Thread thread = new Thread(r);
            thread.start();

            return Service.START_STICKY;
        }
    }

    @Override
    public void onDestroy()
    {
        Log.d("EnswitchClient", "SIPService.onDestroy()");
        // The receiver is unregistered first, so no new incoming call is taken while the current
        // one is being ended.
        if (incomingReceiver != null)
        {
            unregisterReceiver(incomingReceiver);
        }
        incomingReceiver = null;
        // A call still in progress is ended and closed with the service.
        hangupCall();
        closeSip();
        super.onDestroy();
    }
}
