/*
 * Tests SIPService provisioning and registration, outgoing and incoming SIP calls, and
 * SIPActivity's in-call controls. startSip turns on usesip and the SIP feature, then starts the
 * shared service and waits until it listens for incoming calls. Calls are driven from the far end
 * through SipAudioCall methods such as farEndAnswers and farEndHangsUp, and through the manager's
 * ringIn. dial and ringIn both wait for the SIPActivity that the service starts and build it.
 * assertClosed checks that a finished screen, once destroyed, leaves no call on the service and
 * the call closed.
 */
package com.tallerix.enswitch.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.sip.SipAudioCall;
import android.net.sip.SipProfile;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.nomado.nnumber.R;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** SIP registration, SIP calls and in-call controls, through the android.net.sip stand-in. */
public class SipJobsTest extends AppTest {
    @Test
    public void sipServiceProvisionsRegistersAndMainToastsIt() throws Exception {
        SIPService service = startSip(true);
        SipProfile profile = service.sipProfile;
        // The profile for the default device includes an explicit port and transport, and its
        // display name and password come from the provisioning data.
        assertEquals("sip:demo101@sip.example.test:5060;transport=UDP", profile.getUriString());
        assertEquals("Reception desk", profile.getDisplayName());
        assertEquals("sip-secret-101", profile.getPassword());
        assertTrue(service.sipManager.isRegistered(profile.getUriString()));
        // MainActivity is up in this test because startSip(true) built it first.
        waitForToast(string(R.string.sip_registered));
    }

    @Test
    public void profileTakesOnlyGivenFieldsAndUnknownDeviceRegistersNothing() throws Exception {
        setDeviceId("999");
        SIPService service = startSip(true);
        // An unknown device gets the server's message plus the contact-admin text, and no profile.
        waitForToast("Unknown device 999. " + string(R.string.sip_contact_admin));
        assertNull(service.sipProfile);

        setDeviceId("359881030314364");
        service.onStartCommand(new Intent(app, SIPService.class), 0, 1);
        waitFor(() -> service.sipProfile != null);
        // This device's data gives no port or display name, so the URI has no port and the display
        // name stays null.
        assertEquals("sip:demo102@sip.example.test", service.sipProfile.getUriString());
        assertNull(service.sipProfile.getDisplayName());
    }

    @Test
    public void sipServiceStopsItselfWithSipOff() {
        SIPService service = sipService;
        // usesip is unset here, so the service returns START_NOT_STICKY and stops itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(app, SIPService.class), 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sipCallDialsWithToneThenAnswerShowsInCallScreen() throws Exception {
        SIPService service = startSip(false);
        // A tap before the service binding connects places no call.
        CallActivity early = Robolectric.buildActivity(CallActivity.class).create().get();
        ((EditText) early.findViewById(R.id.phone_number)).setText("1001");
        early.findViewById(R.id.call).performClick();
        // The early tap left the service without a call.
        assertNull(service.sipAudioCall);
        SIPActivity sip = dial("1001").get();
        SipProfile peer = service.sipAudioCall.getPeerProfile();
        // The dialed number becomes the peer's user name, on the provisioned SIP domain.
        assertEquals("1001@sip.example.test", peer.getUserName() + "@" + peer.getSipDomain());
        assertEquals(string(R.string.call_status_dialing), text(sip, R.id.status));
        assertEquals("1001", text(sip, R.id.callerid));
        // Hold stays disabled until the call is answered.
        assertFalse(sip.findViewById(R.id.hold).isEnabled());
        // The ring tone player is private, so reflection reads it; while dialing it must be
        // playing and looping.
        MediaPlayer tone = ReflectionHelpers.getField(sip, "ringPlayer");
        assertTrue(tone.isPlaying() && tone.isLooping());

        service.sipAudioCall.farEndAnswers();
        waitFor(() -> string(R.string.call_status_active).equals(text(sip, R.id.status)));
        assertTrue(sip.findViewById(R.id.hold).isEnabled());
        assertEquals(View.VISIBLE, sip.findViewById(R.id.timer).getVisibility());
        // Answering stops the tone and shows the call timer.
        assertFalse(tone.isPlaying());
    }

    @Test
    public void farEndBusyErrorOrHangupToastsAndClosesTheCall() throws Exception {
        SIPService service = startSip(false);
        // Indexed by i: 0 is busy, 1 is a failure, 2 is a hang-up after answering.
        int[] toasts = {R.string.dest_busy, R.string.dest_error, R.string.dest_hangup};
        for (int i = 0; i < 3; i++) {
            ActivityController<SIPActivity> sip = dial("1001");
            SipAudioCall call = service.sipAudioCall;
            if (i == 0) call.farEndBusy();
            else if (i == 1) call.farEndFails(-1, "lost");
            else {
                call.farEndAnswers();
                call.farEndHangsUp();
            }
            waitForToast(string(toasts[i]));
            assertClosed(sip, service, call);
        }
    }

