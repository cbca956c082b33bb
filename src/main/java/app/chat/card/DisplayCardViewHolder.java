/*
 * Renders a chat message that carries a display card: a horizontally paged strip of images with a
 * scrolling indicator, a title and subtitle, and a vertical list of action rows. bindMessage fills
 * these from the message meta and drops client actions whose names are not registered.
 * ImagesAdapter tracks which image page is in view in currentElementIndex, which ActionsAdapter
 * reads when an action is clicked or bound. Client action progress is kept in ActionStateStore as
 * a list of Hashtables, each mapping a message id to an ActionState. A click appends a pending
 * entry, ActionResultListener or the countdown timer replaces it with a result, and binding shows
 * that result once and then removes it.
 */
package app.chat.card;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import app.chat.view.PagerScrollingIndicator;
import com.zoho.livechat.android.ClientActionRequest;
import com.zoho.livechat.android.ActionState;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.MobilistenUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.AttachmentActions;
import prefs.AppPrefs;
import common.TimeUtil;
import images.ImageLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Layout lookups, theming and both layout managers are set up once in the constructor. bindMessage
 * can run many times on the same instance as the chat list recycles it, so the card views and
 * currentElementIndex are reset there.
 */
public class DisplayCardViewHolder extends MessagesBaseViewHolder {

    private ConstraintLayout textParent;
    private RecyclerView actionsList;
    /**
     * A new adapter is assigned on each bind that has actions to show. ActionResultListener and
     * the timer callbacks refresh through this field, so they redraw whichever adapter the holder
     * currently shows.
     */
    ActionsAdapter actionsAdapter;
    private LinearLayoutManager actionsLayoutManager;
    private LinearLayoutManager imagesLayoutManager;
    private LinearLayout imagesParent, indicatorParent;
    private RecyclerView imagesList;
    private ImagesAdapter imagesAdapter;
    private TextView titleView, subtitleView, timeView;
    private AttachmentActions cardClickListener;
    /**
     * Position of the image page in view; the actions use it to pick the element whose id goes
     * into a client action request. It is reset to 0 on bind and changes only when image scrolling
     * comes to rest.
     */
    private int currentElementIndex = 0;
    /**
     * Created by the first image bind and added to imagesList once, then kept for the holder's
     * lifetime, so later binds do not stack further listeners.
     */
    private RecyclerView.OnScrollListener elementScrollListener;


