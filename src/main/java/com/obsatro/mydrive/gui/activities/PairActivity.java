/*
 * Hosts the pairing screen and swaps one fragment at a time into the content frame, chosen by an
 * integer pairing state. The state comes from the "request_code" extra of the launching or new
 * intent, from a sticky PairingFinishedEvent on the event bus, or from a fragment through
 * showDoneFragment. Each of these paths sets mPairState and then calls loadFragment. The user's
 * answer goes back out as a sticky PairingAcceptedEvent. Sticky registration happens in onCreate,
 * and onDestroy unregisters and denies a question that is still unanswered.
 */
package com.obsatro.mydrive.gui.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.obsatro.commons.events.PairingAcceptedEvent;
import com.obsatro.commons.events.PairingFinishedEvent;
import com.obsatro.commons.notification.NotificationConstant;
import com.obsatro.mydrive.R;
import com.obsatro.mydrive.gui.fragments.tlspairing.PairConnectFragment;
import com.obsatro.mydrive.gui.fragments.tlspairing.PairConnectListener;
import com.obsatro.mydrive.gui.fragments.tlspairing.PairDoneFragment;
import com.obsatro.mydrive.gui.fragments.tlspairing.PairFailedFragment;
import com.obsatro.mydrive.gui.fragments.tlspairing.PairSuccessFragment;
import com.obsatro.mydrive.gui.fragments.tlspairing.PairWaitingFragment;

import de.greenrobot.event.EventBus;

import nl.sylevia.commons.logging.Log;

