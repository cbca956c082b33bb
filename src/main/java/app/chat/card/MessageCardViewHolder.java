/*
 * Renders a chat message that carries a display card: the message text, an optional picture or
 * video preview with provider name, title and icon, and a list of action buttons. bindMessage
 * first hides each optional view, then fills it from the message meta, builds an ActionsAdapter
 * for the card actions, and wires clicks either to the attachment listener or to opening a link.
 * Client actions run through the custom action registry's handler. Their progress and results are
 * kept in ActionStateStore as single-entry tables keyed by message id and matched on client action
 * name, label and name. A countdown per pending action marks it timed out when it ends, and
 * results, timeouts and new taps are followed by notifyDataSetChanged so rows re-read the store.
 */
package app.chat.card;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zoho.livechat.android.ActionState;
import com.zoho.livechat.android.ClientActionRequest;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.domain.entities.Message.Meta;
import com.zoho.livechat.android.modules.messages.domain.entities.Message.Meta.DisplayCard;
import com.zoho.livechat.android.modules.messages.domain.entities.Message.Type;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.AttachmentActions;

import prefs.AppPrefs;
import common.TimeUtil;

import images.ImageLoader;


import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Holder for one card message row. The fields cardType, cardUrl and linkInfo keep what the most
 * recent bindMessage read, and the image click listener reads them when it fires.
 */
public class MessageCardViewHolder extends MessagesBaseViewHolder {

    /**
     * Border card around the picture, tinted with the operator image border colour from the theme.
     */
    private final CardView backgroundCard;
    private final ImageView cardImage;

    private final LinearLayout actionsParent;
    /**
     * Vertical list of the card's action buttons, filled by a new ActionsAdapter on each bind that
     * has actions left after filtering.
     */
    private final RecyclerView actionsList;
    /**
     * Created once with the holder and attached to actionsList again on each bind that shows
     * actions, so the same manager is reused across recycled messages.
     */
    private final LinearLayoutManager actionsLayoutManager;
    /**
     * Replaced on every bind that has actions; the inner adapter's result and timeout callbacks
     * refresh whichever adapter this field holds at that moment.
     */
    private ActionsAdapter actionsAdapter;

    private final RelativeLayout imageActionParent;

    private final LinearLayout fileProviderParent;
    private final LinearLayout fileProviderTextParent;
    private final TextView fileProviderText;
    private final RelativeLayout fileProviderTitleParent;
    private final TextView fileProviderTitle;
    private final ImageView fileProviderIcon;

    /**
     * Set only when the display card declares a type, so a bind without a type leaves the value
     * from an earlier bind in place.
     */
    private Type cardType = null;

    /**
     * Video link from the display card; set in the video branch and opened when the card image is
     * tapped on a video card.
     */
    private String cardUrl = null;

    private Message.Meta.DisplayCard.LinkInfo linkInfo;

    private final AttachmentActions listener;

