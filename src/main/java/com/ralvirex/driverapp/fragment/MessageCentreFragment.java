/*
 * The fragment runs the message centre: a RecyclerView of past messages, a drop-down list of
 * preset driver messages, and an editor for replying to the one picked from that list. Picking a
 * list item stores its Number in `number` and swaps the "send a message" prompt for the editor and
 * send button. Sending goes through MessageCentreViewModel, whose loading and success LiveData
 * drive the spinner and the empty-state view. Listener registration with MessageController,
 * DriverMessageController and StatusController lasts from onResume to onPause, and the chosen
 * number, editor response and list-open flag are saved to the Bundle and restored in onCreateView.
 */
package com.ralvirex.driverapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.DriverMessageAdapter;
import com.ralvirex.driverapp.adapter.MessageCentreAdapter;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.messages.controllers.DriverMessageController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.util.MessageDbHelper;
import com.ralvirex.driverapp.view.DriverMessageEditText;
import com.ralvirex.driverapp.view.RotateLoading;
import com.ralvirex.driverapp.viewmodel.MessageCentreViewModel;
import com.ralvirex.driverservice.RalvirexDriverMessage;

import java.util.UUID;

public class MessageCentreFragment extends BaseFragment implements MessageController.Listener, StatusController.Listener, DriverMessageController.DriverMessageListener {

    /**
     * Its height caps how far expand slides the list in from.
     */
    private View msgsSize;
    /**
     * Number of the preset message being answered, or null when none is chosen; it is saved as -1
     * when null.
     */
    private Short number;
    private View rootView;
    private View sendAMessageView;
    private View sendBtn;
    private ListView msgsList;
    private View sheath;
    private View msgsLay;
    private RotateLoading loadingView;
    private View messageContainer;
    private View startShiftLay;
    private RecyclerView recyclerView;
    private MessageCentreAdapter mca;
    private DriverMessageAdapter msgAdapter;
    private View noMsgs;
    private DriverMessageEditText msgEdit;
    private MessageCentreViewModel messageCentreViewModel;

    /**
     * Slides v up into place over 150 ms, starting targetHeight pixels below its rest position.
     * For example, a measured height of 800 and a msgsSize height of 500 start it 500 px low.
     */
    public static void expand(final View v, View msgsSize) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = Math.min(v.getMeasuredHeight(), msgsSize.getHeight());

