/*
 * Shows a one-on-one chat with the contact whose uid arrives as the "chatUid" intent extra. It
 * pages stored messages into a shared list that backs the message adapter, and it fetches older
 * history from the server. Control runs onCreate → readIntentExtras → initViews, then either
 * through an option request or straight to openChatByUid, which ends in uiHandler case 5. That
 * case opens the session, loads the local page and requests the server page. HTTP responses come
 * in through onReponse and are routed by request id to workHandler (parse and store) or uiHandler
 * (screen updates); both handlers are bound to the main looper because the activity builds them.
 * Outgoing messages go through appendMessage to the chat session, and their delivery results come
 * back as contact events.
 */
package com.belvinix.activity.message;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.belvinix.R;
import com.belvinix.activity.BaseActivity;
import com.belvinix.activity.Enter;
import com.belvinix.activity.profile.ShowProfileNewActivity;
import com.belvinix.service.AppServices;
import com.belvinix.service.chat.ChatContact;
import com.belvinix.service.chat.ChatContactManager;
import com.belvinix.service.chat.ChatItem;
import com.belvinix.service.chat.ChatListItem;
import com.belvinix.service.chat.ContactEventDispatcher;
import com.belvinix.service.chat.ContactEventListener;
import com.belvinix.service.event.EventListener;
import com.belvinix.service.http.ResponseListener;
import com.belvinix.util.AppUtils;
import com.belvinix.util.ChatDatabase;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.NetworkUtil;
import com.belvinix.widget.FaceRelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 聊天消息主面板
 * 将和单个用户的消息用一个session来管理。
 */
public class ChatMain extends BaseActivity implements View.OnClickListener, View.OnTouchListener, ResponseListener, ContactEventListener, EventListener {
    private Button sendButton;
    private ImageButton backButton, profileButton, faceButton;
    private ImageView maleFirstHint, femaleFirstHint, editorFirstHint;
    private LinearLayout emptyMsgLayout, feedbackWriteLayout;
    private EditText inputBox, hiddenInputBox;
    private ListView listView = null;
    private PullToRefreshListView messageListView = null;
    private TextView titleView = null;
    private FaceRelativeLayout faceLayout;
    /**
     * The same instance as this; it is handed to the adapter so rows can reach the activity.
     */
    private ChatMain hostActivity;
    /**
     * Set only by openChat. While it is null, sendText, sendTemplateReply and showAvatarGuide do
     * nothing.
     */
    private ChatListItem currentContact;
    /**
     * Created in openChat and reset to null by onNewIntent. Loading, sending, refreshing and
     * deleting are all skipped while it is null.
     */
    private ChatContact chatSession;
    private MessageAdapter messageAdapter;
    private ChatDatabase messageStore;

    private Context context;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Each field holds the id returned by hs.request for one kind of call. onReponse compares the
     * incoming id with each one, using equals, to decide how to handle the body.
     */
    private Object complainRequestId, deleteRequestId, chatRequestId, userInfoRequestId, optionRequestId, sysListRequestId, canChatRequestId, sysReadRequestId;

    private Object readRequestId;

    /**
     * Stays true until checkAutoGuide runs. uiHandler case 14 reads it, together with arg1, to
     * choose between the first-message guide check and keeping the scroll position.
     */
    public boolean firstLoad = true;
    /**
     * qUid is set only from the option response, and sendTemplateReply compares it with the
     * current user's uid to choose a template set. The four option strings and sourceContent must
     * all be non-empty before a template can be sent.
     */
    private String chatUid = "", nickName = "", qUid = "", sourceContent, optionKey, optionValue, myOptionKey, myOptionValue;
    private String qids;
    /**
     * 0 makes hint type 1 show the female hint image; any other value shows the male one. It is
     * filled from the contact info in uiHandler case 5.
     */
    private int chatSex = 0;//对话对象性别

    private ArrayList<ChatItem> chatItems = new ArrayList<ChatItem>();

    /**
     * pageIndex counts local pages already shown and is advanced in uiHandler case 14. loadedPages
     * counts server pages stored and sets the server offset. The same pageSize of 15 is used for
     * both.
     */
    private int pageIndex = 0, loadedPages = 0, pageSize = 15, defaultPageSize = 15;

    /**
     * loadMessages starts again from local page 0 only once, after a server page has been stored
     * (hasNewMessages) while needReset is still true. That lets fresh server data replace whatever
     * was paged in from the local store before it arrived.
     */
    private boolean needReset = true, hasNewMessages = false;

    private String selfUid = "";

    /**
     * finishChat opens the main tab when this is 4. onNewIntent resets it to 0.
     */
    private int fromSource = 0;//入口来源

    /**
     * The value comes from the is_can_chat response in workHandler case 4. sendText also blocks
     * -1. The default -100 and any value it does not list let sending go ahead.
     */
    private int allowStatus = -100;//能否进行对话，-100默认，1性取向不同，2资料加黑，3对方账号已关闭，5对方在你的黑名单中

    /**
     * True from the moment a template is sent until the next item-update event reaches uiHandler
     * case 6. While it is true, workHandler case 3 skips maybeSendTemplateReply. onNewIntent and
     * finishChat clear it too.
     */
    private boolean awaitingAutoReply = false;

    /**
     * 已删除的消息
     */
    protected ArrayList<String> deletedIds = new ArrayList<String>();

    /**
     * Message ids passed to the latest markRead call. When the read request answers, each id is
     * marked read in the contact manager and the list is emptied.
     */
    protected ArrayList<String> unreadIds = new ArrayList<String>();

    /**
     * 接收界面更新的广播
     */
    protected BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isUpdate = intent.getExtras().getBoolean("update");
            if (isUpdate) {
                refreshMessages();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_main);
        this.hostActivity = this;
        this.context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        if (um.getCurrentUser() == null) {
            finishChat();
        } else {
            selfUid = um.getCurrentUser().uid;
            messageStore = ChatDatabase.getInstance(context, selfUid);
            readIntentExtras();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        pageIndex = 0;
        chatItems = new ArrayList<ChatItem>();
        firstLoad = true;
        needReset = true;
        hasNewMessages = false;
        awaitingAutoReply = false;
        nickName = "";
        allowStatus = -100;
        fromSource = 0;
        optionKey = null;
        optionValue = null;
        myOptionKey = null;
        myOptionValue = null;
        sourceContent = null;
        qids = null;
        loadedPages = 0;
        chatSession = null;
        messageAdapter.clear();
        unregisterListeners();
        readIntentExtras();
    }

    //读取intent的参数
    public void readIntentExtras() {
        if (getIntent().hasExtra("chatUid")) {
            chatUid = getIntent().getStringExtra("chatUid");
        }
        if (getIntent().hasExtra("nickName")) {
            nickName = getIntent().getStringExtra("nickName");
        }
        if (getIntent().hasExtra("from")) {
            fromSource = getIntent().getIntExtra("from", 0);
        }
        if (getIntent().hasExtra("qids")) {
            qids = getIntent().getStringExtra("qids");
        }
        if (getIntent().hasExtra("option_key")) {
            optionKey = getIntent().getStringExtra("option_key");
        }
        if (getIntent().hasExtra("option_value")) {
            optionValue = getIntent().getStringExtra("option_value");
        }
        if (getIntent().hasExtra("myoption_key")) {
            myOptionKey = getIntent().getStringExtra("myoption_key");
        }
        if (getIntent().hasExtra("myoption_value")) {
            myOptionValue = getIntent().getStringExtra("myoption_value");
        }
        if (getIntent().hasExtra("content")) {
            sourceContent = getIntent().getStringExtra("content");
        }

        if (chatUid == null || CommonUtils.isEmpty(chatUid)) {
            finishChat();
        } else {
            Log.i("chat-debug", "chatmain-当前聊天对象:" + chatUid + "|qid:" + qids);
            initViews();
        }
    }