    public MessageCardViewHolder(View itemView, ConstraintLayout parent, AttachmentActions listener) {
        super(itemView, listener);
        super.setContentLayout(parent);
        this.listener = listener;
        backgroundCard = itemView.findViewById(R.id.siq_cardview_background);
        backgroundCard.setCardBackgroundColor(ThemeUtils.getColorAttribute(backgroundCard.getContext(), R.attr.siq_chat_image_bordercolor_operator));
        cardImage = itemView.findViewById(R.id.siq_chat_card_image);
        actionsParent = itemView.findViewById(R.id.siq_chat_card_links_actionlist_parent);
        // SRC_ATOP draws the theme colour only over the background drawable's own pixels, so the
        // drawable keeps its shape and corners while taking the button colour.
        actionsParent.getBackground().setColorFilter(ThemeUtils.getColorAttribute(actionsParent.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        actionsList = itemView.findViewById(R.id.siq_chat_card_links_actionlist);
        actionsList.getBackground().setColorFilter(ThemeUtils.getColorAttribute(actionsList.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        // Built from the list's context once here, rather than per bind, and attached in
        // bindMessage.
        actionsLayoutManager = new LinearLayoutManager(actionsList.getContext());

        imageActionParent = itemView.findViewById(R.id.siq_image_action_parent);

        fileProviderParent = itemView.findViewById(R.id.siq_chat_fileprovider_parent);
        // The provider strip and its two text views take colours and the app's typeface from the
        // theme and preferences once, since they do not change per message.
        fileProviderParent.setBackgroundColor(ThemeUtils.getColorAttribute(fileProviderParent.getContext(), R.attr.siq_backgroundcolor));
        fileProviderTextParent = itemView.findViewById(R.id.siq_chat_fileprovider_text_parent);
        fileProviderText = itemView.findViewById(R.id.siq_chat_fileprovider_text);
        fileProviderText.setTypeface(AppPrefs.getTextTypeface());
        fileProviderText.setTextColor(ThemeUtils.getColorAttribute(fileProviderText.getContext(), R.attr.siq_chat_card_video_fileprovider_textcolor));
        fileProviderTitleParent = itemView.findViewById(R.id.siq_chat_fileprovider_title_parent);
        fileProviderTitle = itemView.findViewById(R.id.siq_chat_fileprovider_title);
        fileProviderTitle.setTypeface(AppPrefs.getTextTypeface(), Typeface.BOLD);
        fileProviderTitle.setTextColor(ThemeUtils.getColorAttribute(fileProviderTitle.getContext(), R.attr.siq_chat_card_video_fileprovider_title_textcolor));
        fileProviderIcon = itemView.findViewById(R.id.siq_chat_fileprovider_icon);
    }

    /**
     * Opens the provider link through LiveChatUtil; the view argument is not read.
     */
    private static void openProviderUrl(String url, View view) {
        LiveChatUtil.openUrl(url);
    }

    @Override
    public void bindMessage(SalesIQChat visitor, final Message message) {
        // The base class binds the shared message parts before this holder fills in the card.
        super.bindMessage(visitor, message);
        // Every optional part is hidden first because the holder is recycled; each branch below
        // turns on only what the current message has, so nothing from an earlier message stays
        // visible.
        imageActionParent.setVisibility(View.GONE);
        fileProviderTitleParent.setVisibility(View.GONE);
        fileProviderIcon.setVisibility(View.GONE);
        fileProviderParent.setVisibility(View.GONE);
        cardImage.setVisibility(View.GONE);

        // The message text is set for every card, with or without a display card.
        MessagesAdapter.setMessageText(getMessageTextView(), message.getContent(), message, true);
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getType() != null) {
            // Type.fromValue maps the card's type string to the Type enum that selects the video
            // branch and the image click behaviour.
            cardType = Type.fromValue(message.getMeta().getDisplayCard().getType());
        }
        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null) {
            // A card picture wins over a video preview: the video branch runs only when the card
            // has no image.
            if (message.getMeta().getDisplayCard().getImage() != null) {
                cardImage.setVisibility(View.VISIBLE);
                Meta.DisplayCard.ImagePosition imagePosition = message.getMeta().getDisplayCard().getImagePositionType();
                // Fit maps to FIT_CENTER (whole picture, letterboxed) and Fill to CENTER_CROP
                // (fills the view, edges cut); with no or another position the view keeps its
                // current scale type.
                if (imagePosition != null) {
                    if (imagePosition == Meta.DisplayCard.ImagePosition.Fit) {
                        cardImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else if (imagePosition == Meta.DisplayCard.ImagePosition.Fill) {
                        cardImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                }
                ImageLoader.load(cardImage, message.getMeta().getDisplayCard().getImage());
            } else if (cardType == Type.Video) {
                cardImage.setVisibility(View.VISIBLE);
                // imageActionParent is shown only for video cards, over the thumbnail.
                imageActionParent.setVisibility(View.VISIBLE);
                DisplayCard messageDisplayCard = message.getMeta().getDisplayCard();
                cardUrl = messageDisplayCard.getUrl();
                this.linkInfo = messageDisplayCard.getLinkInfo();
                // Without link info the video card shows an empty image area with the action
                // overlay and no provider strip.
                if (linkInfo != null) {
                    String thumbnailUrl = this.linkInfo.getThumbnailUrl();
                    // An empty or missing thumbnail link leaves the image view without a new
                    // picture.
                    if (thumbnailUrl != null && thumbnailUrl.length() > 0) {
                        ImageLoader.load(cardImage, thumbnailUrl);
                    }
                    String providerName = this.linkInfo.getProviderName();
                    String providerUrl = null;
                    // Without a provider name, fall back to the host of the video url
                    if (providerName == null || providerName.isEmpty()) {
                        try {
                            // The host part of cardUrl becomes the displayed provider name; a
                            // malformed URL leaves providerName null or empty, and the provider
                            // strip then stays hidden.
                            providerName = new URL(cardUrl).getHost();
                        } catch (MalformedURLException e) {
                            // ignored
                        }
                    }
                    providerUrl = this.linkInfo.getProviderUrl();
                    // The provider strip appears only with a non-empty name, whether it came from
                    // the link info or from the URL host.
                    if (providerName != null && !providerName.isEmpty()) {
                        fileProviderParent.setVisibility(View.VISIBLE);
                        fileProviderText.setText(providerName);
                        // The listener is set or cleared on every bind so a recycled row never
                        // keeps a link from an earlier message.
                        if (providerUrl != null && providerUrl.length() > 0) {
                            // Copied to an effectively final local so the lambda can capture it.
                            String finalProviderUrl = providerUrl;
                            fileProviderTextParent.setOnClickListener(v -> openProviderUrl(finalProviderUrl, v));
                        } else {
                            fileProviderTextParent.setOnClickListener(null);
                        }
                    }
                    if (this.linkInfo.getTitle() != null && !this.linkInfo.getTitle().isEmpty()) {
                        // LiveChatUtil.getString is applied to the title, and the title row
                        // appears only if its result is non-empty.
                        String title = LiveChatUtil.getString(this.linkInfo.getTitle());
                        if(title.length() > 0) {
                            fileProviderTitleParent.setVisibility(View.VISIBLE);
                            fileProviderTitle.setText(title);
                        }
                    }
                    // The favicon is loaded into its own view, which stays hidden when the link
                    // info has no icon link.
                    if (this.linkInfo.getFavIconLink() != null && !this.linkInfo.getFavIconLink().isEmpty()) {
                        String iconUrl = this.linkInfo.getFavIconLink();
                        if(iconUrl.length() > 0) {
                            fileProviderIcon.setVisibility(View.VISIBLE);
                            ImageLoader.load(fileProviderIcon, iconUrl);
                        }
                    }
                }
            }
        } else {
            // No meta or no display card: the picture stays hidden.
            cardImage.setVisibility(View.GONE);
        }

        if (message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getActions() != null) {
            List<DisplayCard.Action> messageActionList = message.getMeta().getDisplayCard().getActions();
            // Drop client actions that are not registered with the SDK
            for(int i = messageActionList.size()-1; i >= 0 ; i--) {
                Meta.DisplayCard.Action action  = messageActionList.get(i);
                if(action != null && ("client_action").equalsIgnoreCase(action.getType()) && !ZohoLiveChat.CustomActionRegistry.getRegisteredActions().contains(action.getClientActionName())) {
                    messageActionList.remove(i);
                }
            }
            // When filtering leaves no actions, the whole action area is hidden instead of showing
            // an empty list.
            if (messageActionList.size() > 0) {
                actionsParent.setVisibility(View.VISIBLE);
                actionsList.setLayoutManager(actionsLayoutManager);
                // A fresh adapter per bind ties the action rows to this message, whose id keys all
                // stored action states.
                actionsAdapter = new ActionsAdapter(messageActionList, message);
                actionsList.setAdapter(actionsAdapter);
            } else {
                actionsParent.setVisibility(View.GONE);
            }
        } else {
            actionsParent.setVisibility(View.GONE);
        }
        // The listener is replaced on each bind so it captures the current message.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MessageCardViewHolder.this.listener != null) {
                    // A card with an image, or a WidgetImage card, goes to the attachment
                    // listener; otherwise a video card opens cardUrl, and any other card ignores
                    // the tap. Nothing happens without a listener.
                    if (MessageCardViewHolder.this.cardType == Type.WidgetImage || message.getMeta().getDisplayCard().getImage() != null) {
                        MessageCardViewHolder.this.listener.onDisplayCardImageClick(message);
                    } else if (MessageCardViewHolder.this.cardType == Type.Video) {
                        LiveChatUtil.openUrl(MessageCardViewHolder.this.cardUrl);
                    }
                }
            }
        });
    }

