/*
 * Shows the in-call screen for one SIP call: either an incoming call that is still ringing, with a
 * glow-pad control to answer or decline, or an outgoing call in its dialing state. The screen
 * binds to SIPService to reach the call and registers receivers for the answer, busy, error and
 * hangup broadcasts that the service sends. On answer, the layout switches to the active-call
 * view, ringing and vibration stop, and a timer starts. Busy, error and hangup each show a toast
 * and close the screen. The hold, mute, speaker, hangup and digit buttons forward to the bound
 * service, and onDestroy stops the ringing, unregisters the receivers, hangs up and unbinds.
 */
package com.tallerix.enswitch.client.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.sip.SipAudioCall;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import com.nomado.nnumber.R;

import net.frakbot.glowpadbackport.GlowPadView;

public class SIPActivity extends AppCompatActivity
{
    public SipManager sipManager = null;
    public SipProfile sipProfile = null;
    public SipAudioCall sipAudioCall = null;
    /**
     * Set in onServiceConnected and null until the asynchronous bind completes; the key handlers
     * and the glow-pad answer call it directly.
     */
    private SIPService service;
    private ServiceConnection serviceConnection;

    /**
     * Text shown in the callerid view, built once in onCreate and written again by answerReceiver
     * after it re-inflates the layout.
     */
    private String callerid = "";
    /**
     * These three flags only drive the buttons' selected look. The service picks the hold
     * direction from the call itself and flips mute and speaker on its own, so the flags are reset
     * to false on answer, matching the unmuted earpiece state that the service sets up.
     */
    private Boolean onHold = false;
    private Boolean muted = false;
    private Boolean speakerOn = false;
    /**
     * For an incoming call this plays the default ringtone; for an outgoing call it loops the
     * ringback sound. It is released on answer or in onDestroy, whichever comes first.
     */
    private MediaPlayer ringPlayer = null;
    private Vibrator vibrator = null;
    private Chronometer timer = null;

    /**
     * Fades alpha from 0.5 to 1.0 over 700 ms and back again, repeating forever, so one full pulse
     * lasts 1.4 s.
     */
    private void pulseView(View v)
    {
        Animation anim = new AlphaAnimation(0.5f, 1.0f);
        anim.setDuration(700);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        v.startAnimation(anim);
    }

    /**
     * Hold, mute and speaker stay disabled while an outgoing call is dialing and are enabled once
     * the call is answered.
     */
    private void setControlsEnabled(boolean enabled)
    {
        findViewById(R.id.hold).setEnabled(enabled);
        findViewById(R.id.mute).setEnabled(enabled);
        findViewById(R.id.speaker).setEnabled(enabled);
    }

    /**
     * Runs on SIPANSWER, which the service sends from onCallEstablished for both directions. For
     * an incoming call this replaces the glow-pad layout with the calling layout, so every view is
     * looked up again.
     */
    private final BroadcastReceiver answerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("EnswitchClient", "SIPActivity.answerReceiver");

            setContentView(R.layout.sip_calling);

            TextView status = (TextView)findViewById(R.id.status);
            status.setText(R.string.call_status_active);
            pulseView(status);

            ((TextView)findViewById(R.id.callerid)).setText(callerid);

            // The new buttons start unselected, so the flags below are cleared to match them.
            setControlsEnabled(true);

            onHold = false;
            muted = false;
            speakerOn = false;

            if (ringPlayer != null)
            {
                ringPlayer.stop();
                ringPlayer.release();
                ringPlayer = null;
            }

            if (vibrator != null)
            {
                vibrator.cancel();
                vibrator = null;
            }