@Log(tag = "PairActivity")
public class PairActivity extends AppCompatActivity
        implements PairConnectListener, PairDoneFragment.PairDoneListener {

    /**
     * -1 marks "no state"; loadFragment throws IllegalStateException for it, as it does when an
     * intent lacks "request_code".
     */
    private int mPairState = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pairing_screen);
        // The intent's fragment is loaded before sticky registration. A pending
        // PairingFinishedEvent delivered on registering then replaces it with the success or
        // failed fragment.
        processExtraData(getIntent());

        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent because showConnectFragment reads "result" through getIntent(), so
        // a later reload uses the newest extras.
        setIntent(intent);
        processExtraData(intent);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        // If the activity is going down and the user didn't answer the pairing question yet, cancel the pairing.
        if (mPairState == NotificationConstant.ACTION_PAIR_VERIFICATION_CONTENT) {
            denyPairing();
        }

        super.onDestroy();
    }

    private void closeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Cancels by the fixed ID_PAIR_VERIFICATION id, removing the pairing prompt notification
        // once this screen shows the state.
        notificationManager.cancel(NotificationConstant.ID_PAIR_VERIFICATION);
    }

    private void processExtraData(final Intent intent) {
        mPairState = intent.getIntExtra("request_code", -1);
        loadFragment();
        // Close the notification now the pairing activity is shown
        closeNotification();
    }

    private void loadFragment() {
        // Maps each of the four NotificationConstant actions to its fragment; any other value,
        // including the default -1, throws.
        switch (mPairState) {
            case NotificationConstant.ACTION_PAIR_VERIFICATION_ACCEPT: // pairing accepted
                showPairSuccessFragment();
                break;
            case NotificationConstant.ACTION_PAIR_VERIFICATION_DENY: // pairing canceled
                showPairFailedFragment();
                break;
            case NotificationConstant.ACTION_PAIR_VERIFICATION_CONTENT: // waiting for the user to accept the host
                showConnectFragment();
                break;
            case NotificationConstant.ACTION_PAIR_VERIFICATION_WAITING: // waiting
                showWaitingFragment();
                break;
            default:
                throw new IllegalStateException("Unknown pairing state");
        }
    }

    private void showConnectFragment() {
        final Bundle args = new Bundle();
        // Copies the "result" string extra unchanged into the fragment's arguments; it is null
        // when the intent has no such extra.
        args.putString("result", getIntent().getStringExtra("result"));
        final PairConnectFragment fragment = new PairConnectFragment();
        fragment.setArguments(args);

        replaceFragment(fragment);
    }

    private void showPairSuccessFragment() {
        final PairSuccessFragment pairSuccessFragment = new PairSuccessFragment();
        replaceFragment(pairSuccessFragment);
    }

    private void showPairFailedFragment() {
        final PairFailedFragment pairFailedFragment = new PairFailedFragment();
        replaceFragment(pairFailedFragment);
    }

    private void showWaitingFragment() {
        final PairWaitingFragment pairingWaitingFragment = new PairWaitingFragment();
        replaceFragment(pairingWaitingFragment);
    }

    /**
     * Callback from Tls pairing after pairing is finished.
     *
     * @param event Pairing finished event
     */
    public void onEventMainThread(final PairingFinishedEvent event) {
        // Remove the event, so it won't be received when the activity is restarted/recreated.
        EventBus.getDefault().removeStickyEvent(event);

        // An accepted result sets ACCEPT and shows the success fragment; otherwise it sets DENY
        // and shows the failed fragment. Leaving CONTENT here also stops onDestroy from sending a
        // deny.
        if (event.isPairingAccepted()) {
            mPairState = NotificationConstant.ACTION_PAIR_VERIFICATION_ACCEPT;
        } else {
            mPairState = NotificationConstant.ACTION_PAIR_VERIFICATION_DENY;
        }
        loadFragment();
    }

    @Override
    public void showDoneFragment(int state) {
        // The fragment supplies the next state; it must be one of the four handled constants or
        // loadFragment throws.
        mPairState = state;
        loadFragment();
    }

    @Override
    public void registerPairTimeOutReceiver(BroadcastReceiver pairTimeOutReceiver,
            IntentFilter intentFilter) {
        // Registered against this activity's context, so the fragment must unregister through
        // unregisterTimeOutReceiver before the activity goes away.
        registerReceiver(pairTimeOutReceiver, intentFilter);
    }

    @Override
    public void unregisterTimeOutReceiver(BroadcastReceiver pairTimeOutReceiver) {
        // Android throws IllegalArgumentException if this receiver was not registered here first.
        unregisterReceiver(pairTimeOutReceiver);
    }

    @Override
    public void startApplication() {
        // Restricted to this package, so only this app's ACTION_SEND handler receives it. The
        // "StartFromNotification" extra marks that it came from pairing.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("StartFromNotification", "Pairing");
        startActivity(intent);
    }

    @Override
    public void acceptPairing() {
        // Posted sticky so a subscriber that registers after this call still receives the answer.
        EventBus.getDefault().postSticky(new PairingAcceptedEvent(true));
    }

    @Override
    public void denyPairing() {
        EventBus.getDefault().postSticky(new PairingAcceptedEvent(false));
    }

    /**
     * Load next fragment into this activity
     *
     * @param fragment Fragment to be loaded
     */
    private void replaceFragment(Fragment fragment) {

        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment, getTagForFragment(fragment));

        // While the activity is destroyed or finishing, the transaction is built but never
        // committed, so the fragment change is dropped.
        if (!isDestroyed() && !isFinishing()) {

            try {
                fragmentTransaction.commit();
            } catch (IllegalStateException exception) {
                // Rethrows with both lifecycle flags in the message, which helps tell a commit
                // after state saving apart from other causes.
                final String errorMsg =
                        "IllegalStateException in PairActivity.replaceFragment. isDestroyed = "
                                + isDestroyed() + " isFinishing = " + isFinishing();
                throw new IllegalStateException(errorMsg);
            }
        }
    }

    /**
     * Obtain the tag for the fragment to use.
     *
     * @param fragment The fragment to get the tag for.
     * @return String tag
     */
    private static String getTagForFragment(final Fragment fragment) {
        // Uses the fully qualified class name, so every fragment of the same type gets the same
        // tag.
        return fragment.getClass().getName();
    }

}