    /**
     * Binds views and listeners, builds a new adapter that receives uiHandler, and then starts
     * loading the contact. It clears the unread push counter for this user and cancels the
     * notification with id 1.
     */
    public void initViews() {
        messageListView = (PullToRefreshListView) findViewById(R.id.chat_message_showbox);
        sendButton = (Button) findViewById(R.id.btn_setting_msg);
        faceButton = (ImageButton) findViewById(R.id.btn_setting_msg_face);
        backButton = (ImageButton) findViewById(R.id.header_btn_left);
        inputBox = (EditText) findViewById(R.id.setting_msg_txtbox);
        hiddenInputBox = (EditText) findViewById(R.id.setting_msg_txtbox_hide);
        inputBox.setHint("说点什么吧...");
        titleView = (TextView) findViewById(R.id.header_text_center);
        profileButton = (ImageButton) findViewById(R.id.header_btn_right2);
        maleFirstHint = (ImageView) findViewById(R.id.oppositeFirst_he);
        femaleFirstHint = (ImageView) findViewById(R.id.oppositeFirst_she);
        editorFirstHint = (ImageView) findViewById(R.id.editorFirst);
        emptyMsgLayout = (LinearLayout) findViewById(R.id.emptyMsgBox);
        feedbackWriteLayout = (LinearLayout) findViewById(R.id.setting_feedback_write_box);
        faceLayout = (FaceRelativeLayout) findViewById(R.id.FaceRelativeLayout);
        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
        profileButton.setImageDrawable(getResources().getDrawable(R.drawable.button_globaltop_profile));
        profileButton.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
        if (!"".equals(nickName)) {
            titleView.setText(nickName);
        }
        // The uid "10001" is the system-message conversation, handled with the sys type and
        // listsys calls. It gets no face panel, no profile button and no can-chat check.
        if (chatUid.equals("10001")) {
            faceLayout.setVisibility(View.GONE);
            profileButton.setVisibility(View.GONE);
        }

        //pull to refresh
        messageListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Only pulling from the start is enabled. Each pull runs requestMessages to fetch the next
        // older server page, and that request in turn pages the local store.
        messageListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                requestMessages();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });

        // Any focus change, gained or lost, runs state 4. That state may show the avatar prompt
        // and then hides the first-message overlays.
        inputBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (faceLayout.getFaceLayerShowStatus()) {
                        faceLayout.hideFaceView();
                    }
                }
                setBottomBarState(4);
            }
        });

        // Any edit hides the first-message overlays.
        inputBox.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                setBottomBarState(3);
            }
        });

        // The face panel writes cartoon faces into this hidden box and raises its cartoon flag.
        // The face is sent as type 2, which empties the hidden box. That empty edit fires this
        // watcher again, but with length 0, so nothing is sent twice before the flag is cleared.
        hiddenInputBox.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (faceLayout.getCartoonFaceInStatus() && s.length() > 0) {
                    String content = hiddenInputBox.getText().toString().trim();
                    if (!CommonUtils.isEmpty(content)) {
                        sendText(content, 2);
                    }
                    faceLayout.setCartoonFaceInStatus(false);
                }
            }
        });

        listView = messageListView.getRefreshableView();

        // The adapter posts row actions to uiHandler as cases 300 and 301, and those cases index
        // chatItems by row position.
        messageAdapter = new MessageAdapter(hostActivity);
        messageAdapter.setHandler(uiHandler);
        listView.setAdapter(messageAdapter);
        listView.setDividerHeight(0);
        // With question ids, the option request runs first, and workHandler case 5 then calls
        // openChatByUid whether or not it succeeds. Without them the contact is opened at once.
        if (qids != null && !CommonUtils.isEmpty(qids)) {
            requestOptions(qids);
        } else {
            openChatByUid(chatUid);
        }
        if (!chatUid.equals("10001")) {
            checkCanChat();
        }
        registerUpdateReceiver();
        // markSystemRead only sends a request when chatUid is "10001".
        this.markSystemRead(this.chatUid);
        String myKey = "unreadPushMsgnum_" + selfUid;
        prefsEditor.putInt(myKey, 0);
        prefsEditor.commit();
        NotificationManager mNotiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotiManager.cancel(1);
    }

    public void markSystemRead(String uid) {
        if (uid != null && uid.equals("10001")) {
            StringBuilder sb = new StringBuilder();
            sb.append("mod=msg&func=set_onread");
            sb.append("&type=sys");

            sysReadRequestId = hs.request(this, new String[]{"cmiajax/?", sb.toString()}, null, "REQUEST_TYPE_DATA",
                    "SERVER_TYPE_NORMAL");
        }
    }

    /**
     * Online, this asks the server for the page after the loadedPages already stored, and the
     * response goes to workHandler case 3 (chat) or case 6 (system). Offline or logged out, it
     * shows the next local page with loadMessages(0) instead.
     */
    public void requestMessages() {
        if (um.getCurrentUser() != null && NetworkUtil.isNetworkAvailable(context)) {
            if (chatUid.equals("10001")) {
                // System list pages are numbered from 1, so a loadedPages of 0 is sent as page 1.
                loadedPages = loadedPages <= 0 ? 1 : loadedPages;
                sysListRequestId = hs.request(this, new String[]{"cmiajax/?", "mod=msg&func=listsys&type=sys&page=" + loadedPages + "&pageSize=" + pageSize}, null,
                        "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
            } else {
                // Example: with loadedPages 2 and pageSize 15 and contact uid U, the form reads
                // {"start":"30","limit":"15","oid":"U","type":0}.
                String form = "{" + "\"start\""+':'+"\""+loadedPages * pageSize+"\""+','+
                                    "\"limit\""+':'+"\""+pageSize+"\""+','+
                                    "\"oid\""+':'+"\""+chatUid+"\""+','+
                                    "\"type\""+':'+0+
                               "}";
                chatRequestId = hs.request(this, new String[]{"cmiajax/?", "mod=chat&func=report_chat_msg&form=" + form}, null, "REQUEST_TYPE_DATA",
                        "SERVER_TYPE_NORMAL");
            }
        } else {
            loadMessages(0);
        }
    }

    //注册界面更新广播
    private void registerUpdateReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvinix.activity.message.chatmain");
        context.registerReceiver(updateReceiver, intentFilter);
    }

    /**
     * The response is parsed in workHandler case 5, which fills the option and template fields
     * before opening the chat.
     */
    private void requestOptions(String qid) {
        String myUid = this.um.getCurrentUser().uid;
        String chatUid = this.chatUid;
        optionRequestId = hs.request(this, new String[]{"cmiajax/?", "mod=question&func=get_option_by_uids&qid=" + qid + "&uid=" + myUid +
                "&to_uid=" + chatUid}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    private void checkCanChat() {
        if (!CommonUtils.isEmpty(selfUid)) {
            // Example: contact uid U gives the form {"touid":"U"}. The answer sets allowStatus in
            // workHandler case 4.
            String form = "{"+ "\"touid\"" + ':' +"\"" + chatUid + "\"" +"}";
            canChatRequestId = hs.request(this, new String[]{"cmiajax/?", "mod=chat&func=is_can_chat&form=" + form}, null,
                    "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
        }
    }

    //没有聊天记录
    private void maybeSendTemplateReply() {
        ChatContactManager chatRepository = AppServices.getInstance(getApplicationContext()).getChatContactManager();
        ChatContact contact = chatRepository.getChatContact(chatUid);
        if (contact == null && !chatUid.equals("10001") && chatRepository.getMessageCount(chatUid) <= 0) {
            sendTemplateReply();
        }
    }

    //类型2：聊天记录只有一条时检查引导
    private void checkAutoGuide(int type) {
        ChatContactManager chatRepository = AppServices.getInstance(getApplicationContext()).getChatContactManager();
        boolean isguide = true;
        if (chatUid != null) {
            isguide = chatRepository.isGuideShown(chatUid);
        }
        switch (type) {
            case 2:
                if (firstLoad && pageIndex == 0 && chatItems.size() == 1 && !isguide) {
                    chatRepository.setGuideShown(chatUid);
                    ChatItem myItem = chatItems.get(0);
                    String content = myItem.getContent();
                    // Splits on the opening corner bracket to get the text before it, and on the
                    // closing one to make sure text exists on both sides. Example: "关于「A」B" gives
                    // matchStr "关于", and the second split gives "关于「A" and "B", so isOk is true.
                    String[] cutContent = content.split("\\" + "\u300C");
                    String[] testContent = content.split("\\" + "\u300D");
                    String matchStr = null;
                    if (cutContent.length >= 1) {
                        matchStr = cutContent[0];
                    }
                    boolean isOk = false;
                    if (testContent.length > 1) {
                        if (!CommonUtils.isEmpty(testContent[0]) && !CommonUtils.isEmpty(testContent[1])) {
                            isOk = true;
                        }
                    }
                    // Direction 1 is an incoming message here, as opposed to the 2 set on outgoing
                    // items. A matchStr of "" accepts content that starts with the bracket.
                    if (myItem.getDirection() == 1 && isOk) {
                        if (matchStr.equals("咱俩在")
                            || matchStr.equals("那个……") || matchStr.equals("那个......") || matchStr.equals("咱俩都回答了") || matchStr.equals("关于")
                            || matchStr.equals("") || matchStr.equals("我看到你回答了") || matchStr.equals("我看到你出了")
                            || matchStr.equals("如果我告诉你，")) {
                            setBottomBarState(1);
                        }
                    }
                }
                break;
        }
        firstLoad = false;
    }

    /**
     * States 1 and 2 show an overlay and attach touch listeners to the list and input area, so the
     * next touch runs state 3 through onTouch. State 3 hides every overlay. State 4 first runs the
     * avatar prompt.
     */
    private void setBottomBarState(int type) {
        if (type == 1 || type == 2) {
            messageListView.setOnTouchListener(this);
            feedbackWriteLayout.setOnTouchListener(this);
            emptyMsgLayout.setOnTouchListener(this);
            faceButton.setOnTouchListener(this);
            sendButton.setOnTouchListener(this);
            inputBox.setOnTouchListener(this);
        }
        switch (type) {
            case 1:
                emptyMsgLayout.setVisibility(View.VISIBLE);
                if (this.chatSex == 0) {
                    maleFirstHint.setVisibility(View.GONE);
                    femaleFirstHint.setVisibility(View.VISIBLE);
                } else {
                    femaleFirstHint.setVisibility(View.GONE);
                    maleFirstHint.setVisibility(View.VISIBLE);
                }
                editorFirstHint.setVisibility(View.GONE);
                break;
            case 2:
                emptyMsgLayout.setVisibility(View.VISIBLE);
                maleFirstHint.setVisibility(View.GONE);
                femaleFirstHint.setVisibility(View.GONE);
                editorFirstHint.setVisibility(View.VISIBLE);
                break;
            // There is no break here, so state 4 goes on to state 3 and the overlays are hidden
            // after the prompt.
            case 4:
                showAvatarGuide();
            case 3:
                emptyMsgLayout.setVisibility(View.GONE);
                editorFirstHint.setVisibility(View.GONE);
                maleFirstHint.setVisibility(View.GONE);
                femaleFirstHint.setVisibility(View.GONE);
                break;
        }
    }

    //没头像弹个提示
    private void showAvatarGuide() {
        if (currentContact != null) {
            String key = "chatAvatarGuide_" + selfUid + "_" + chatUid;
            boolean isShow = prefs.getBoolean(key, true);
            int isCheckupAvatar = um.getCurrentUser().avatar.indexOf("default_");
            if (isShow && (currentContact.avatarStatus == 2 ||
                           currentContact.avatarStatus == 1) && isCheckupAvatar > 0) {
                Handler gdHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            String uid = um.getCurrentUser().uid;
                            prefsEditor.putInt("which_" + uid, 4);
                            prefsEditor.putBoolean("chatUploadAvatar_" + uid, true);
                            prefsEditor.commit();
                            Intent maintabIntent = new Intent(context, Enter.class);
                            maintabIntent.putExtra("pushName", "MainTab");
                            startActivity(maintabIntent);
                            finish();
                        }

                    }
                };
                AppUtils.showConfirmDialog(context, "这年头无图无真相的想搭讪成功很难啊！上传个头像再聊吧", 3, gdHandler);
                prefsEditor.putBoolean(key, false);
                prefsEditor.commit();
            }
        }
    }

    //isCheckFirst为1时，首次载入后检查引导
    private synchronized void loadMessages(int isCheckFirst) {
        if (chatSession != null) {
            if (needReset && hasNewMessages) {
                needReset = false;
                pageIndex = 0;
                chatItems = new ArrayList<ChatItem>();
            }

            // pageIndex is advanced only in uiHandler case 14, after the posted message runs. A
            // second call before then reads the same page, and the id check drops the repeats.
            List<ChatItem> loaded = chatSession.loadChatItems(pageIndex, pageSize);
            if (loaded.size() > 0) {
                List<ChatItem> newItems = new ArrayList<ChatItem>();
                StringBuilder sb = new StringBuilder();
                if (this.chatItems.size() > 0) {
                    for (int i = 0; i < loaded.size(); i++) {
                        boolean isHave = false;
                        for (int j = 0; j < chatItems.size(); j++) {
                            if (loaded.get(i).getId() == chatItems.get(j).getId()) {
                                isHave = true;
                            }
                        }
                        if (!isHave) {
                            newItems.add(loaded.get(i));
                        }
                    }
                } else {
                    newItems = loaded;
                }
                if (newItems.size() > 0) {
                    chatItems.addAll(0, newItems);
                    for (int k = 0; k < newItems.size(); k++) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        unreadIds.add(newItems.get(k).getMsgId());
                        sb.append(newItems.get(k).getMsgId());
                    }
                }
                if (sb.length() > 0) {
                    this.markRead(sb.toString());
                }
                messageAdapter.setItems(chatItems);
                Message msg = uiHandler.obtainMessage();
                msg.what = 14;
				msg.obj = newItems.size();
                msg.arg1 = isCheckFirst;
                uiHandler.sendMessage(msg);
            } else {
                uiHandler.sendEmptyMessage(15);
            }
        }
    }

    /**
     * Reloads from offset 0 as many items as the pages shown so far. Example: pageIndex 2 and
     * pageSize 15 load 45 items. chatItems is cleared just before the check, so the else branch
     * takes every loaded item and sends all their message ids to markRead.
     */
    private synchronized void refreshMessages() {
        if (chatSession != null) {
            List<ChatItem> loaded = chatSession.loadChatItems(0, (pageIndex + 1) * pageSize);
            if (loaded.size() > 0) {
                chatItems.clear();
                List<ChatItem> newItems = new ArrayList<ChatItem>();
                StringBuilder sb = new StringBuilder();
                if (this.chatItems.size() > 0) {
                    for (int i = 0; i < loaded.size(); i++) {
                        boolean isHave = false;
                        for (int j = 0; j < chatItems.size(); j++) {
                            if (loaded.get(i).getId() == chatItems.get(j).getId()) {
                                isHave = true;
                            }
                        }
                        if (!isHave) {
                            newItems.add(i, loaded.get(i));
                        }
                    }
                } else {
                    newItems = loaded;
                }
                if (newItems.size() > 0) {
                    chatItems.addAll(0, newItems);
                    for (int k = 0; k < newItems.size(); k++) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }
                        unreadIds.add(loaded.get(k).getMsgId());
                        sb.append(loaded.get(k).getMsgId());
                    }
                }
                if (sb.length() > 0) {
                    this.markRead(sb.toString());
                }
                messageAdapter.setItems(chatItems);
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    //举报该消息
    private void reportMessage(String mid) {
        String chatUid = this.chatUid;
        complainRequestId = hs.request(this, new String[]{"cmiajax/?", "mod=police&func=add_complain&target_uid=" + chatUid +
                "&tagget_id=" + mid + "&sort_key=40&black=1"}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    //更新系统消息的last message
    public void updateSysLastMessage() {
        ChatContactManager chatRepository = AppServices.getInstance(context).getChatContactManager();
        ChatItem ciLast = chatRepository.getLatestItem("10001");
        chatRepository.updateLastMsg("10001", ciLast.getContent(), ciLast.getTime());
    }

    //删除聊天记录
    public void deleteMessage(String msgId, int position, String msgType) {
        String del_id = this.removeMessageAt(position);
        if (!CommonUtils.isEmpty(del_id)) {
            deletedIds.add(del_id);
        }
        String contactUid = this.currentContact.uid;
        deleteRequestId = hs.request(this, new String[]{"cmiajax/?", "mod=msg&func=del_msg&type=" + msgType + "&oid=" + contactUid +
                "&iid=" + msgId}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_btn_left:
                finishChat();
                break;
            case R.id.header_btn_right2:
                uiHandler.sendEmptyMessage(302);
                // When the chat was opened from a profile (extra "source" equal to "profile"), the
                // profile button returns by closing this chat instead of opening another profile.
                if ("profile".equals(getIntent().getStringExtra("source"))) {
                    finish();
                } else {
                    Intent profileInten = new Intent(context, ShowProfileNewActivity.class);
                    profileInten.putExtra("uid", chatUid);
                    profileInten.putExtra("from", "1");
                    profileInten.putExtra("fromChat", "1");
                    startActivity(profileInten);
                }
                break;
            case R.id.btn_setting_msg:
                String content = inputBox.getText().toString().trim();
                sendText(content, 1);
                break;
        }
    }

    /**
     * faceLayout is checked because this can run from onCreate or readIntentExtras before any view
     * is bound. With fromSource 4 it opens the main tab with which=3 before closing.
     */
    public void finishChat() {
        if (faceLayout != null) {
            faceLayout.hideFaceView();
            uiHandler.sendEmptyMessage(302);
        }
        if (fromSource == 4) {
            Intent mbIntent = new Intent(context, Enter.class);
            mbIntent.putExtra("pushName", "MainTab");
            mbIntent.putExtra("which", 3);
            startActivity(mbIntent);
        }
        finish();
        awaitingAutoReply = false;
    }

    /**
     * type 1 sends from the main box and type 2 from the hidden cartoon box, and type picks which
     * box to clear afterwards. The new item is outgoing (direction 2) with status 1000, msgId "0"
     * and id 0. refreshSentStatus later replaces items with status 1000 by their stored copies.
     * Without a session nothing is sent and the box keeps its text.
     */
    public void sendText(String content, int type) {
        if (currentContact != null) {
            if (allowStatus == -1) {
                AppUtils.showToast(context, "暂时无法与其聊天");
            } else if (allowStatus == 1) {
                AppUtils.showToast(context, "性取向不同，暂时无法与其聊天");
            } else if (allowStatus == 2) {
                AppUtils.showToast(context, "资料加黑，暂时无法与其聊天");
            } else if (allowStatus == 3) {
                AppUtils.showToast(context, "对方账号已关闭，无法与其聊天");
            } else if (allowStatus == 5) {
                AppUtils.showToast(context, "对方在你的黑名单中，无法与其聊天");
            } else {
                if (!"".equals(content) && content != null) {
                    ChatItem item = new ChatItem();
                    item.setContent(content);
                    item.setDirection(2);
                    item.setTime(String.valueOf(System.currentTimeMillis()));
                    item.setContactUid(currentContact.uid);
                    item.setMimeType("text/plain");
                    item.setStatus(1000);
                    item.setMsgId("0");
                    item.setId(0);
                    if (chatSession != null) {
                        appendMessage(item, true);
                        if (type == 2) {
                            hiddenInputBox.setText("");
                        } else {
                            inputBox.setText("");
                        }
                    }
                } else {
                    AppUtils.showToast(this, getResources().getString(R.string.please_input_content));
                }
            }
        }
    }

    /**
     * Template strings come from preferences as "|"-separated lists. The withJudge set is used
     * unless qUid is the current user. The "same" set is used when both option keys match, and the
     * man set when the user's sex is "1". An unset preference reads "", which splits into one
     * empty element, so the pick is empty and nothing is sent.
     */
    public void sendTemplateReply() {
        if (currentContact != null && !CommonUtils.isEmpty(optionKey) && !CommonUtils.isEmpty(optionValue) && !CommonUtils.isEmpty(myOptionKey)
            && !CommonUtils.isEmpty(myOptionValue) && !CommonUtils.isEmpty(sourceContent)) {
            String answer_diff_man_msg_str = prefs.getString("template_answer_diff_man_msg_withJudge", "");
            String answer_diff_woman_msg_str = prefs.getString("template_answer_diff_woman_msg_withJudge", "");
            String answer_same_man_msg_str = prefs.getString("template_answer_same_man_msg_withJudge", "");
            String answer_same_woman_msg_str = prefs.getString("template_answer_same_woman_msg_withJudge", "");
            if (qUid.equals(um.getCurrentUser().uid)) {
                answer_diff_man_msg_str = prefs.getString("template_answer_diff_man_msg", "");
                answer_diff_woman_msg_str = prefs.getString("template_answer_diff_woman_msg", "");
                answer_same_man_msg_str = prefs.getString("template_answer_same_man_msg", "");
                answer_same_woman_msg_str = prefs.getString("template_answer_same_woman_msg", "");
            }
            String[] template_answer_diff_man_msg = answer_diff_man_msg_str.split("\\|");
            String[] template_answer_diff_woman_msg = answer_diff_woman_msg_str.split("\\|");
            String[] template_answer_same_man_msg = answer_same_man_msg_str.split("\\|");
            String[] template_answer_same_woman_msg = answer_same_woman_msg_str.split("\\|");
            StringBuilder sb = new StringBuilder();
            String sendMsgInfo = "";

            if (optionKey.equals(myOptionKey)) {
                if (um.getCurrentUser().sex.equals("1")) {
                    int indexNum = template_answer_same_man_msg.length;
                    if (indexNum > 0) {
                        // Picks a random index in 0..n-1. Example: n = 3 gives Math.random()*3 in
                        // [0,3), which truncates to 0, 1 or 2.
                        int bgi = (int) (Math.random() * indexNum);
                        sendMsgInfo = template_answer_same_man_msg[bgi];
                    }
                } else {
                    int indexNum = template_answer_same_woman_msg.length;
                    if (indexNum > 0) {
                        int bgi = (int) (Math.random() * indexNum);
                        sendMsgInfo = template_answer_same_woman_msg[bgi];
                    }
                }
                if (!CommonUtils.isEmpty(sendMsgInfo)) {
                    // For matching answers the template is filled with the question text and the
                    // user's own option value.
                    String lastSendMsgInfo = AppUtils.format(sendMsgInfo, sourceContent, myOptionValue);
                    sb.append(lastSendMsgInfo);
                }
            } else {
                if (um.getCurrentUser().sex.equals("1")) {
                    int indexNum = template_answer_diff_man_msg.length;
                    if (indexNum > 0) {
                        int bgi = (int) (Math.random() * indexNum);
                        sendMsgInfo = template_answer_diff_man_msg[bgi];
                    }
                } else {
                    int indexNum = template_answer_diff_woman_msg.length;
                    if (indexNum > 0) {
                        int bgi = (int) (Math.random() * indexNum);
                        sendMsgInfo = template_answer_diff_woman_msg[bgi];
                    }
                }
                if (!CommonUtils.isEmpty(sendMsgInfo)) {
                    // For different answers the template gets the question text, the contact's
                    // option value and then the user's own.
                    String lastSendMsgInfo = AppUtils.format(sendMsgInfo, sourceContent, optionValue, myOptionValue);
                    sb.append(lastSendMsgInfo);
                }
            }

            if (sb.length() > 0) {
                ChatItem item = new ChatItem();
                item.setContent(sb.toString());
                item.setDirection(2);
                item.setTime(String.valueOf(System.currentTimeMillis()));
                item.setContactUid(currentContact.uid);
                item.setMimeType("text/plain");
                item.setStatus(1000);
                item.setMsgId("0");
                item.setTemplateFlag(1);
                if (chatSession != null) {
                    // Marks the template as pending. The next EVENT_ITEM_UPDATE then shows the editor
                    // hint, and the first-page check sends no second template.
                    awaitingAutoReply = true;
                    appendMessage(item, true);
                    inputBox.setText("");
                }
            }
        }
    }

    /**
     * Hands the item to the session with this as its response listener. With isNew it also appends
     * the item at the bottom and scrolls to the last row.
     */
    protected void appendMessage(ChatItem ci, boolean isNew) {
        if (chatSession != null) {
            ci.setShowState(1);
            chatSession.sendMessage(ci, this);
            if (isNew) {
                chatItems.add(ci);
                messageAdapter.notifyDataSetChanged();
                if (listView.getAdapter().getCount() > 0) {
                    listView.setSelection(listView.getAdapter().getCount() - 1);
                }
            }
        }
    }

    /**
     * on http Response function
     */
    @Override
    public void onReponse(Object id, InputStream data) throws IOException {
        String str = new String(CommonUtils.readBytes(data));

        if (id.equals(deleteRequestId)) {
            hs.removeRequest(id);
            Message msg = workHandler.obtainMessage();
            msg.what = 1;
            msg.obj = str;
            workHandler.sendMessage(msg);
        }

        if (id.equals(complainRequestId)) {//被举报方
            hs.removeRequest(id);
            Message mess = workHandler.obtainMessage();
            mess.obj = str;
            mess.what = 2;
            workHandler.sendMessage(mess);
        }
        if (id.equals(chatRequestId)) {//加载历史聊天消息
            hs.removeRequest(id);
            Message msg = workHandler.obtainMessage();
            msg.obj = str;
            msg.what = 3;
            workHandler.sendMessage(msg);
        }
        if (id.equals(sysListRequestId)) {
            hs.removeRequest(id);
            Message msg = workHandler.obtainMessage();
            msg.obj = str;
            msg.what = 6;
            workHandler.sendMessage(msg);
        }
        if (id.equals(canChatRequestId)) {
            hs.removeRequest(id);
            Message msg = workHandler.obtainMessage();
            msg.obj = str;
            msg.what = 4;
            workHandler.sendMessage(msg);
        }
        if (id.equals(userInfoRequestId)) {
            hs.removeRequest(id);
            Message mess = uiHandler.obtainMessage();
            mess.what = 5;
            mess.obj = parseUserInfo(str);
            uiHandler.sendMessage(mess);
        }

        if (id.equals(optionRequestId)) {
            hs.removeRequest(id);
            Message msg = workHandler.obtainMessage();
            msg.what = 5;
            msg.obj = str;
            workHandler.sendMessage(msg);
        }

        // Every id in unreadIds is marked read in the contact manager once the request answers,
        // whatever the body says.
        if (id.equals(readRequestId)) {
            hs.removeRequest(id);
            if (unreadIds.size() > 0) {
                ChatContactManager chatRepository = AppServices.getInstance(getApplicationContext()).getChatContactManager();
                for (int i = 0; i < unreadIds.size(); i++) {
                    chatRepository.markMessageRead(unreadIds.get(i));
                }
                unreadIds.clear();
            }
        }
        if (id.equals(sysReadRequestId)) {
            hs.removeRequest(id);
        }
    }

    @Override
    public void onFileDownloaded(Object id, InputStream data) throws IOException {

    }

    //页面跳转后对消息的处理
    @Override
    protected void onResume() {
        super.onResume();
        listView.setSelection(listView.getAdapter().getCount() - 1);
    }

    /**
     * To set ChatContact
     */
    public void openChat(ChatListItem contact) {
        currentContact = contact;
        ChatContactManager chatRepository = AppServices.getInstance(getApplicationContext()).getChatContactManager();
        chatSession = (ChatContact) chatRepository.createChatContact(currentContact);

        if (chatSession != null && um != null && um.getCurrentUser().avatar != null) {
            chatSession.setThumbnailUrl(um.getCurrentUser().avatar);
        }
        chatRepository.resetNewMsgCount(currentContact.uid);
        registerListeners();
        chatItems.clear();
        messageAdapter.setItemsAndAvatar(chatItems, currentContact.avatar);
        chatRepository.updateAvatar(currentContact.uid, currentContact.avatar);
    }

    /**
     * register event listeners
     */
    public void registerListeners() {
        ContactEventDispatcher dispatcher = AppServices.getInstance(getApplicationContext()).getChatContactManager().getEventDispatcher();
        if (currentContact != null) {
            dispatcher.addListener(ChatContact.EVENT_ITEM_UPDATE, this);
            dispatcher.addListener(ChatContact.SYNC_ERR_SEX, this);
            dispatcher.addListener(ChatContact.SYNC_ERR_PROFILE_BLACK, this);
            dispatcher.addListener(ChatContact.SYNC_ERR_CLOSED, this);
            dispatcher.addListener(ChatContact.SYNC_ERR_BLACK, this);
            dispatcher.addListener(ChatContact.SYNC_ERR_OPP_BLACK, this);
            dispatcher.addListener(ChatContact.SYNC_FAILED, this);
            dispatcher.addListener(currentContact.uid, this);
        }
    }

    /**
     * refresh message status: 'sent successfully/failed'
     */

    public void refreshSentStatus() {
        if (chatSession != null) {
            for (int i = 0; i < chatItems.size(); i++) {
                ChatItem item = chatItems.get(i);
                if (item.getStatus() == 1000) {
                    item = chatSession.getChatItem((long) item.getId());
                    item.setShowState(1);
                    chatItems.remove(i);
                    chatItems.add(i, item);
                }
            }
        }
    }

    /**
     * content events dispatch function
     */
    @Override
    public void onContactEvent(ChatContact contact, String event) {
        try {
            if (event.equals(ChatContact.EVENT_ITEM_UPDATE)) {
                if (currentContact != null && chatItems.size() > 0) {
                    refreshSentStatus();
                    uiHandler.sendEmptyMessage(6);

                    ChatContactManager chatRepository = AppServices.getInstance(getApplicationContext()).getChatContactManager();
                    ChatContact ccUser = chatRepository.getChatContact(chatUid);
                    // The first sent message to a new contact creates the stored contact and sets
                    // its last message from the bottom row.
                    if (ccUser == null) {//its a new contact
                        chatRepository.openChatContact(currentContact, "" + System.currentTimeMillis());
                        chatRepository.updateLastMsg(chatUid, chatItems.get(chatItems.size() - 1).getContent(), "" + System.currentTimeMillis());
                    }
                }
            } else if (event.equals(ChatContact.EVENT_NEW_CHAT_ITEM)) {
                if (chatSession != null) {
                    // Passes MessageUtils.getMaxId of the shown items to the one-argument
                    // loadChatItems and appends what comes back.
                    int maxId = MessageUtils.getMaxId(chatItems);
                    this.appendItems(chatSession.loadChatItems(Integer.valueOf(maxId)));
                }
            } else if (event.equals(ChatContact.SYNC_ERR_SEX)) {
                refreshSentStatus();
                uiHandler.sendEmptyMessage(2001);
            } else if (event.equals(ChatContact.SYNC_ERR_BLACK)) {
                refreshSentStatus();
                uiHandler.sendEmptyMessage(2004);
            } else if (event.equals(ChatContact.SYNC_ERR_OPP_BLACK)) {
                refreshSentStatus();
                uiHandler.sendEmptyMessage(2005);
            } else if (event.equals(ChatContact.SYNC_ERR_CLOSED)) {
                refreshSentStatus();
                uiHandler.sendEmptyMessage(2003);
            } else if (event.equals(ChatContact.SYNC_ERR_PROFILE_BLACK)) {
                refreshSentStatus();
                uiHandler.sendEmptyMessage(2002);
            }
        } catch (Exception me) {

        }
    }

    /**
     * Plain-text items get status 0 before they are shown. Case 3 then refreshes the list and
     * scrolls to the bottom.
     */
    protected void appendItems(List<ChatItem> items) {
        if (items != null) {
            for (ChatItem item : items) {
                if (item.getMimeType().equals("text/plain")) {
                    item.setStatus(0);
                }
                item.setShowState(1);
                chatItems.add(item);
            }
            uiHandler.sendEmptyMessage(3);
        }
    }

    public void unregisterListeners() {
        ContactEventDispatcher dispatcher = AppServices.getInstance(getApplicationContext()).getChatContactManager().getEventDispatcher();
        if (currentContact != null) {
            dispatcher.removeListener(this, ChatContact.EVENT_ITEM_UPDATE);
            dispatcher.removeListener(this, ChatContact.SYNC_ERR_SEX);
            dispatcher.removeListener(this, ChatContact.SYNC_ERR_BLACK);
            dispatcher.removeListener(this, ChatContact.SYNC_ERR_OPP_BLACK);
            dispatcher.removeListener(this, ChatContact.SYNC_ERR_CLOSED);
            dispatcher.removeListener(this, ChatContact.SYNC_ERR_PROFILE_BLACK);
            dispatcher.removeListener(this, ChatContact.SYNC_FAILED);
            dispatcher.removeListener(this, currentContact.uid);
        }
    }

    /**
     * Deletes the contact's whole local history. workHandler case 3 calls it before storing the
     * first server page, so that page replaces local data.
     */
    public void clearSession() {
        if (chatSession != null) {
            boolean delItemSuccess = chatSession.clearContactHistory(currentContact.uid);
            if (delItemSuccess) {
                this.chatItems.clear();
                uiHandler.sendEmptyMessage(103);
            }
        }
    }

    /**
     * Deletes the stored items whose local ids were collected by deleteMessage. The list is not
     * emptied, so later calls delete those ids again.
     */
    private void deleteSelected() {
        if (chatSession != null) {
            if (deletedIds.size() > 0) {
                for (int i = 0; i < deletedIds.size(); i++) {
                    String id = deletedIds.get(i);
                    chatSession.deleteById(id);
                }
            }
        }
    }

    /**
     * To remove one message, according the specified position
     *
     * @param deleteMsgPos position of the message in ListView or chatItems
     */
    private String removeMessageAt(int deleteMsgPos) {
        if (chatSession != null) {
            ChatItem item = chatItems.get(deleteMsgPos);
            String result = null;
            boolean delItemSuccess = chatSession.deleteChatItem(item);
            if (delItemSuccess) {
                result = String.valueOf(item.getId());
                chatItems.remove(deleteMsgPos);
                updateLastMessage();//on this step, the lastMessagem chatItems and messageListView are updated in uiHandler
                uiHandler.sendEmptyMessage(103);

            } else {
                uiHandler.sendEmptyMessage(104);
            }
            return result;
        } else {
            uiHandler.sendEmptyMessage(104);
        }
        return null;
    }

    /**
     * To update lastMessage
     */

    public void updateLastMessage() {

        if (chatUid != null && !CommonUtils.isEmpty(chatUid)) {
            ChatContactManager chatRepository = AppServices.getInstance(getApplicationContext()).getChatContactManager();
            ChatItem ci = chatRepository.getLatestItem(chatUid);
            if (ci != null) {
                chatRepository.updateLastMsg(chatUid, ci.getContent(), ci.getTime());
            } else {
                chatRepository.updateLastMsg(chatUid, "", "" + System.currentTimeMillis());
            }
        }
    }

    //发送个人聊天信息：根据contactUid判断信息是否已经加载到本地，是则load进界面，否则请求接口获取
    public void openChatByUid(String uid) {
        ChatContactManager chatRepository = AppServices.getInstance(getApplicationContext()).getChatContactManager();
        ChatContact contact = chatRepository.getChatContact(uid);
        if (contact != null) {
            ChatListItem contactItem = new ChatListItem();
            contactItem.uid = contact.getContactUid();
            contactItem.avatar = contact.getThumbnailUrl();
            contactItem.nick = contact.getNickName();
            contactItem.sex = contact.getUserSex();

            Message msg = uiHandler.obtainMessage();
            msg.what = 5;
            msg.obj = contactItem;
            uiHandler.sendMessage(msg);//load message after title name reponsed
        } else {
            requestUserInfo(uid);
        }
    }

    //进入聊天界面，请求对方用户资料
    public void requestUserInfo(String uid) {
        StringBuilder sb = new StringBuilder();
        sb.append("mod=profile&func=get_user_info");
        sb.append("&uid=");
        sb.append(uid);

        String ps = prefs.getString("position", "");
        if (ps.length() > 1) {
            sb.append("&position=");
            sb.append(ps);
        }
        userInfoRequestId = hs.request(this,
                new String[]{"cmiajax/?", sb.toString()}, null, "REQUEST_TYPE_DATA",
                "SERVER_TYPE_NORMAL");
    }

    //收到聊天信息后发送已读标识接口
    public void markRead(String iids) {
        readRequestId = hs.request(this, new String[]{"cmiajax/?", "mod=msg&func=set_onread&iid=" + iids +
                "&type=chat"}, null, "REQUEST_TYPE_DATA", "SERVER_TYPE_NORMAL");
    }

    /**
     * Reads nick, sex and avatar status ("avatar") from the data object. The thumbnail comes from
     * the "70" entry of the "avatars" object.
     */
    private ChatListItem parseUserInfo(String jsonStr) {
        ChatListItem current = new ChatListItem();
        try {
            JSONObject detail = new JSONObject(jsonStr);
            // On unreadable JSON, or a retcode other than 1, no uid is set and null is returned,
            // so uiHandler case 5 closes the chat.
            if (detail.has("retcode") && detail.optInt("retcode") == 1) {
                String data = detail.optString("data");
                JSONObject datas = new JSONObject(data);
                if (datas.has("uid")) {
                    String uid = datas.optString("uid");
                    current.uid = uid;
                }
                if (datas.has("nick")) {
                    current.nick = datas.optString("nick");
                }
                if (datas.has("avatars")) {
                    String avatarStr = datas.getString("avatars");
                    JSONObject avatarObj = new JSONObject(avatarStr);
                    if (avatarObj.has("70")) {
                        current.avatar = avatarObj.optString("70");
                    }
                }
                if (datas.has("avatar")) {
                    current.avatarStatus = datas.optInt("avatar");
                }
                if (datas.has("sex")) {
                    current.sex = datas.optInt("sex");
                }

            }
        } catch (Exception e) {
        }
        return TextUtils.isEmpty(current.uid) ? null : current;
    }

    @Override
    protected void onDestroy() {
        ChatContactManager chatRepository = AppServices.getInstance(getApplicationContext()).getChatContactManager();
        chatRepository.resetNewMsgCount(chatUid);
        ChatContact checkContact = chatRepository.getChatContact(chatUid);
        if (checkContact == null) {
            chatRepository.clearContactMessages(chatUid);
        }
        if (messageAdapter != null) {
            context.unregisterReceiver(updateReceiver);
        }
        unregisterListeners();
        this.chatItems.clear();
        if (messageAdapter != null) {
            this.messageAdapter.clear();
        }
        deletedIds.clear();
        workHandler.removeMessages(1);
        workHandler.removeMessages(2);
        workHandler.removeMessages(3);
        workHandler.removeMessages(4);
        workHandler.removeMessages(5);
        workHandler.removeMessages(6);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (ev.getY() <= messageListView.getBottom()) {
                uiHandler.sendEmptyMessage(302);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.chat_message_showbox:
            case R.id.emptyMsgBox:
            case R.id.setting_feedback_write_box:
            case R.id.setting_msg_txtbox:
            case R.id.btn_setting_msg_face:
            case R.id.btn_setting_msg:
                setBottomBarState(3);
                break;
        }
        return false;
    }

    @Override
    public void onEvent(Object source, String event) {
        super.onEvent(source, event);
        if (event.equals("com.belvinix.http.ConnectionError")) {
            this.uiHandler.sendEmptyMessage(101);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true;
            boolean isFaceLayerShown = faceLayout.getFaceLayerShowStatus();
            if (isFaceLayerShown) {
                faceLayout.hideFaceView();
            } else {
                finishChat();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Runs on the main looper and does every view update. Codes 2001–2005 are send-failure toasts,
     * 14 and 15 end a page load, 103 and 104 report deletes, 3 and 6 refresh and scroll, 5 opens
     * the contact, 300 and 301 are row actions and 302 closes input panels.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2001:
                    AppUtils.showToast(context, "发送失败：您与该用户的性取向不匹配");
                    messageAdapter.notifyDataSetChanged();
                    break;
                case 2002:
                    AppUtils.showToast(context, "发送失败：该用户资料加黑");
                    messageAdapter.notifyDataSetChanged();
                    break;
                case 2003:
                    AppUtils.showToast(context, "发送失败：该用户已关闭账号");
                    messageAdapter.notifyDataSetChanged();
                    break;
                case 2004:
                    AppUtils.showToast(context, "发送失败：该用户为黑名单用户");
                    messageAdapter.notifyDataSetChanged();
                    break;
                case 2005:
                    AppUtils.showToast(context, "发送失败：您在该用户黑名单中");
                    messageAdapter.notifyDataSetChanged();
                    break;

                case 101:
                    messageAdapter.notifyDataSetChanged();
                    break;
                // Ends a page load. On a first load requested with arg1 1 it checks for the guide.
                // Otherwise it selects the row at the count of newly prepended items, which keeps
                // the earlier top row in view. pageIndex goes up either way.
                case 14:
                    int isCheckFirst = msg.arg1;
                    messageListView.onRefreshComplete();
                    messageAdapter.notifyDataSetChanged();
                    if (firstLoad && isCheckFirst == 1) {
                        checkAutoGuide(2);
                    } else {
                        int pos = CommonUtils.toInt(msg.obj.toString());
                        listView.setSelection(pos);
                    }
                    pageIndex++;
                    break;
                case 15:
                    messageListView.onRefreshComplete();//when loadItems is null set loadmoreview "null"
                    break;
                case 104:
                    AppUtils.showToast(context, "消息删除失败");
                    break;
                case 103:
                    messageAdapter.setItems(chatItems);
                    messageAdapter.notifyDataSetChanged();
                    break;
                case 3:
                    messageAdapter.notifyDataSetChanged();
                    if (listView.getAdapter().getCount() > 0) {
                        listView.setSelection(listView.getAdapter().getCount() - 1);
                    }
                    break;
                // Comes from an item-update event. A pending template now shows the editor hint
                // (state 2) once, and then the list scrolls to the bottom.
                case 6:
                    if (awaitingAutoReply) {
                        awaitingAutoReply = false;
                        setBottomBarState(2);
                    }
                    messageAdapter.notifyDataSetChanged();
                    if (listView.getAdapter().getCount() > 0) {
                        listView.setSelection(listView.getAdapter().getCount() - 1);
                    }
                    break;
                // A null item means the user info could not be read, so the chat closes. Otherwise
                // the title falls back to a default name when nick is empty. openChat runs before
                // any load because loadMessages needs the session.
                case 5: //显示聊天对象信息
                    ChatListItem lCii = (ChatListItem) msg.obj;
                    if (lCii != null) {
                        chatSex = lCii.sex;
                        if (lCii.nick != null && !CommonUtils.isEmpty(lCii.nick)) {
                            nickName = lCii.nick;
                            titleView.setText(nickName);
                        } else {
                            titleView.setText("火星人");
                        }
                        messageAdapter.setContactSex(chatSex);
                        openChat(lCii);
                        if (needReset) {
                            loadMessages(0);
                        }
                        requestMessages();
                    } else {
                        finish();
                    }
                    break;
                // keyid 0 deletes the row, 1 copies its text and 2 reports it, but only for
                // message type "1". Rows with an empty message id or content are ignored.
                case 300:
                    HashMap<String, String> result = (HashMap<String, String>) msg.obj;
                    final int keyid = CommonUtils.toInt(result.get("keyid"));
                    final int curr_position = CommonUtils.toInt(result.get("position"));
                    final String msgType = result.get("type");
                    ChatItem ci = chatItems.get(curr_position);
                    final String msgid = ci.getMsgId();
                    final String copyContent = ci.getContent();
                    if (TextUtils.isEmpty(msgid) || TextUtils.isEmpty(copyContent)) {
                        return;
                    }
                    switch (keyid) {
                        case 0:
                            deleteMessage(msgid, curr_position, msgType);
                            break;
                        case 1:
                            AppUtils.copyToClipboard(context, copyContent);
                            break;
                        case 2:
                            if (msgType.equals("1")) {
                                reportMessage(msgid);
                            }
                            break;
                    }
                    break;
                // Resends a row: the old message is deleted, and its text is then appended as a
                // new pending outgoing item.
                case 301:
                    HashMap<String, String> result2 = (HashMap<String, String>) msg.obj;
                    final int curr_position2 = CommonUtils.toInt(result2.get("position"));
                    final String msgType2 = result2.get("type");
                    ChatItem ci2 = chatItems.get(curr_position2);
                    final String msgid2 = ci2.getMsgId();
                    final String copyContent2 = ci2.getContent();
                    if (TextUtils.isEmpty(msgid2) || TextUtils.isEmpty(copyContent2)) {
                        return;
                    }
                    deleteMessage(msgid2, curr_position2, msgType2);
                    ChatItem item = new ChatItem();
                    item.setContent(copyContent2);
                    item.setDirection(2);
                    item.setTime(String.valueOf(System.currentTimeMillis()));
                    item.setContactUid(currentContact.uid);
                    item.setMimeType("text/plain");
                    item.setStatus(1000);
                    item.setMsgId("0");
                    item.setId(0);
                    item.setTemplateFlag(0);
                    appendMessage(item, true);
                    break;
                // Hides the keyboard and face panel and then clears the overlays.
                case 302:
                    AppUtils.hideKeyboard(context, listView);
                    boolean isFaceLayerShown = faceLayout.getFaceLayerShowStatus();
                    if (isFaceLayerShown) {
                        faceLayout.hideFaceView();
                    }
                    setBottomBarState(3);
                    break;
            }
        }
    };

    /**
     * Also bound to the main looper. It parses server bodies and writes them to storage: 1
     * finishes a delete, 2 handles a report, 3 handles chat history, 4 sets the chat permission, 5
     * reads options and 6 handles the system list.
     */
    public Handler workHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //刪除消息
                    deleteSelected();
                    break;
                case 2: //举报结果
                    try {
                        String str = msg.obj.toString();
                        JSONObject jsonObject = new JSONObject(str);
                        String retcode = jsonObject.getString("retcode");
                        if ("1".equals(retcode)) {
                            boolean data = jsonObject.getBoolean("data");
                            if (data) {
                                ChatContactManager chatRepository = AppServices.getInstance(getApplicationContext()).getChatContactManager();
                                chatRepository.removeContact(chatUid);
                                chatRepository.clearContactMessages(chatUid);
                                AppUtils.showToast(context, "举报成功");
                                finishChat();
                            }
                        }
                    } catch (JSONException e) {
                    }
                    break;
                case 3: //加载用户历史聊天
                    try {
                        String str = msg.obj.toString();
                        Log.i("chat-debug", "chatmain-str:" + str);
                        JSONObject json = new JSONObject(str);
                        String retcode = json.optString("retcode");
                        if ("1".equals(retcode)) {
                            JSONArray jArray = new JSONArray(json.optString("data"));
                            // When no server page has been stored yet, local history is wiped so
                            // the first server page replaces it.
                            if (loadedPages <= 0) {
                                clearSession();
                            }
                            if (jArray.length() > 0) {
                                for (int i = 0; i < jArray.length(); i++) {
                                    String oneData = jArray.optString(i);
                                    JSONObject finalData = new JSONObject(oneData);
                                    String msg_id = finalData.optString("iid");
                                    String contact_uid = finalData.optString("oid");
                                    ChatItem ci = new ChatItem();
                                    ci.setMsgId(msg_id);
                                    ci.setMimeType("text/plain");
                                    ci.setStatus(0);
                                    ci.setDirection(finalData.optInt("type"));
                                    ci.setContent(finalData.optString("content"));
                                    ci.setContactUid(contact_uid);
                                    ci.setTime(AppUtils.formatDateToTimestamp(finalData.optString("sendtime")));
                                    ci.setStatus(finalData.optInt("status"));
                                    ci.setFromServer(true);
                                    long loc_msgid;
                                    // Items are matched by server message id parsed as an int. A
                                    // new one is inserted, and a known one reuses its local id, so
                                    // repeated pages never store duplicates.
                                    if (ChatDatabase.getInstance(context, selfUid).getChatItemByMsgId(CommonUtils.toInt(msg_id)) == null) {
                                        loc_msgid = ChatDatabase.getInstance(context, selfUid).insertChatItem(ci);
                                    } else {
                                        loc_msgid = ChatDatabase.getInstance(context, selfUid).getLocalId(msg_id);
                                    }
                                    ci.setId(CommonUtils.toInt(String.valueOf(loc_msgid)));
                                }
                                if (loadedPages <= 0) {
                                    updateLastMessage();
                                }
                                // loadedPages and hasNewMessages change only when the page held
                                // items, so an empty page leaves the next offset unchanged.
                                loadedPages++;
                                hasNewMessages = true;
                            }
                            // Runs only while at most one server page has been stored and no
                            // template is pending. maybeSendTemplateReply then also checks the
                            // local count.
                            if (loadedPages <= 1 && !awaitingAutoReply) {//没有聊天记录且当前加载消息为第一页时
                                maybeSendTemplateReply();
                            }
                            loadMessages(1);
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 4:
                    try {
                        String str = msg.obj.toString();
                        JSONObject jsonObject = new JSONObject(str);
                        String retcode = jsonObject.getString("retcode");
                        // When retcode is not "1" or the body cannot be read, allowStatus keeps
                        // its current value. After a new intent that value is -100, which lets
                        // sending go ahead.
                        if ("1".equals(retcode)) {
                            allowStatus = jsonObject.getInt("data");
                        }
                    } catch (JSONException e) {
                    }
                    break;
                case 5:
                    try {
                        String str = msg.obj.toString();
                        JSONObject jsonObject = new JSONObject(str);
                        String retcode = jsonObject.optString("retcode");
                        // The data object fills qUid and both option pairs. A failed or unreadable
                        // response leaves them unset, so sendTemplateReply sends nothing.
                        if (retcode.equals("1")) {
                            JSONObject jsonObj = jsonObject.optJSONObject("data");
                            qUid = jsonObj.optString("q_uid");
                            myOptionKey = jsonObj.optString("u_option_key");
                            myOptionValue = jsonObj.optString("u_option_value");
                            optionKey = jsonObj.optString("t_option_key");
                            optionValue = jsonObj.optString("t_option_value");
                            sourceContent = jsonObj.optString("content");
                        }
                    } catch (Exception e) {
                    }
                    openChatByUid(chatUid);
                    break;
                case 6: //拉取系统消息
                    try {
                        String str = msg.obj.toString();
                        JSONObject myJson = new JSONObject(str);
                        JSONArray alldataArray = new JSONArray(myJson.getString("data"));
                        if (alldataArray.length() > 0) {
                            for (int i = 0; i < alldataArray.length(); i++) {
                                String dataStr = alldataArray.getString(i);
                                JSONObject result = new JSONObject(dataStr);
                                String iid = result.optString("iid");
                                String content = result.optString("content");
                                // "timer" is in seconds and is multiplied by 1000 to get
                                // milliseconds. Example: 1500000000 becomes 1500000000000.
                                Long time = result.optLong("timer") * 1000;
                                int status = result.optInt("status");
                                ChatItem ci = new ChatItem();
                                ci.setMsgId(iid);
                                ci.setMimeType("text/plain");
                                ci.setStatus(0);
                                ci.setDirection(1);
                                ci.setContent(content);
                                ci.setContactUid("10001");
                                ci.setTime(time + "");
                                ci.setStatus(status);
                                ci.setFromServer(true);
                                // Only system items whose message id is not stored yet are
                                // inserted. Existing ones are left unchanged.
                                if (messageStore.getChatItemByMsgId(CommonUtils.toInt(iid)) == null) {
                                    messageStore.insertChatItem(ci);
                                }
                            }
                            loadedPages++;
                            hasNewMessages = true;
                            loadMessages(0);
                            updateSysLastMessage();
                        } else {
                            uiHandler.sendEmptyMessage(15);
                        }
                    } catch (Exception e) {
                    }
                    break;
            }

        }
    };

}
