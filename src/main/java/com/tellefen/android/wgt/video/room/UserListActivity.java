/*
 * Screen that lists a chat room's users so that some can be invited into a video room, returning
 * the invited users to the caller. onCreate reads the room ids and current members from the
 * intent, shows a spinner and calls initData, which fetches the users over HTTP and binds them to
 * the list. Ticking rows builds chbUserList; the add button sends one InviteJoinRoom ack message
 * per ticked user over the shared socket and finishes once all acks are in. A row's invite action
 * invites that single user instead. Both paths return result code 1 with an ArrayList of the users
 * whose status was waitAccept, under the user extra.
 */
package com.tellefen.android.wgt.video.room;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.tellefen.android.wgt.app.ApplicationInstance;
import com.tellefen.android.wgt.base.R;
import com.tellefen.android.wgt.video.adapters.UserListAdapter;
import com.tellefen.android.wgt.video.entity.userItem;
import com.tellefen.android.wgt.websocket.AckMessageCallback;
import com.tellefen.android.wgt.websocket.ISocketCommand;
import com.tellefen.android.wgt.websocket.KeepAliveWebSocket;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

public class UserListActivity extends BaseAppCompatActivity {
    private RecyclerView mlist;
    private ImageButton btnBack;
    private TextView tvEmptyData;
    private List<userItem> mData;
    private UserListAdapter adapter;
    private KProgressHUD hud;
    private Button btnAdd;
    private ArrayList<String> userlist;
    private Long msgRoomId;
    private Long roomId;
    /**
     * Read from the socket in initData before any invite can be sent. It is reused for every
     * invite message and for the HTTP header.
     */
    private String token;

    /**
     * Users whose checkbox is ticked, in tick order; the add button invites exactly these.
     */
    private ArrayList<userItem> chbUserList;

    ISocketCommand chatSocketMessageHandle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        mlist = findViewById(R.id.rvData);
        btnBack = findViewById(R.id.btnBack);
        tvEmptyData = findViewById(R.id.tvEmptyData);
        btnAdd = findViewById(R.id.btnAdd);

        // Member ids arrive as strings, and initData compares them with each user's id text to
        // flag who is already in the room. Missing room ids fall back to 0.
        userlist = getIntent().getStringArrayListExtra("userlist");
        msgRoomId = getIntent().getLongExtra("msgRoomId", 0);
        roomId = getIntent().getLongExtra("roomId", 0);

        chbUserList = new ArrayList<>();

        hud = KProgressHUD.create(UserListActivity.this);
        // Cancellable spinner shown until the user request returns; it is dismissed on both
        // success and error.
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("数据加载中…")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();

        initData();

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back finishes without setResult, so the caller gets the default cancelled
                // result.
                finish();
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing ticked, no message is sent and the screen stays open.
                if (chbUserList.size() == 0) {
                    logAndToast("还未选择用户");
                    return;
                }

                ArrayList<userItem> resuserlist = new ArrayList<>();
                // Counts acks across callbacks; AtomicInteger keeps the count right even if acks
                // arrive on different threads.
                AtomicInteger acks = new AtomicInteger();