            // The chronometer is found and started only while timer is null, so a later SIPANSWER
            // skips this block.
            if (timer == null)
            {
                timer = (Chronometer)findViewById(R.id.timer);
                timer.setVisibility(View.VISIBLE);
                timer.start();
            }
        }
    };

    /**
     * Busy, error and hangup all end the same way: finish() leads to onDestroy, which hangs up
     * through the service.
     */
    private final BroadcastReceiver busyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("EnswitchClient", "SIPActivity.busyReceiver");
            ResponseHelper.toast(context, context.getString(R.string.dest_busy));
            finish();
        }
    };

    private final BroadcastReceiver errorReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d("EnswitchClient", "SIPActivity.errorReceiver");
            ResponseHelper.toast(context, context.getString(R.string.dest_error));
            finish();
        }
    };

    private final BroadcastReceiver hangupReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("EnswitchClient", "SIPActivity.hangupReceiver");
            ResponseHelper.toast(context, context.getString(R.string.dest_hangup));
            finish();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        serviceConnection = new ServiceConnection()
        {
            public void onServiceConnected(ComponentName className, IBinder iservice)
            {
                // The service returns its in-process LocalBinder, so the cast gives the SIPService
                // instance directly.
                SIPService.LocalBinder binder = (SIPService.LocalBinder)iservice;
                service = binder.getService();
            }

            public void onServiceDisconnected(ComponentName name)
            {
            }
        };

        Intent intent = new Intent(this, SIPService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver registered here is unregistered in onDestroy; the register and unregister
        // calls must stay paired.
        registerReceiver(answerReceiver, new IntentFilter("SIPANSWER"));
        registerReceiver(busyReceiver, new IntentFilter("SIPBUSY"));
        registerReceiver(errorReceiver, new IntentFilter("SIPERROR"));
        registerReceiver(hangupReceiver, new IntentFilter("SIPHANGUP"));

        Boolean incoming = false;
        String callername = null;
        String callernumber = null;

        // The extras come from the SIPPHONE intents that SIPService starts; an outgoing call sends
        // only callernumber, so incoming stays false.
        Intent data = getIntent();
        if (data != null)
        {
            incoming = data.getBooleanExtra("incoming", false);
            callername = data.getStringExtra("callername");
            callernumber = data.getStringExtra("callernumber");
        }

        // Examples: name "Ann" with number "200" gives "Ann\n200"; an empty name with "200" gives
        // "200"; "Ann" with no number gives "Ann\n"; with neither, the party_unknown text is used.
        callerid = callernumber;
        if (callerid == null)
        {
            callerid = "";
        }
        if (callername != null && !callername.equals(""))
        {
            callerid = callername + '\n' + callerid;
        }
        if (callerid.equals(""))
        {
            callerid = getString(R.string.party_unknown);
        }

        if (incoming)
        {
            setContentView(R.layout.sip_incoming);

            final GlowPadView glowpad = (GlowPadView)findViewById(R.id.glow_pad);
            // Re-posts message 0 every 500 ms, so glowpad.ping() keeps running until a trigger
            // removes the pending message or the screen is destroyed.
            final Handler resetAnswerHandler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    glowpad.ping();
                    if (!isDestroyed())
                    {
                        sendEmptyMessageDelayed(0, 500);
                    }
                }
            };

            // Starts the ping loop at once; each message schedules the next one.
            resetAnswerHandler.sendEmptyMessage(0);
            glowpad.setOnTriggerListener(new GlowPadView.OnTriggerListener()
            {
                public void onFinishFinalAnimation()
                {
                }

                public void onGrabbed(View view, int handle)
                {
                }

                public void onReleased(View view, int handle)
                {
                }

                public void onTrigger(View view, int target)
                {
                    // Any trigger stops the ping loop. Targets other than 0 and 2 do nothing else.
                    resetAnswerHandler.removeMessages(0);
                    if (target == 0) // answer
                    {
                        Log.d("EnswitchClient", "SIPActivity.answerKey");
                        // Answering goes through the service, and the screen changes only when
                        // SIPANSWER comes back.
                        service.answerCall();
                    }
                    else if (target == 2) // hangup
                    {
                        Log.d("EnswitchClient", "SIPActivity.hangupKey");
                        finish();
                    }
                }

                public void onGrabbedStateChange(View view, int handle)
                {
                }
            });

            // Silent mode does nothing. Vibrate mode repeats the pattern from index 0: no delay, 3
            // s of vibration, then 1 s of pause. Normal mode plays the default ringtone once,
            // without looping.
            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            switch (audioManager.getRingerMode())
            {
                case AudioManager.RINGER_MODE_SILENT:
                    break;

                case AudioManager.RINGER_MODE_VIBRATE:
                    vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                    if (vibrator.hasVibrator())
                    {
                        vibrator.vibrate(new long[] {0, 3000, 1000 }, 0);
                    }
                    else
                    {
                        vibrator = null;
                    }
                    break;

                case AudioManager.RINGER_MODE_NORMAL:
                    ringPlayer = MediaPlayer.create(this, Settings.System.DEFAULT_RINGTONE_URI);
                    ringPlayer.start();
                    break;
            }
        }
        else
        {
            // Outgoing call: the controls stay disabled and the ringback loops until SIPANSWER
            // arrives or the screen is destroyed.
            setContentView(R.layout.sip_calling);

            TextView status = (TextView)findViewById(R.id.status);
            status.setText(R.string.call_status_dialing);
            pulseView(status);

            setControlsEnabled(false);

            ringPlayer = MediaPlayer.create(this, R.raw.ringing);
            ringPlayer.setLooping(true);
            ringPlayer.start();
        }

        ((TextView)findViewById(R.id.callerid)).setText(callerid);
    }

    @Override
    public void onBackPressed()
    {
        Log.d("EnswitchClient", "SIPActivity.onBackPressed()");
        super.onBackPressed();
        // Back closes the screen, and onDestroy then ends the call.
        finish();
    }

    @Override
    public void onDestroy()
    {
        Log.d("EnswitchClient", "SIPActivity.onDestroy()");

        if (ringPlayer != null)
        {
            ringPlayer.stop();
            ringPlayer.release();
            ringPlayer = null;
        }

        if (vibrator != null)
        {
            vibrator.cancel();
            vibrator = null;
        }

        unregisterReceiver(answerReceiver);
        unregisterReceiver(busyReceiver);
        unregisterReceiver(errorReceiver);
        unregisterReceiver(hangupReceiver);

        // Destroying this screen always ends the call. Back, the home button, the hangup key and
        // the busy, error and hangup broadcasts all end it through this path.
        // Before the binding connects there is no service to hang up through.
        if (service != null)
        {
            service.hangupCall();
        }
        unbindService(serviceConnection);

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        // The toolbar's home/up item is handled the same way as Back.
        if (id == android.R.id.home)
        {
            onBackPressed();
            handled = true;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Only closes the screen; the call itself is ended in onDestroy.
     */
    public void hangupKey(View view)
    {
        Log.d("EnswitchClient", "SIPActivity.hangupKey");
        finish();
    }

    public void holdKey(View view)
    {
        Log.d("EnswitchClient", "SIPActivity.holdKey");
        // The local flag flips whether or not the service manages to change the call.
        onHold = !onHold;
        view.setSelected(onHold);
        service.holdCall();
    }

    public void muteKey(View view)
    {
        Log.d("EnswitchClient", "SIPActivity.muteKey");
        muted = !muted;
        view.setSelected(muted);
        service.muteCall();
    }

    public void speakerKey(View view)
    {
        Log.d("EnswitchClient", "SIPActivity.speakerKey");
        speakerOn = !speakerOn;
        view.setSelected(speakerOn);
        service.toggleSpeaker();
    }

    public void onDigitClick(View view)
    {
        // The button's label is what gets sent, so it must be a digit from 0 to 9, "*" or "#" for
        // the service to map it.
        String dtmf = ((Button)view).getText().toString();
        Log.d("EnswitchClient", "SIPActivity.dtmfKey: " + dtmf);
        service.sendDtmf(dtmf);
    }
}
