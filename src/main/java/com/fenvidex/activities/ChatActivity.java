/*
 * Runs one chat thread between the current user and another user about one product, with the
 * partner id, product id, title and username taken from the launching Intent. getMessageList loads
 * the history on create. sendMessage posts a new message and, on an HTTP success, appends it
 * locally as a "right" entry. A local broadcast receiver appends incoming messages as "left"
 * entries. The add paths append to messageList and refresh mMessageAdapter, while the history load
 * replaces both. Each entry's mode decides which row layout the adapter uses. On resume and on
 * pause the partner id is written to MyApplication.id.
 */
package com.fenvidex.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvidex.R;
import com.fenvidex.model.ChatResponse;
import com.fenvidex.model.CommonResponse;
import com.fenvidex.network.ApiClient;
import com.fenvidex.network.ApiService;
import com.fenvidex.utilities.ConstantsUtils;
import com.fenvidex.utilities.GeneralUtils;
import com.fenvidex.utilities.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChatActivity extends AppCompatActivity {
    ImageView back;
    TextView text_header,text_header_user;
    ImageView sendButton ;
    EditText messageArea;
    /**
     * Shared by the adapter, the receiver and sendMessage. getMessageList swaps in the server's
     * list, so code must go through this field rather than keep its own reference.
     */
    ArrayList<ChatResponse.Chat> messageList = new ArrayList<>();
    LinearLayout layout;
    private RecyclerView mMessageRecycler;
    /**
     * Built over the initial empty list, so the recycler has an adapter before the history
     * arrives.
     */
    MessageListAdapter mMessageAdapter = new MessageListAdapter(messageList);
    ProgressBar progress_bar;
    ProgressBar progress_bar_message;
    /**
     * These are read from Intent extras in onCreate, and a missing extra leaves the field null.
     */
    String toUserId = "";
    String title = "";
    String product_id = "";
    String username = "";
    /**
     * Overwritten by each received broadcast just before its values are copied into the new entry.
     */
    String date = "";
    String time = "";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chat);
      back = findViewById(R.id.back);
      text_header = findViewById(R.id.text_header);
      text_header_user = findViewById(R.id.text_header_user);
      back.setOnClickListener(new View.OnClickListener()
      {
          @Override
          public void onClick(View view)
          {
              onBackPressed();
          }
      });
      toUserId = getIntent().getStringExtra("id");
      product_id = getIntent().getStringExtra("product_id");
      title = getIntent().getStringExtra("title");
      username = getIntent().getStringExtra("username");
      date = getIntent().getStringExtra("message_date");
      time = getIntent().getStringExtra("message_time");

      text_header.setText(title);
      text_header_user.setText(username);

      sendButton = findViewById(R.id.sendButton);
      messageArea =  findViewById(R.id.messageArea);
      mMessageRecycler = findViewById(R.id.reyclerview_message_list);
      mMessageRecycler.setAdapter(mMessageAdapter);
      progress_bar = findViewById(R.id.progress_bar);
      progress_bar_message = findViewById(R.id.progress_bar_message);

      // Registered before the first load. From creation until onDestroy, including while paused,
      // it receives broadcasts sent in this process with action "message-event".
      LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
              new IntentFilter("message-event"));
      if (GeneralUtils.isInternetConnected(getApplicationContext()))
      {
          getMessageList();
      }
      sendButton.setOnClickListener(new View.OnClickListener()
      {
          @Override
          public void onClick(View view) {
              // Only a non-empty box is sent. The map carries the sender id from preferences, the
              // partner id, the product id and the text.
              if (messageArea.getText() != null) {
                  if (messageArea.getText().toString().isEmpty()) {
                      Toast.makeText(getApplicationContext(), "message can not be empty", Toast.LENGTH_LONG).show();
                  } else {
                      HashMap<String, String> map = new HashMap<>();
                      map.put("user_id",
                              Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_ID));
                      map.put("to_user_id", toUserId);
                       map.put("to_product_id", product_id);
                      map.put("message", messageArea.getText().toString());
                      sendMessage(map);
                  }
              }
          }
      });
  }

    /**
     * Appends each broadcast message as a "left" (received) entry with the broadcast's own date
     * and time. Until getMessageList has returned a body, it adds to the empty list that onCreate
     * shows.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            date = intent.getStringExtra("message_date");
            time = intent.getStringExtra("message_time");
            Log.d("receiver", "Got message: " + message);
            ChatResponse chatResponse = new ChatResponse();
            ChatResponse.Chat chat = chatResponse.new Chat();
            chat.setMessage(message);
            chat.setMode("left");
            chat.setMessage_date(date);
            chat.setMessage_time(time);
            messageList.add(chat);
            mMessageAdapter.notifyDataSetChanged();
            mMessageRecycler.smoothScrollToPosition(mMessageAdapter.getItemCount() - 1);
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the manager holds no reference to this
        // activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Hides the send button and shows the small spinner until either callback runs, so the same
     * text cannot be sent again while the request is pending. Both callbacks restore them. On
     * failure the message is dropped with no notice.
     */
    private void sendMessage(HashMap<String, String> map) {
        progress_bar_message.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<CommonResponse> call = apiService.sendMessage(map);

        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

                progress_bar_message.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);

                // The local date shadows the field of the same name, so the field is unchanged.
                // The timestamp comes from the device clock when the response arrives, not from
                // the server.
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                Date date = new Date();
                String date_time = formatter.format(date);

                // Only the HTTP status is checked. The sent text is shown, and the box is cleared
                // unless it was edited while the request was in flight.
                if (response.isSuccessful()) {
                    ChatResponse chatResponse = new ChatResponse();
                    ChatResponse.Chat chat = chatResponse.new Chat();
                    chat.setMessage(map.get("message"));
                    chat.setMode("right");
                    // Splitting the "dd-MM-yyyy HH:mm:ss" text at its one space gives the date
                    // part at index 0 and the time part, such as 14:07:09, at index 1.
                    chat.setMessage_date(date_time.split(" ")[0]);
                    chat.setMessage_time(date_time.split(" ")[1]);
                    messageList.add(chat);
                    mMessageAdapter.notifyDataSetChanged();
                    mMessageRecycler.smoothScrollToPosition(mMessageAdapter.getItemCount() - 1);
                    if (messageArea.getText().toString().equals(map.get("message"))) {
                        messageArea.setText(null);
                    }
                }
            }
            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                progress_bar_message.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);

            }
        });
    }
    /**
     * Loads the thread for the current user, the partner (sent as seller_id) and the product. With
     * a body, it replaces messageList and the adapter with the server's list and jumps to the last
     * entry without animation. A null body or a failure only hides the spinner.
     */
    private void getMessageList() {
        progress_bar.setVisibility(View.VISIBLE);
        HashMap<String, String> map = new HashMap<>();
            map.put("user_id",
                    Preferences.getStringPreference(getApplicationContext(), ConstantsUtils.USER_ID));
            map.put("seller_id",toUserId);
            map.put("product_id",product_id);

        ApiService apiService = ApiClient.getClient().create(ApiService.class);
        Call<ChatResponse> call = apiService.getChat(map);
        call.enqueue(new Callback<ChatResponse>() {
            @Override
            public void onResponse(Call<ChatResponse> call, Response<ChatResponse> response) {
                 ChatResponse chatResponse = response.body();
                progress_bar.setVisibility(View.GONE);
                if (chatResponse != null) {
                    messageList = chatResponse.getChatArrayList();
                    mMessageAdapter = new MessageListAdapter(messageList);
                    mMessageRecycler.setAdapter(mMessageAdapter);
                    mMessageRecycler.scrollToPosition(messageList.size()-1);
                }
            }

            @Override
            public void onFailure(Call<ChatResponse> call, Throwable t) {
                progress_bar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Chooses a sent or received row layout for each message from its mode. Each row gets the
     * message text plus a combined date and time label.
     */
    public class MessageListAdapter extends RecyclerView.Adapter {
    private static final int VIEW_TYPE_MESSAGE_SENT = 1;
    private static final int VIEW_TYPE_MESSAGE_RECEIVED = 2;
    private ArrayList<ChatResponse.Chat> mMessageList ;

    MessageListAdapter(ArrayList<ChatResponse.Chat> mMessageList) {
        this.mMessageList = mMessageList;
    }
    @Override
    public int getItemCount() {
        return mMessageList.size();
    }
    @Override
    public int getItemViewType(int position) {
        // Only mode "right" counts as sent. "left" and any other value are shown as received.
        if (mMessageList.get(position).getMode().equals("right")){
            return VIEW_TYPE_MESSAGE_SENT;
        } else {
            return VIEW_TYPE_MESSAGE_RECEIVED;
        }
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType == VIEW_TYPE_MESSAGE_SENT) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_sent, parent, false);
            return new SentMessageHolder(view);
        } else if (viewType == VIEW_TYPE_MESSAGE_RECEIVED) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_received, parent, false);
            return new ReceivedMessageHolder(view);
        }

        return null;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChatResponse.Chat message = mMessageList.get(position);
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE_SENT:
                ((SentMessageHolder) holder).bind(message);
                break;
            case VIEW_TYPE_MESSAGE_RECEIVED:
                ((ReceivedMessageHolder) holder).bind(message);
                break;
        }
    }
    private class SentMessageHolder extends RecyclerView.ViewHolder {
        TextView  messageText,text_message_time;

        SentMessageHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.text_sent_message);
            text_message_time = itemView.findViewById(R.id.text_message_time);
        }

        void bind(ChatResponse.Chat message) {
            messageText.setText(message.getMessage());
            // The date and time are joined with one space. A null part prints as "null".
            text_message_time.setText(String.format("%s %s",message.getMessage_date(),message.getMessage_time()));
        }
    }

    private class ReceivedMessageHolder extends RecyclerView.ViewHolder {
        TextView  messageText,text_message_time;

        ReceivedMessageHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.text_receive_message);
            text_message_time = itemView.findViewById(R.id.text_message_time);
        }
        void bind(ChatResponse.Chat message) {
            messageText.setText(message.getMessage());
            text_message_time.setText(String.format("%s %s",message.getMessage_date(),message.getMessage_time()));
        }
    }
}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Sets the static MyApplication.id to the partner id on resume and again on pause. It
        // therefore still holds the last chat partner after this screen leaves the foreground.
        MyApplication.activityResumed();
        MyApplication.id = toUserId;
    }
    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
        MyApplication.id =  toUserId;
    }
}