                // One message per ticked user, each with its own ack callback. The item is
                // captured final so each callback updates the right user.
                for (int i = 0; i < chbUserList.size(); i ++){
                    final userItem item = chbUserList.get(i);

                    RoomCallMessage rmsg = new RoomCallMessage();
                    rmsg.setInviteeId(item.userId);
                    rmsg.setRoomId(roomId);
                    rmsg.setToken(token);
                    rmsg.setChatRoomId(msgRoomId);

                    int cmdId = KeepAliveWebSocket.getInstance().getCommandId("InviteJoinRoom");

                    KeepAliveWebSocket.getInstance().sendAckMessage(cmdId, rmsg, new AckMessageCallback() {
                        public void callback(HashMap<String, Object> ackMessage) {
                            // Every ack updates the item's status, but only waitAccept users are
                            // returned. For example, three ticked users answering waitAccept,
                            // busy, waitAccept give a result of two users after the third ack.
                            String status = ackMessage.get("status").toString();
                            item.status = status;

                            if (status.equals("waitAccept")) {
                                resuserlist.add(item);
                            }

                            // The result is sent, and the screen finished, once every selected
                            // user's ack has come, in whatever order they arrive.
                            if (acks.incrementAndGet() == chbUserList.size())
                            {
                                Intent intent = new Intent(UserListActivity.this, VideoRoomActivity.class);
                                // Sent as a Serializable ArrayList, so the userItem objects must
                                // be serializable for the intent to carry them.
                                intent.putExtra("user", resuserlist);
                                setResult(1, intent);
                                finish();
                            }
                        }
                    });
                }

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the chat handler from the shared socket singleton, which lives on after this
        // activity.
        KeepAliveWebSocket.getInstance().removeSocketHandle(chatSocketMessageHandle);
    }

    private void initData(){
        mData = new ArrayList<>();
        adapter = new UserListAdapter(UserListActivity.this, mData);

        // Users of the chat room named by msgRoomId. The POST carries an empty body and the socket
        // token in the zeus-token header.
        String requrl = ApplicationInstance.getInstance().getBaseUrl()+"/api/chat/getRoomUsers/"+msgRoomId;

        token = KeepAliveWebSocket.getInstance().getToken();

        userDuty db = new userDuty();
        db.noPage = true;
        db.notUserId = ApplicationInstance.getInstance().getLoginUser().getId();
        db.regionNo = ApplicationInstance.getInstance().getLoginUser().getRegionNo();
        db.sortColumn = "isOnline desc,updateTime desc";

        OkHttpUtils
                .postString()
                .url(requrl)
                .addHeader("zeus-token", token)
                .content("")
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .build()
                .execute(new Callback<JSONObject>() {
                    @Override
                    public JSONObject parseNetworkResponse(Response response, int i) throws Exception {
                        // parseNetworkResponse runs before onResponse, so the spinner closes as
                        // soon as the body is read, whatever the body holds.
                        hud.dismiss();
                        return JSON.parseObject(new String(response.body().bytes()));
                    }

                    @Override
                    public void onError(Call call, Exception e, int i) {
                        hud.dismiss();
                    }

                    @Override
                    public void onResponse(JSONObject jsonObject, int i) {
                        boolean status = jsonObject.getBoolean("status");
                        int code = jsonObject.getInteger("code");
                        // Any other status or code leaves the list empty without showing the
                        // empty-data text.
                        if(status==true && code == 200)
                        {
                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray users = data.getJSONArray("users");

                            if (users.size() > 0) {

                                for (int j = 0; j < users.size(); j++) {
                                    JSONObject comp = users.getJSONObject(j);
                                    userItem userItem = new userItem();
                                    userItem.userId = comp.getLong("id");
                                    userItem.head = comp.getString("avatar");
                                    userItem.name = comp.getString("nickname");
                                    userItem.isonline = comp.getBoolean("isOnline");

                                    userItem.existroom = false;
                                    // Sets existroom when the user's id, as a string, equals one
                                    // of the intent's member ids; for example, id 42 matches the
                                    // entry "42".
                                    for (String ul: userlist) {
                                        if (ul.equals(userItem.userId.toString())) {
                                            userItem.existroom = true;
                                            break;
                                        }
                                    }
                                    mData.add(userItem);
                                }

                                // mData is the same list the adapter was built with, so filling it
                                // and notifying is enough to show the new rows.
                                adapter.notifyDataSetChanged();

                            } else {
                                // An empty user array swaps the list for the empty-data text.
                                mlist.setVisibility(View.GONE);
                                tvEmptyData.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });


        // The list is bound here, before the request answers, so it starts empty and fills when
        // the response arrives.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        //绑定 LayoutManager
        mlist.setLayoutManager(layoutManager);

        //设置分割线
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        mlist.addItemDecoration(itemDecoration);

        mlist.setAdapter(adapter);

        adapter.setOnItemClickListener(new UserListAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onClick(View view, UserListAdapter.ViewName viewName, final userItem item) {
                switch (viewName){
                    // A plain row tap only logs the name.
                    case ITEM:
                        Log.i("Test", "你点击了: " + item.name);
                        break;
                    case CHECKBOX:
                        CheckBox cb = (CheckBox) view;
                        // The checkbox state after the tap decides the change: ticking adds the
                        // user, and unticking removes it.
                        if (cb.isChecked()) {
                            chbUserList.add(item);
                        } else {
                            chbUserList.remove(item);
                        }
                        break;
                    case PRACTISE:

                        Log.i("Test", "你点击了: " + item.name);
                        //邀请加入会议

                        final ArrayList<userItem> invited = new ArrayList<userItem>();


                        // The checked rows stay selected: on waitAccept the result holds only this
                        // one user.
                        RoomCallMessage rmsg = new RoomCallMessage();
                        rmsg.setInviteeId(item.userId);
                        rmsg.setRoomId(roomId);
                        rmsg.setToken(token);
                        rmsg.setChatRoomId(msgRoomId);

                        int cmdId = KeepAliveWebSocket.getInstance().getCommandId("InviteJoinRoom");
                        // Only waitAccept returns a result and closes the screen. notOnline and
                        // busy post a toast to the UI thread and leave the screen open, and any
                        // other status does nothing.
                        KeepAliveWebSocket.getInstance().sendAckMessage(cmdId, rmsg, new AckMessageCallback() {
                            @Override
                            public void callback(HashMap<String, Object> ackMessage) {
                                String status = ackMessage.get("status").toString();

                                if (status.equals("waitAccept")) {
                                    item.status = status;
                                    invited.add(item);

                                    Intent intent = new Intent(UserListActivity.this, VideoRoomActivity.class);

                                    intent.putExtra("user", invited);
                                    setResult(1, intent);
                                    finish();
                                }

                                if (status.equals("notOnline"))
                                {
                                    //当前用户不在线
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            logAndToast("当前用户不在线");
                                        }
                                    });
                                }

                                if (status.equals("busy"))
                                {
                                    //当前用户忙
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            logAndToast("当前用户正忙");
                                        }
                                    });
                                }
                            }
                        });

                        break;
                    default:
                        break;
                }
            }
        });
    }
}