    public DisplayCardViewHolder(View itemView, ConstraintLayout parentView, AttachmentActions clickListener) {
        super(itemView);
        setParentLayout(parentView);
        this.cardClickListener = clickListener;
        textParent = itemView.findViewById(R.id.siq_chat_card_text_parent);
        // Each card section gets the operator message background colour with the base holder's
        // corner radius; the indicator strip uses its own themed colour.
        textParent.setBackground(ThemeUtils.createBackgroundDrawable(0, ThemeUtils.getAttrColor(textParent.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), getCornerRadius(), 0, 0));
        imagesParent = itemView.findViewById(R.id.siq_chat_card_images_list_parent);
        imagesParent.setBackground(ThemeUtils.createBackgroundDrawable(0, ThemeUtils.getAttrColor(imagesParent.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), getCornerRadius(), 0, 0));
        indicatorParent = itemView.findViewById(R.id.scrollingIndicatorParent);
        indicatorParent.setBackground(ThemeUtils.createBackgroundDrawable(0, ThemeUtils.getAttrColor(indicatorParent.getContext(), R.attr.siq_scrollingindicator_backgroundcolor), getCornerRadius(), 0, 0));
        imagesList = imagesParent.findViewById(R.id.siq_chat_card_images_list);
        imagesLayoutManager = new LinearLayoutManager(imagesList.getContext(), RecyclerView.HORIZONTAL, false);
        // The snap helper makes the image strip settle on one page at a time, so the first visible
        // position stands for the element the user is looking at.
        PagerSnapHelper snapHelper = new PagerSnapHelper();
        snapHelper.attachToRecyclerView(imagesList);
        titleView = itemView.findViewById(R.id.siq_chat_card_title_text);
        titleView.setTypeface(AppPrefs.getTypeface());
        subtitleView = itemView.findViewById(R.id.siq_message_alternative_text);
        actionsList = itemView.findViewById(R.id.siq_chat_card_actions_list);
        actionsList.getBackground().setColorFilter(ThemeUtils.getAttrColor(actionsList.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        // Both layout managers are built once here and attached in bindMessage only when the
        // matching list has content to show.
        actionsLayoutManager = new LinearLayoutManager(actionsList.getContext());
        setupTextView(subtitleView);
        timeView = itemView.findViewById(R.id.siq_message_alternative_time_text_view);
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);
        MessagesAdapter.setMessageContent(getMessageTextView(), message.getContent(), message, isFormattingEnabled(), false);

        Message.Meta.DisplayCard displayCard = message.getMeta() != null && message.getMeta().getDisplayCard() != null ? message.getMeta().getDisplayCard() : null;
        if (displayCard != null) {
            // Each bind starts on the first element, matching scrollToPosition(0) below, so an
            // index left over from the previously bound message is not used for action requests.
            currentElementIndex = 0;
            List<Message.Meta.DisplayCard.Element> elements = displayCard.getElements();
            if (elements != null && !elements.isEmpty()) {
                imagesList.setLayoutManager(imagesLayoutManager);
                imagesAdapter = new ImagesAdapter(displayCard, message);
                imagesList.setAdapter(imagesAdapter);
                imagesList.scrollToPosition(0);
                PagerScrollingIndicator indicator = itemView.findViewById(R.id.scrollingIndicator);
                // The indicator is mirrored in right-to-left layouts so that its progress runs in
                // the same direction as the paging.
                if (MobilistenUtil.isRightToLeft()) {
                    indicator.setRotationY(180);
                } else {
                    indicator.setRotationY(0);
                }
                indicator.attachToRecyclerView(imagesList);
            } else {
                imagesList.setAdapter(null);
            }
            String title = displayCard.getTitle();
            if (title != null) {
                MessagesAdapter.setFormattedText(titleView, title, message, true, false, true);
            } else {
                titleView.setText(null);
            }
            String subtitle = displayCard.getSubTitle();
            if (subtitle != null) {
                subtitleView.setVisibility(View.VISIBLE);
                MessagesAdapter.setFormattedText(subtitleView, subtitle, message, true, true, true);
            } else {
                subtitleView.setVisibility(View.GONE);
            }
            // With neither a title nor a subtitle, the base holder's time view is shown instead of
            // the card's own, so exactly one of the two is visible.
            if (title == null && subtitle == null) {
                getTimeTextView().setVisibility(View.VISIBLE);
                timeView.setVisibility(View.GONE);
            } else {
                getTimeTextView().setVisibility(View.GONE);
                timeView.setVisibility(View.VISIBLE);
            }
            List<Message.Meta.DisplayCard.Action> actions = displayCard.getActions();
            if (actions != null) {
                // Removal happens on a copy while the original is scanned from the end, so each
                // index i still points at the same action in temp. For example, with [url,
                // unregistered A, unregistered B], index 2 and then index 1 are removed, leaving
                // [url]. Client actions with a null name are kept.
                List<Message.Meta.DisplayCard.Action> temp = new ArrayList<>(actions);
                // Filter only the registered client actions
                for (int i = actions.size() - 1; i >= 0; i--) {
                    Message.Meta.DisplayCard.Action action = actions.get(i);
                    if ("client_action".equalsIgnoreCase(LiveChatUtil.getString(action.getType())) && action.getClientActionName() != null && !ZohoLiveChat.CustomActionRegistry.getRegisteredActions().contains(action.getClientActionName())) {
                        temp.remove(i);
                    }
                }
                // If filtering leaves nothing, the adapter is cleared so that rows from a
                // previously bound message do not stay on screen.
                if (temp.size() > 0) {
                    actionsList.setLayoutManager(actionsLayoutManager);
                    actionsAdapter = new ActionsAdapter(temp, displayCard, message);
                    actionsList.setAdapter(actionsAdapter);
                } else {
                    actionsList.setAdapter(null);
                }
            } else {
                actionsList.setAdapter(null);
            }

        }
        // The card's time text is set on every bind, including when the message has no display
        // card.
        timeView.setText(message.getFormattedClientTime());
    }

    public class ImagesAdapter extends RecyclerView.Adapter<ImagesAdapter.ImageViewHolder> {

        private List<Message.Meta.DisplayCard.Element> elements;
        private Message.Meta.DisplayCard displayCard;
        private Message message;

        /**
         * Keeps the card's element list as given; getItemCount treats a null list as empty.
         */
        ImagesAdapter(Message.Meta.DisplayCard displayCard, Message message) {
            this.displayCard = displayCard;
            elements = displayCard.getElements();
            this.message = message;
        }

        @Override
        public void onBindViewHolder(final ImageViewHolder holder, int position) {
            try {
                // The position is read from the holder. Any exception while loading the image is
                // logged, and the click handler below is still attached.
                Message.Meta.DisplayCard.Element element = elements.get(holder.getAdapterPosition());
                holder.imageView.setVisibility(View.VISIBLE);
                if (element.getImage() != null) {
                    ImageLoader.load(holder.imageView, element.getImage());
                }

                // Only the first bind installs the listener. When scrolling settles, the first
                // visible page becomes currentElementIndex, so an action clicked after swiping to
                // the third image uses element 2.
                if (elementScrollListener == null) {
                elementScrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            currentElementIndex = ((LinearLayoutManager) imagesList.getLayoutManager()).findFirstVisibleItemPosition();
                        }
                    }
                };
                imagesList.addOnScrollListener(elementScrollListener);
                }
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so the image that opens follows the
                    // holder's current place in the list.
                    cardClickListener.openCardImage(message, holder.getAdapterPosition());
                }
            });
        }


        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.siq_widget_images_item, viewGroup, false);

            return new ImageViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return elements == null ? 0 : elements.size();
        }

        class ImageViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout imageLayout;
            private CardView cardView;
            ImageView imageView;

            ImageViewHolder(View view) {
                super(view);
                imageLayout = view.findViewById(R.id.siq_chat_card_type_image);
                imageLayout.setBackgroundColor(ThemeUtils.getAttrColor(imageLayout.getContext(), R.attr.siq_backgroundcolor));
                cardView = view.findViewById(R.id.siq_chat_card_type_image_layout);
                cardView.getBackground().setColorFilter(ThemeUtils.getAttrColor(cardView.getContext(), R.attr.siq_chat_message_backgroundcolor_operator), PorterDuff.Mode.SRC_ATOP);
                imageView = view.findViewById(R.id.siq_chat_card_image);
            }
        }
    }


    /**
     * Binds one row per filtered action. It also acts as the LoaderTimerListener for the
     * ActionCountdownTimer instances it starts, so their end arrives in onFinish.
     */
    public class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.ActionViewHolder> implements LoaderTimerListener {
        private List<Message.Meta.DisplayCard.Action> actions;
        private Message.Meta.DisplayCard displayCard;
        Message message;
        private ActionCountdownTimer actionTimer;
        // Owning view holder, used by ActionResultListener to refresh the current actions adapter
        final DisplayCardViewHolder displayCardViewHolder = DisplayCardViewHolder.this;

        ActionsAdapter(List<Message.Meta.DisplayCard.Action> actions, Message.Meta.DisplayCard displayCard, Message message) {
            this.actions = actions;
            this.displayCard = displayCard;
            this.message = message;
        }

        /**
         * Finds the stored entry, keyed by currentAction.key, whose client action name, label and
         * name all match, removes it and appends the replacement at the end of the list. The list
         * is saved even when no entry matched; in that case it is written back unchanged.
         */
        private void replaceStoredAction(Hashtable action, ActionState currentAction) {
            ArrayList<Hashtable> actionItems = ActionStateStore.getStates();
            if (actionItems != null) {
                for (int i = 0; i < actionItems.size(); i++) {
                    Hashtable actionItem = actionItems.get(i);
                    if (actionItem != null) {
                        ActionState ActionState = (ActionState) actionItem.get(currentAction.key);
                        if (ActionState != null) {
                            if (ActionState.clientActionName.equals(currentAction.clientActionName) && ActionState.label.equals(currentAction.label) && ActionState.name.equals(currentAction.name)) {
                                actionItems.remove(i);
                                actionItems.add(action);
                                break;
                            }
                        }
                    }
                }
            }
            ActionStateStore.saveStates(actionItems);
        }

        /**
         * Turns a handler outcome into a finished state that carries the status and an optional
         * message, keyed by the message id as a string. It swaps this state in for the pending
         * entry added by onActionClicked. If no matching entry is stored, updateStoredAction saves
         * nothing and the result is not recorded.
         */
        final void notifyActionResult(Message message, ClientActionRequest request, String status, String statusMessage) {
            ActionState action = new ActionState(LiveChatUtil.getString(message.getId()), request.elementId, request.name, request.label, request.clientActionName, false, status, statusMessage, 0, null);
            Hashtable actionState = new Hashtable();
            actionState.put(LiveChatUtil.getString(message.getId()), action);
            updateStoredAction(actionState, message, request.name, request.label, request.clientActionName, false);
            DisplayCardViewHolder.this.actionsAdapter.notifyDataSetChanged();
        }

        /**
         * Update an existing stored Action State
         */
        private void updateStoredAction(Hashtable action, Message message, String name, String label, String clientActionName, boolean isPending) {
            ArrayList<Hashtable> actionItems = ActionStateStore.getStates();
            for (int i = 0; i < actionItems.size(); i++) {
                Hashtable actionItem = actionItems.get(i);
                if (actionItem != null) {
                    ActionState ActionState = (ActionState) actionItem.get(message.getId());
                    if (ActionState != null) {
                        if (ActionState.clientActionName.equals(clientActionName) && ActionState.label.equals(label) && ActionState.name.equals(name)) {
                            actionItems.remove(i);
                            if (!isPending) {
                                actionItems.add(action);
                            }
                            ActionStateStore.saveStates(actionItems);
                            return;
                        }
                    }
                }
            }
        }

        /**
         * A click is ignored while any entry for the same message and action exists, whether it is
         * still pending or holds a result not yet shown, so a second click does not start another
         * run.
         */
        private void onActionClicked(String clientActionName, String label, String name, View view) {
            ArrayList<Hashtable> actionItems = ActionStateStore.getStates();
            if (actionItems != null && actionItems.size() > 0) {
                for (int i = 0; i < actionItems.size(); i++) {
                    Hashtable storedAction = actionItems.get(i);
                    if (storedAction != null) {
                        ActionState currentStoredAction = (ActionState) storedAction.get(message.getId());
                        if (currentStoredAction != null) {
                            if (currentStoredAction.clientActionName.equals(clientActionName) && currentStoredAction.label.equals(label) && currentStoredAction.name.equals(name)) {
                                //Action already exists
                                return;
                            }
                        }
                    }
                }
            }

            // Without a registered action handler, the click does nothing and no state is stored.
            if (ZohoLiveChat.CustomActionRegistry.getActionHandler() != null) {
                // The card must have elements, and currentElementIndex must be in range. Otherwise
                // the click does nothing.
                if (displayCard.getElements() == null || currentElementIndex >= displayCard.getElements().size()) {
                    return;
                }
                Message.Meta.DisplayCard.Element element = displayCard.getElements().get(currentElementIndex);
                // The pending entry records TimeUtil.now() as its start. Binding uses it to
                // restart the countdown for the time left, and isCurrentRun compares it to tell
                // this run apart from a later one.
                ActionState currentAction = new ActionState(message.getId(), element.getId(), name, label, clientActionName, true, null, null, TimeUtil.now(), null);
                if (actionItems == null) {
                    actionItems = new ArrayList<>();
                }
                Hashtable actionState = new Hashtable();
                actionState.put(message.getId(), currentAction);
                actionItems.add(actionState);
                // The entry is saved before the handler runs, so a handler that reports back at
                // once still finds it for updateStoredAction to replace.
                ActionStateStore.saveStates(actionItems);

                ClientActionRequest request = new ClientActionRequest(element.getId(), name, label, clientActionName);
                try {
                    ZohoLiveChat.CustomActionRegistry.getActionHandler().handleCustomAction(request, new ActionResultListener(this, request));
                    // Redraw so that the clicked row picks up the new stored state.
                    actionsAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // If the handler throws, the pending entry stays saved, and later clicks on
                    // the same action are ignored by the check above.
                    LiveChatUtil.log(e);
                }
            }
        }

        @Override
        public int getItemCount() {
            return actions == null ? 0 : actions.size();
        }

        public int remainingSeconds(long startTime) {
            // The timeout preference is in milliseconds with a default of 30000, so period is 30.
            // A start 12 s ago gives 30 - 12 = 18. A start time of 0 means nothing is timing and
            // gives 0, which callers treat as no countdown.
            int period = (int) AppPrefs.getPreferences().getLong("timeout", 30 * 1000) / 1000;
            int remainingTime = startTime > 0 ? period - (int) ((TimeUtil.now() - startTime) / 1000) : 0;
            return remainingTime;
        }


        @Override
        public void onBindViewHolder(final ActionViewHolder holder, int position) {
            try {
                Message.Meta.DisplayCard.Action action = actions.get(position);
                String label = action.getLabel(), name = action.getName();
                Message.Meta.DisplayCard.Element element = null;
                // element stays null when the card has no elements or the index is out of range;
                // in that case a shown result is not cleared from the store.
                if (displayCard.getElements() != null && currentElementIndex < displayCard.getElements().size()) {
                    element = displayCard.getElements().get(currentElementIndex);
                }
                holder.labelView.setText(label);
                holder.labelView.setVisibility(View.VISIBLE);
                holder.labelView.setTextColor(ThemeUtils.getAttrColor(holder.labelView.getContext(), R.attr.colorAccent));
                holder.progressBar.setVisibility(View.GONE);
                // A url action only opens its link; no state is stored for it.
                if (action.getType().equalsIgnoreCase("url")) {
                    String link = action.getLink();
                    holder.actionLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LiveChatUtil.handleUri(v.getContext(), link);
                        }
                    });
                } else if (action.getType().equalsIgnoreCase("client_action")) {
                    String clientActionName = action.getClientActionName();

                    ArrayList<Hashtable> actionItems = ActionStateStore.getStates();
                    if (actionItems != null && actionItems.size() > 0) {
                        for (int i = 0; i < actionItems.size(); i++) {
                            Hashtable storedAction = actionItems.get(i);
                            if (storedAction != null) {
                                ActionState currentStoredAction = (ActionState) storedAction.get(message.getId());
                                if (currentStoredAction != null) {
                                    if (currentStoredAction.clientActionName.equals(clientActionName) && currentStoredAction.label.equals(label) && currentStoredAction.name.equals(name)) {
                                        //Client Action already exists. Display the result
                                        actionTimer = (ActionCountdownTimer) currentStoredAction.timer;
                                        boolean timerStarted = false;
                                        // A non-zero timestamp marks a run that is still timing.
                                        // The old timer is cancelled and a new one is started for
                                        // only the seconds left, ticking each second. For example,
                                        // rebinding 12 s into a 30 s timeout waits 18 s more. The
                                        // new timer is kept on the entry and the list is saved.
                                        if (currentStoredAction.timestamp != 0) {
                                            int seconds = remainingSeconds(currentStoredAction.timestamp);
                                            if (seconds != 0) {
                                                if (actionTimer != null) {
                                                    actionTimer.cancel();
                                                }
                                                actionTimer = new ActionCountdownTimer(seconds * 1000, 1000, currentStoredAction);
                                                actionTimer.setListener(this);
                                                actionTimer.start();
                                                timerStarted = true;
                                                currentStoredAction.timer = actionTimer;
                                                ActionStateStore.saveStates(actionItems);
                                            }
                                        }
                                        // A status means the handler or the timeout has answered.
                                        // A message replaces the label, and "Timeout" is shown as
                                        // the localized timed-out text, in green for success and
                                        // red for failure or timeout. With no message, the plain
                                        // label and accent colour stay.
                                        if (currentStoredAction.status != null) {
                                            holder.labelView.setVisibility(View.VISIBLE);
                                            if (currentStoredAction.statusMessage != null) {
                                                if (currentStoredAction.statusMessage.equalsIgnoreCase("Timeout")) {
                                                    holder.labelView.setText(holder.labelView.getContext().getResources().getString(R.string.livechat_message_timedout));
                                                } else {
                                                    holder.labelView.setText(currentStoredAction.statusMessage);
                                                }
                                                if (currentStoredAction.status.equalsIgnoreCase("success")) {
                                                    holder.labelView.setTextColor(Color.GREEN);
                                                } else if (currentStoredAction.status.equalsIgnoreCase("failure") || currentStoredAction.status.equalsIgnoreCase("timeout")) {
                                                    holder.labelView.setTextColor(Color.RED);
                                                }
                                            }
                                            if (element != null) {
                                                // updateStoredAction is called with isPending true,
                                                // so this new state is not stored and the result
                                                // entry is removed. The result appears on this bind,
                                                // and later binds show the plain label again.
                                                currentStoredAction = new ActionState(message.getId(), element.getId(), name, label, clientActionName, false, null, null, 0, timerStarted ? actionTimer : null);
                                                Hashtable actionState = new Hashtable();
                                                actionState.put(message.getId(), currentStoredAction);
                                                updateStoredAction(actionState, message, name, label, clientActionName, true);
                                            }
                                            break;
                                        } else {
                                            // No status yet means the run is still pending, so the
                                            // row shows only the progress bar.
                                            holder.progressBar.setVisibility(View.VISIBLE);
                                            holder.labelView.setVisibility(View.GONE);
                                            break;
                                        }
                                    }
                                }
                                // Reached only for entries that did not match this row, because
                                // every match breaks out of the loop.
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                    // The click handler is attached even while a run is pending; the duplicate
                    // check in onActionClicked keeps a second click from starting another run.
                    holder.actionLayout.setOnClickListener(view -> onActionClicked(clientActionName, label, name, view));
                }
                // The divider is hidden under the last row only.
                if (position == getItemCount() - 1) {
                    holder.dividerView.setVisibility(View.GONE);
                } else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // Any exception while binding is logged, and the row keeps whatever was set up to
                // that point.
                LiveChatUtil.log(e);
            }
        }

        @Override
        public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ActionViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.siq_widget_actions_item, parent, false));
        }

        /**
         * Finds the stored entry for the same message and action and compares start times. A timer
         * left over from an earlier run, whose entry has since been replaced by a new click,
         * therefore cannot mark the new run as timed out. Returns false when no such entry is
         * stored, such as after the result has been shown and removed.
         */
        private boolean isCurrentRun(ActionState currentAction) {
            ArrayList<Hashtable> actionItems = ActionStateStore.getStates();
            if (actionItems != null) {
                for (Hashtable actionItem : actionItems) {
                    ActionState stored = actionItem != null ? (ActionState) actionItem.get(currentAction.messageId) : null;
                    if (stored != null && stored.clientActionName.equals(currentAction.clientActionName) && stored.label.equals(currentAction.label) && stored.name.equals(currentAction.name)) {
                        return stored.timestamp == currentAction.timestamp;
                    }
                }
            }
            return false;
        }

        @Override
        public void onFinish(ActionState currentAction) {
            if (!isCurrentRun(currentAction)) {
                return;
            }
            currentAction.isRunning = false;
            currentAction.status = "timeout";
            currentAction.statusMessage = "Timeout";
            currentAction.timestamp = 0;
            Hashtable actionState = new Hashtable();
            actionState.put(currentAction.key, currentAction);
            replaceStoredAction(actionState, currentAction);

            actionsAdapter.notifyDataSetChanged();
        }

        @Override
        public void onTick(int time) {

        }

        /**
         * Holds a row's click area, label, divider and progress bar; the label font comes from
         * AppPrefs.
         */
        class ActionViewHolder extends RecyclerView.ViewHolder {

            private LinearLayout actionLayout;
            private TextView labelView;
            private View dividerView;
            private ProgressBar progressBar;

            ActionViewHolder(View view) {
                super(view);
                actionLayout = view.findViewById(R.id.siq_chat_card_actions_parent);
                labelView = view.findViewById(R.id.siq_chat_card_action_label);
                labelView.setTypeface(AppPrefs.getTypeface());
                dividerView = view.findViewById(R.id.siq_chat_card_actions_divider);
                progressBar = view.findViewById(R.id.siq_chat_card_action_progressbar);
            }
        }

    }
}