        TranslateAnimation anim = new TranslateAnimation(0, 0, targetHeight, 0);
        anim.setDuration(150);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view becomes VISIBLE only when the animation starts, and the toggle tests
                // exactly this state.
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(anim);
    }

    /**
     * Slides v down by its own measured height over 150 ms.
     */
    public static void collapse(final View v) {

        final int initialHeight = v.getMeasuredHeight();

        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, initialHeight);
        anim.setDuration(150);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The view is set INVISIBLE, not GONE, so it keeps its layout space, and the
                // VISIBLE checks elsewhere read it as closed.
                v.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(anim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_message_centre, container, false);

        // The ViewModel is scoped to this fragment and added as a lifecycle observer, so it
        // receives the fragment's lifecycle events.
        messageCentreViewModel = new ViewModelProvider(this).get(MessageCentreViewModel.class);
        getLifecycle().addObserver(messageCentreViewModel);

        recyclerView = rootView.findViewById(R.id.rvMessageCentreMessages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // With reverse layout, adapter position 0 is drawn at the bottom of the list.
        layoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(layoutManager);
        mca = new MessageCentreAdapter(getActivity());
        loadingView = rootView.findViewById(R.id.loading);
        messageContainer = rootView.findViewById(R.id.llSendMessage);
        View messagesToggle = rootView.findViewById(R.id.messagesToggle);
        sendAMessageView = rootView.findViewById(R.id.etSendAMessage);
        msgsLay = rootView.findViewById(R.id.messagesLayout);
        startShiftLay = rootView.findViewById(R.id.startShiftLayout);
        // Setting a listener makes this layout clickable, so taps on it are consumed and do not
        // reach the views behind it.
        startShiftLay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        noMsgs = rootView.findViewById(R.id.rlNoMessages);

        sheath = rootView.findViewById(R.id.fDriverMessagesSheath);
        // The sheath covers the screen only while the preset list is open. Tapping it closes the
        // list and drops any chosen number.
        sheath.setVisibility(View.GONE);
        sheath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheath.setVisibility(View.GONE);
                collapse(msgsList);
                number = null;
            }
        });
        // The empty state is decided from the stored count before all messages are marked read.
        if (MessageDbHelper.Companion.messageCount() == 0) {
            noMsgs.setVisibility(View.VISIBLE);
        } else {
            noMsgs.setVisibility(View.GONE);
        }
        MessageDbHelper.Companion.markAllAsRead();
        recyclerView.setAdapter(mca);

        msgEdit = rootView.findViewById(R.id.etDriverMessage);
        msgEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {

                boolean handled = false;
                // Only the IME send action is consumed, with the same steps as the send button.
                // Other actions return false and keep their default handling.
                if (EditorInfo.IME_ACTION_SEND == actionId) {
                    sendAMessageView.setVisibility(View.VISIBLE);
                    msgEdit.setVisibility(View.GONE);
                    // sendBtn is assigned further down, but this runs only on a later key action,
                    // after onCreateView has finished.
                    sendBtn.setVisibility(View.GONE);
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });

        sendBtn = rootView.findViewById(R.id.btnSend);
        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendAMessageView.setVisibility(View.VISIBLE);
                msgEdit.setVisibility(View.GONE);
                sendBtn.setVisibility(View.GONE);
                sendMessage();
            }
        });

        msgAdapter = new DriverMessageAdapter(container.getContext(),
                R.layout.list_item_driver_message, R.id.tvDriverMessage);

        msgsSize = rootView.findViewById(R.id.lvDriverMessagesSize);
        msgsList = rootView.findViewById(R.id.lvDriverMessages);
        msgsList.setAdapter(msgAdapter);

        // The tapped message becomes the reply target: its Number is stored, the editor is loaded
        // with it, and the list closes.
        msgsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RalvirexDriverMessage msg = msgAdapter.getItem(position);
                number = msg.Number;
                sendAMessageView.setVisibility(View.GONE);
                msgEdit.setVisibility(View.VISIBLE);
                sendBtn.setVisibility(View.VISIBLE);
                msgEdit.setMessage(msg);
                sheath.setVisibility(View.GONE);
                collapse(msgsList);
            }
        });

        // A fresh start leaves the list closed. The saved flag overrides this only when state is
        // restored.
        boolean m_list_open = false;

        if (savedInstanceState == null) {
            number = null;
            msgEdit.setMessage(null);
        } else {
            // getShort returns the -1 written by onSaveInstanceState when no message was chosen.
            number = savedInstanceState.getShort("number");
            if (number == -1) {
                number = null;
                msgEdit.setMessage(null);
            } else {
                sendAMessageView.setVisibility(View.GONE);
                msgEdit.setVisibility(View.VISIBLE);
                sendBtn.setVisibility(View.VISIBLE);
                String rObj = savedInstanceState.getString("Response");
                // The message is looked up again by its saved number, and the editor is rebuilt
                // with the response text typed before.
                RalvirexDriverMessage msg = DriverMessageController.getMessage(number);
                msgEdit.setup(msg, rObj);
            }
            m_list_open = savedInstanceState.getBoolean("list_open");
        }

        messagesToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Anything other than VISIBLE counts as closed, including the INVISIBLE left by
                // collapse.
                if (msgsList.getVisibility() != View.VISIBLE) {
                    sheath.setVisibility(View.VISIBLE);
                    expand(msgsList, msgsSize);
                } else {
                    sheath.setVisibility(View.GONE);
                    collapse(msgsList);
                    number = null;
                }
            }
        });

        // Restores the open or closed state directly, without animation.
        showDriverMessageList(m_list_open);

        setupObservers();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MessageController.attach(this);
        DriverMessageController.attach(this);
        StatusController.attach(this);
        MessageController.setMessageCentreOpen(true);
        // The list is rebuilt from the controller on each resume, picking up changes made while
        // paused.
        msgAdapter.clear();
        msgAdapter.addAll(DriverMessageController.getDriverMessages());

        messageContainer.setVisibility(DriverMessageController.isEmpty() ? View.GONE : View.VISIBLE);

        // When the driver is not working and the settings do not allow contacting the office at
        // any time, the messaging area is swapped for the start-shift layout. onStatusChanged
        // applies the same rule.
        if (!StatusController.isWorking() && !ApiConfiguration.getDriverSettings().contactOfficeAnyTime()) {
            msgsLay.setVisibility(View.GONE);
            startShiftLay.setVisibility(View.VISIBLE);
        } else {
            msgsLay.setVisibility(View.VISIBLE);
            startShiftLay.setVisibility(View.GONE);
        }

        // A pending message UUID means a send is still in progress, so the activity's loading
        // indicator is restarted and sending stays hidden.
        if (MessageController.getMessageUUID() != null) {
            getBaseActivity().startLoading(MessageController.getMessageUUID());
            sendBtn.setVisibility(View.GONE);
        } else if (msgEdit.getVisibility() == View.VISIBLE) {
            sendBtn.setVisibility(View.VISIBLE);
        } else {
            sendBtn.setVisibility(View.GONE);
        }
        mca.dataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        MessageController.setMessageCentreOpen(false);
        StatusController.remove(this);
        MessageController.remove(this);
        DriverMessageController.remove(this);
        // Pairs with the startLoading call in onResume for the same pending UUID.
        UUID messageUUID = MessageController.getMessageUUID();
        if (messageUUID != null) {
            getBaseActivity().stopLoading(messageUUID);
        }
    }

    // invoked when the activity may be temporarily destroyed, save the instance state here
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The views may be null if state is saved before onCreateView ran, so each is checked
        // before it is read.
        if (msgsList != null) {
            outState.putBoolean("list_open", msgsList.getVisibility() == View.VISIBLE);
        }
        // A null selection is written as -1, because a Bundle short cannot hold null.
        outState.putShort("number", number == null ? -1 : number);
        if (msgEdit != null) {
            outState.putString("Response", msgEdit.getResponse());
        }
    }

    /**
     * Shows or hides the preset list without animation, and acts only when the state really
     * changes. Hiding uses INVISIBLE, like collapse.
     */
    private void showDriverMessageList(boolean show) {
        if (show) {
            if (msgsList.getVisibility() != View.VISIBLE) {
                sheath.setVisibility(View.VISIBLE);
                msgsList.setVisibility(View.VISIBLE);
            }
        } else {
            if (msgsList.getVisibility() == View.VISIBLE) {
                sheath.setVisibility(View.GONE);
                msgsList.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void sendMessage() {
        send();
        // Callers have already hidden the editor, so closing the list returns the screen to its
        // idle layout.
        showDriverMessageList(false);
    }

    private void setupObservers() {
        // Observing with the view lifecycle owner stops updates when the view is destroyed.
        messageCentreViewModel.getLoading().observe(getViewLifecycleOwner(), this::onLoadingChanged);
        messageCentreViewModel.getSuccessState().observe(getViewLifecycleOwner(), this::onSendFinished);
    }

    /**
     * Nothing is sent when the editor reports no text to send. Otherwise the editor's message
     * Number, its response and the text go to the ViewModel.
     */
    private void send() {
        String message = msgEdit.messageToSend();
        if (message == null) {
            return;
        }
        messageCentreViewModel.sendMessage(msgEdit.getMessage().Number, msgEdit.getResponse(), message);
    }

    @Override
    public void onNewMessage() {
        // A new message means the list can no longer be empty.
        noMsgs.setVisibility(View.GONE);
        mca.dataSetChanged();
    }

    /**
     * Returns true when the back press was consumed here. While a send is loading, back is always
     * consumed, even with forceBack. Otherwise, unless forceBack is set, it first closes an open
     * list, then cancels a chosen reply, and only then hides the keyboard and returns false.
     */
    public boolean onBackPressed(boolean forceBack) {
        // Boolean.TRUE.equals treats a null loading value as not loading.
        if (Boolean.TRUE.equals(messageCentreViewModel.getLoading().getValue())) {
            return true;
        }

        if ((msgsList.getVisibility() == View.VISIBLE) && !forceBack) {
            showDriverMessageList(false);
            return true;
        } else if ((number != null) && !forceBack) {
            sendAMessageView.setVisibility(View.VISIBLE);
            msgEdit.setVisibility(View.GONE);
            sendBtn.setVisibility(View.GONE);
            msgEdit.setMessage(null);
            number = null;
            return true;
        } else { //hide the keyboard if it is accepting text
            // Keyboard hiding uses the list's window token, and only when the keyboard is
            // currently accepting text.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if ((imm != null) && (imm.isAcceptingText())) {
                imm.hideSoftInputFromWindow(msgsList.getWindowToken(), 0);
            }
            return false;
        }
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onDriverMessagesChanged() {
        msgAdapter.clear();
        msgAdapter.addAll(DriverMessageController.getDriverMessages());
        msgAdapter.notifyDataSetChanged();
        if (DriverMessageController.isEmpty()) {
            messageContainer.setVisibility(View.GONE);
        } else {
            messageContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStatusChanged() {
        if (!StatusController.isWorking() && !ApiConfiguration.getDriverSettings().contactOfficeAnyTime()) {
            msgsLay.setVisibility(View.GONE);
            startShiftLay.setVisibility(View.VISIBLE);
        } else {
            msgsLay.setVisibility(View.VISIBLE);
            startShiftLay.setVisibility(View.GONE);
        }
    }

    private void onLoadingChanged(Boolean isLoading){
        // The send button is disabled and hidden while loading. When loading ends it is re-enabled
        // but not made visible again here.
        sendBtn.setEnabled(!isLoading);
        if(isLoading){
            loadingView.start();
            noMsgs.setVisibility(View.GONE);
            sendBtn.setVisibility(View.GONE);
        } else {
            loadingView.stop();
        }
    }

    private void onSendFinished(int successState){
        // The list and the empty state are refreshed from the stored message count after any send
        // result; successState is not examined.
        mca.dataSetChanged();
        if (MessageDbHelper.Companion.messageCount() == 0) {
            noMsgs.setVisibility(View.VISIBLE);
        } else {
            noMsgs.setVisibility(View.GONE);
        }
    }
}