    @Test
    public void incomingCallRingsByRingerModeAndGlowPadAnswersOrDeclines() throws Exception {
        SIPService service = startSip(false);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        ActivityController<SIPActivity> sip = ringIn(service);
        SIPActivity screen = sip.get();
        // An incoming caller is shown as its name and number on two lines.
        assertEquals("Front door\n2002", text(screen, R.id.callerid));
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(screen, "ringPlayer")).isPlaying());
        SipAudioCall call = service.sipAudioCall;
        button(screen.findViewById(R.id.glow_pad), "Answer").performClick();
        waitFor(() -> string(R.string.call_status_active).equals(text(screen, R.id.status)));
        assertEquals("Front door\n2002", text(screen, R.id.callerid));
        assertTrue(call.isInCall());
        // A second caller meanwhile is declined; the controls still reach this call.
        SipAudioCall second = service.sipManager.ringIn("Back door", "2003");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isClosed());
        // The declined second call does not replace the active one on the service.
        assertSame(call, service.sipAudioCall);
        assertTrue(call.isInCall());
        sip.pause().stop().destroy();

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        sip = ringIn(service);
        Vibrator vibrator = sip.get().getSystemService(Vibrator.class);
        // In vibrate mode the ringing screen vibrates, and Decline stops it.
        assertTrue(shadowOf(vibrator).isVibrating());
        call = service.sipAudioCall;
        button(sip.get().findViewById(R.id.glow_pad), "Decline").performClick();
        assertClosed(sip, service, call);
        assertFalse(shadowOf(vibrator).isVibrating());

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        sip = ringIn(service);
        // In silent mode no ring player is created, and the phone does not vibrate.
        assertNull(ReflectionHelpers.getField(sip.get(), "ringPlayer"));
        assertFalse(shadowOf(vibrator).isVibrating());
        call = service.sipAudioCall;
        call.farEndHangsUp();
        waitForToast(string(R.string.dest_hangup));
        assertClosed(sip, service, call);
        // Once the screen is gone, nothing keeps nudging its glow pad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // ZERO as the next scheduled time means nothing is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void inCallControlsToggleSendDtmfAndHangUp() throws Exception {
        SIPService service = startSip(false);
        ActivityController<SIPActivity> controller = dial("1001");
        SIPActivity sip = controller.get();
        SipAudioCall call = service.sipAudioCall;
        call.farEndAnswers();
        waitFor(() -> string(R.string.call_status_active).equals(text(sip, R.id.status)));
        int[] ids = {R.id.hold, R.id.mute, R.id.speaker};
        List<Callable<Boolean>> states = List.of(call::isOnHold, call::isMuted, call::isSpeakerMode);
        // Each control is clicked twice, and both its call state and its selected look follow the
        // on state.
        for (int i = 0; i < 3; i++) {
            for (boolean on : new boolean[] {true, false}) {
                View button = sip.findViewById(ids[i]);
                button.performClick();
                assertEquals(on, states.get(i).call());
                assertEquals(on, button.isSelected());
            }
        }
        for (String key : new String[] {"7", "*", "#"}) button(sip.getWindow().getDecorView(), key).performClick();
        // DTMF codes follow SipAudioCall's numbering: digits as themselves, * as 10, # as 11.
        assertEquals(List.of(7, 10, 11), call.getDtmfSent());
        button(sip.getWindow().getDecorView(), string(R.string.hangup)).performClick();
        assertClosed(controller, service, call);
    }

    /** Starts SIPService with usesip on as Android would (MainActivity up first if asked), until it listens for calls. */
    private SIPService startSip(boolean withMain) throws Exception {
        // Both the usesip preference and the SIP VoIP system feature are needed before the service
        // starts.
        prefs.edit().putBoolean("usesip", true).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SIP_VOIP, true);
        SIPService service = sipService;
        if (withMain) Robolectric.buildActivity(MainActivity.class).setup();
        service.onStartCommand(new Intent(app, SIPService.class), 0, 1);
        Intent incoming = new Intent("com.tallerix.enswitch.client.android.INCOMING_CALL");
        // Starting is done once the service keeps its incoming receiver and a receiver for the
        // INCOMING_CALL action is registered.
        waitFor(() -> service.incomingReceiver != null && shadowOf(app).hasReceiverForIntent(incoming));
        return service;
    }

    /** Dials the number on CallActivity's call button and opens the screen the service starts. */
    private ActivityController<SIPActivity> dial(String number) throws Exception {
        CallActivity call = Robolectric.buildActivity(CallActivity.class).setup().get();
        // The overflow menu's container is not shown on the call screen.
        assertFalse(((View) call.findViewById(R.id.overflow_menu).getParent()).isShown());
        ((EditText) call.findViewById(R.id.phone_number)).setText(number);
        call.findViewById(R.id.call).performClick();
        return openSipScreen();
    }

    private ActivityController<SIPActivity> ringIn(SIPService service) throws Exception {
        service.sipManager.ringIn("Front door", "2002");
        return openSipScreen();
    }

    private ActivityController<SIPActivity> openSipScreen() throws Exception {
        Intent[] started = {null};
        // Waits for the next started activity; the one-element array carries it out of the lambda.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The started intent must resolve to SIPActivity before that screen is built from it.
        assertEquals(SIPActivity.class.getName(), app.getPackageManager().resolveActivity(started[0], 0).activityInfo.name);
        return Robolectric.buildActivity(SIPActivity.class, started[0]).setup();
    }

    /** The screen finishes; Android then destroys it, which must leave no call. */
    private void assertClosed(ActivityController<SIPActivity> sip, SIPService service, SipAudioCall call) {
        assertTrue(sip.get().isFinishing());
        sip.pause().stop().destroy();
        assertNull(service.sipAudioCall);
        // The call must be closed and no longer in a call after the screen is destroyed.
        assertTrue(call.isClosed() && !call.isInCall());
    }

    private static String text(SIPActivity sip, int id) {
        return ((TextView) sip.findViewById(id)).getText().toString();
    }
}