    /**
     * Drops the drawable currently shown in the card image view.
     */
    public void clearCardImage(){
        cardImage.setImageDrawable(null);
    }

    /**
     * Adapter for one message's action rows. URL actions open their link. Client actions show
     * their stored state (a spinner while pending, or a coloured result text) and start the
     * handler when tapped. It listens to the countdown timers it starts.
     */
    public class ActionsAdapter extends RecyclerView.Adapter<MessageCardViewHolder.ActionsAdapter.ActionViewHolder> implements LoaderTimerListener {

        private List<DisplayCard.Action> actions;
        public Message message;
        /**
         * One field for the adapter: each pending row bound overwrites it, and the per-action
         * timer is also kept on its ActionState so it can be cancelled when the row is bound
         * again.
         */
        private ActionCountdownTimer timer;

        ActionsAdapter(List<DisplayCard.Action> actions, Message message) {
            this.actions = actions;
            this.message = message;
        }

        /**
         * Swaps the first stored entry that matches actionState on message id, client action name,
         * label and name for modifiedAction, appended at the end of the list, and saves the list.
         * No match, or a null store, changes nothing.
         */
        private void replaceActionEntry(Hashtable<String, ActionState> modifiedAction, ActionState actionState) {
            ArrayList<Hashtable> actionList = ActionStateStore.getStates();
            if (actionList != null){
                for(int index = 0; index < actionList.size(); index++){
                    Hashtable<String, ActionState> action = actionList.get(index);
                    if(action != null) {
                        // Stored tables are looked up by the state's own messageId, so the timer
                        // callback can find its entry without the Message object.
                        ActionState storedAction = action.get(actionState.messageId);
                        if (storedAction != null && storedAction.clientActionName.equals(actionState.clientActionName) && storedAction.label.equals(actionState.label) && storedAction.name.equals(actionState.name)) {
                            actionList.remove(index);
                            actionList.add(modifiedAction);
                            ActionStateStore.saveStates(actionList);
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Turns a handler callback into a finished state for the tapped action, not running and
         * holding the status and optional message text, and stores it in place of the pending
         * entry.
         */
        private void saveActionResult(Message message, ClientActionRequest request, String service_status, String message_string){
            ActionState actionState =  new ActionState(LiveChatUtil.getString(message.getId()), request.id, request.name, request.label, request.clientActionName, false, service_status, message_string, 0, null);
            Hashtable<String, ActionState> modifiedAction = new Hashtable<>();
            modifiedAction.put(LiveChatUtil.getString(message.getId()), actionState);
            // isRemove is false, so the pending entry is replaced by the result rather than
            // deleted; the refresh that follows lets onBindViewHolder show the result.
            updateActionEntry(modifiedAction, message, request.name, request.label, request.clientActionName, false);
            actionsAdapter.notifyDataSetChanged();
        }

        /**
         * Finds the first stored entry whose table maps this message's id to a state with the same
         * client action name, label and name, removes it, appends modifiedAction unless isRemove
         * is true, and saves. Later duplicates are left alone, and without a match the store is
         * not saved.
         */
        private void updateActionEntry(Hashtable<String, ActionState> modifiedAction, Message message, String action_id, String label_text, String action_name, boolean isRemove) {
            ArrayList<Hashtable> actionList = ActionStateStore.getStates();
            for(int index = 0; index < actionList.size(); index++){
                Hashtable<String, ActionState> action = actionList.get(index);
                if(action != null){
                    ActionState storedAction = action.get(message.getId());
                    if(storedAction != null && storedAction.clientActionName.equals(action_name) && storedAction.label.equals(label_text) && storedAction.name.equals(action_id)){
                        actionList.remove(index);
                        if(!isRemove){
                            actionList.add(modifiedAction);
                        }
                        ActionStateStore.saveStates(actionList);
                        return;
                    }
                }
            }
        }

        /**
         * Seconds left of the action timeout, measured from last_timestamp. For example, with the
         * default 30000 timeout and 12000 elapsed since last_timestamp: 30000/1000 = 30,
         * 12000/1000 = 12, result 18. A last_timestamp of 0 or less gives 0, which callers treat
         * as not pending.
         */
        public int getRemainingTime(long last_timestamp) {
            // The stored timeout is read as a long and narrowed to int; 30 * 1000 is the default
            // when the preference is missing.
            int timeout = (int) AppPrefs.getPrefs().getLong("timeout", 30 * 1000);
            timeout = timeout / 1000;
            int remaningTime = 0;
            if (last_timestamp > 0) {
                remaningTime = timeout - (int) ((TimeUtil.now() - last_timestamp) / 1000);
            }
            return remaningTime;
        }

        @Override
        public int getItemCount() {
            // A null list counts as no rows.
            return actions == null ? 0 : actions.size();
        }

        @Override
        public void onBindViewHolder(final ActionViewHolder holder, int position) {
            // Any failure while binding one row is logged and the row is left as far as it got, so
            // a malformed action cannot stop the list from drawing.
            try {
                final DisplayCard.Action action = actions.get(position);
                final String label = action.getLabel();
                final String name = action.getName();
                final String type = action.getType();
                // The plain label and accent colour are reset first, so a recycled row shows no
                // earlier spinner or result unless the stored state below sets it again.
                holder.labelView.setText(label);
                holder.labelView.setVisibility(View.VISIBLE);
                holder.labelView.setTextColor(ThemeUtils.getColorAttribute(holder.labelView.getContext(), R.attr.colorAccent));
                holder.progressBar.setVisibility(View.GONE);
                // The type is compared ignoring case; a type that is neither url nor client_action
                // gets a label but no click handler set here.
                if (type.equalsIgnoreCase("url")) {
                    holder.actionsParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LiveChatUtil.openUrl(action.getLink());
                        }
                    });
                } else if (type.equalsIgnoreCase("client_action")) {
                    final String client_action = action.getClientActionName();
                    boolean isLoading = false;
                    ArrayList<Hashtable> actionList = ActionStateStore.getStates();
                    ActionState actionState = null;
                    // Restore the stored state of this action: pending (with its timer) or finished
                    if (actionList != null && actionList.size() > 0) {
                        for (int index = 0; index < actionList.size(); index++) {
                            Hashtable<String, ActionState> actionState_item = actionList.get(index);
                            if (actionState_item != null) {
                                actionState = actionState_item.get(message.getId());
                                if (actionState != null && actionState.clientActionName.equals(client_action) && actionState.label.equals(label) && actionState.name.equals(name)) {
                                    // A stored pending entry carries its own timer. That timer
                                    // is cancelled before a new countdown starts, and the new one
                                    // is stored in its place. Without this, two timers could both
                                    // call onFinish for the same action.
                                    timer = (ActionCountdownTimer) actionState.timer;
                                    // A zero timestamp means the entry has no running countdown,
                                    // so no timer is started for it.
                                    if (actionState.timestamp != 0) {
                                        int remainingTime = getRemainingTime(actionState.timestamp);
                                        // A nonzero remaining time marks the row as loading and
                                        // restarts the countdown for the seconds left, ticking
                                        // once per second; for example 18 seconds gives an 18000
                                        // ms timer.
                                        if (remainingTime != 0) {
                                            isLoading = true;
                                            if(timer!=null)
                                                timer.cancel();
                                            timer = new ActionCountdownTimer(remainingTime * 1000, 1000, actionState);
                                            timer.setListener(this);
                                            actionState.timer = timer;
                                            timer.start();
                                        }
                                    }
                                    // A stored status means the action has finished: its result
                                    // replaces the label, and the entry is then removed from the
                                    // store.
                                    if (actionState.status != null) {
                                        holder.labelView.setVisibility(View.VISIBLE);
                                        if (actionState.statusMessage != null) {
                                            // The Timeout text set by onFinish is shown as the
                                            // localized timed-out string; any other message is
                                            // shown as given.
                                            if (actionState.statusMessage.equalsIgnoreCase("Timeout")) {
                                                holder.labelView.setText(holder.labelView.getContext().getResources().getString(R.string.livechat_message_timedout));
                                            } else {
                                                holder.labelView.setText(actionState.statusMessage);
                                            }
                                            // success colours the text green, failure or timeout
                                            // red; a status with no message keeps the accent
                                            // colour and the plain label.
                                            if (actionState.status.equalsIgnoreCase("success")) {
                                                holder.labelView.setTextColor(Color.GREEN);
                                            } else if (actionState.status.equalsIgnoreCase("failure") || actionState.status.equalsIgnoreCase("timeout")) {
                                                holder.labelView.setTextColor(Color.RED);
                                            }
                                        }
                                        // With isRemove true this new state is not stored;
                                        // updateActionEntry only deletes the matching entry, so
                                        // the result shows on this bind and a later bind finds no
                                        // entry unless one is stored again.
                                        actionState =  new ActionState(message.getId(), message.getId(), name, label, client_action, false, null, null, 0, isLoading?timer : null);
                                        Hashtable<String, ActionState> modifiedAction = new Hashtable<>();
                                        modifiedAction.put(message.getId(), actionState);
                                        updateActionEntry(modifiedAction, message, name, label, client_action, true);
                                        // Stops at the first matching entry, which makes later
                                        // duplicates for the same action irrelevant to the row.
                                        break;
                                    } else {
                                        // A matching entry without status is still pending: the
                                        // spinner takes the label's place until a result or
                                        // timeout is stored.
                                        holder.progressBar.setVisibility(View.VISIBLE);
                                        holder.labelView.setVisibility(View.GONE);
                                        break;
                                    }
                                } else {
                                    holder.progressBar.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    // Final copies for the click listener, which runs after this bind has
                    // returned.
                    final String action_id = name;
                    final String label_text = label;
                    final String action_name = client_action;

                    holder.actionsParent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap starts the action only if no stored entry matches it, so
                            // tapping a pending action, or one whose result has not been cleared
                            // yet, does nothing.
                            boolean isNewEntry = true;
                            ArrayList<Hashtable> actionList = ActionStateStore.getStates();
                            if (actionList != null && actionList.size() > 0) {
                                for (int index = 0; index < actionList.size(); index++) {
                                    Hashtable<String, ActionState> actionState = actionList.get(index);
                                    if (actionState != null) {
                                        ActionState storedAction = actionState.get(message.getId());
                                        if (storedAction != null && storedAction.clientActionName.equals(action_name) && storedAction.label.equals(label_text) && storedAction.name.equals(action_id)) {
                                            isNewEntry = false;
                                        }
                                    }
                                }
                            }
                            // The action also needs a handler set on the registry and its name
                            // registered; otherwise the tap is ignored and nothing is stored.
                            if (isNewEntry && ZohoLiveChat.CustomActionRegistry.getActionHandler() != null) {
                                if(ZohoLiveChat.CustomActionRegistry.getRegisteredActions().contains(action_name)) {
                                    // The pending state is stored with the current time before the
                                    // handler runs, so a rebind during the call shows the spinner
                                    // and resumes the countdown from that time.
                                    ActionState actionState =  new ActionState(message.getId(), message.getId(), action_id, label_text, action_name, true, null, null, TimeUtil.now(), null);
                                    if(actionList == null) {
                                        actionList = new ArrayList<>();
                                    }
                                    Hashtable<String, ActionState> modifiedAction = new Hashtable<>();
                                    modifiedAction.put(message.getId(), actionState);
                                    actionList.add(modifiedAction);
                                    ActionStateStore.saveStates(actionList);
                                    // The request has no id; it carries the action name, label and
                                    // client action name that saveActionResult later uses to find
                                    // this entry.
                                    ClientActionRequest request = new ClientActionRequest(null, action_id, label_text, action_name);
                                    try
                                    {
                                        // Each of the four callbacks stores a success or failure
                                        // result, with or without a message, through
                                        // saveActionResult.
                                        ZohoLiveChat.CustomActionRegistry.getActionHandler().handleCustomAction(request, new SalesIQCustomActionListener() {
                                            @Override
                                            public void onFailure() {
                                                saveActionResult(message, request,"failure", null);
                                            }

                                            @Override
                                            public void onSuccess() {
                                                saveActionResult(message, request, "success", null);
                                            }

                                            @Override
                                            public void onFailure(String message_string) {
                                                saveActionResult(message, request, "failure", message_string);
                                            }

                                            @Override
                                            public void onSuccess(String message_string) {
                                                saveActionResult(message, request, "success", message_string);
                                            }
                                        });
                                        // Refreshes the rows so this action picks up its new
                                        // pending entry and shows the spinner.
                                        if(actionsAdapter != null) {
                                            actionsAdapter.notifyDataSetChanged();
                                        }
                                    }catch (Exception e){
                                        // An exception from the handler is logged; the pending
                                        // entry stored above stays in the store.
                                        LiveChatUtil.log(e);
                                    }
                                }
                            }
                        }

                    });
                }
                // Only the last row hides its divider, so dividers appear only between rows.
                if (position == getItemCount() - 1) {
                    holder.dividerView.setVisibility(View.GONE);
                } else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
            }
            catch(Exception e){
                LiveChatUtil.log(e);
            }
        }

        @Override
        public ActionsAdapter.ActionViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // Each row is inflated from the action item layout without attaching it to the parent;
            // the RecyclerView attaches it.
            return new ActionsAdapter.ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_widget_actions_item, parent, false));
        }

        @Override
        public void onFinish(ActionState entity) {
            entity.isRunning = false;
            entity.status = "timeout";
            entity.statusMessage = "Timeout";
            entity.timestamp = 0;
            Hashtable<String, ActionState> modifiedAction = new Hashtable<>();
            modifiedAction.put(entity.messageId, entity);
            // Matching uses the entity's own message id, name, label and client action name, so
            // the entry is found even after the row has been rebound.
            replaceActionEntry(modifiedAction, entity);
            if(actionsAdapter != null) {
                actionsAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onTick(int remainingTime) {

        }

        /**
         * Views of one action row, looked up once when the row is inflated.
         */
        class ActionViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout actionsParent;
            private TextView labelView;
            private View dividerView;
            private ProgressBar progressBar;

            ActionViewHolder(View itemView) {
                super(itemView);
                actionsParent = itemView.findViewById(R.id.siq_chat_card_actions_parent);
                labelView = itemView.findViewById(R.id.siq_chat_card_action_label);
                // The label uses the app's label typeface; its text, visibility and colour are set
                // on each bind.
                labelView.setTypeface(AppPrefs.getLabelTypeface());
                dividerView = itemView.findViewById(R.id.siq_chat_card_actions_divider);
                progressBar = itemView.findViewById(R.id.siq_chat_card_action_progressbar);
            }
        }

    }

}
