/*
 * Binds a display-card message. It shows a title taken from the message content, an optional
 * HTML-unescaped description, an optional image, a list of knowledge-base articles and a list of
 * link or client actions, each list in its own RecyclerView. Before the actions are shown, client
 * actions whose name is not in the custom action registry are removed from the list.
 * ActionsAdapter runs client actions through the registered handler and records each action's
 * progress in ActionStateStore as a list of single-entry Hashtables mapping a message id to an
 * ActionState. That record lets a spinner, a countdown or a success, failure or timeout label
 * survive rebinding. A countdown restored from the stored start time marks the action as timed out
 * when it expires.
 */
package app.chat.card;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.ZohoLiveChat;
import com.zoho.livechat.android.ActionState;
import com.zoho.livechat.android.ClientActionRequest;
import com.zoho.livechat.android.listeners.LoaderTimerListener;
import com.zoho.livechat.android.listeners.SalesIQCustomActionListener;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.salesiqembed.ZohoSalesIQ;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.AttachmentActions;

import prefs.AppPrefs;
import common.TimeUtil;
import images.ImageLoader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DisplayCardViewHolder2 extends MessagesBaseViewHolder {

    private ImageView imageView;
    private TextView timeText;
    private TextView titleText;
    private TextView descriptionText;

    private LinearLayout articlesParent;
    private TextView articlesTitle;
    private RecyclerView articlesList;
    /**
     * Both layout managers are created once and reattached on each bind. Each one belongs to its
     * own RecyclerView only.
     */
    private LinearLayoutManager articlesLayoutManager;

    private RecyclerView actionsList;
    private LinearLayout actionsParent;
    private LinearLayoutManager actionsLayoutManager;
    private AttachmentActions cardListener;

    /**
     * This is set only when a bind has actions to show. ActionsAdapter callbacks refresh whatever
     * adapter this field holds at that moment, which is not necessarily the adapter that received
     * the callback.
     */
    private ActionsAdapter actionsAdapter;

    public DisplayCardViewHolder2(View itemview, ConstraintLayout parentLayout, AttachmentActions listener) {
        super(itemview);

        super.setContentLayout(parentLayout);

        this.cardListener = listener;
        imageView = itemview.findViewById(R.id.siq_chat_card_image);
        titleText = itemview.findViewById(R.id.siq_chat_card_text);
        titleText.setTypeface(AppPrefs.getTitleTypeface());
        setupTextView(titleText);
        descriptionText = itemview.findViewById(R.id.siq_chat_card_description);
        descriptionText.setTypeface(AppPrefs.getBodyTypeface());
        articlesParent = itemview.findViewById(R.id.siq_chat_card_articles_list_parent);
        articlesTitle = itemview.findViewById(R.id.siq_chat_card_articles_title);
        articlesTitle.setTypeface(AppPrefs.getTitleTypeface());
        articlesList = itemview.findViewById(R.id.siq_chat_card_articles_list);
        articlesLayoutManager = new LinearLayoutManager(articlesList.getContext());
        actionsParent = itemview.findViewById(R.id.siq_chat_card_links_actionlist_parent);
        ((actionsParent.getBackground())).setColorFilter(ThemeUtils.resolveColor(actionsParent.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        actionsList = itemview.findViewById(R.id.siq_chat_card_links_actionlist);
        (actionsList.getBackground()).setColorFilter(ThemeUtils.resolveColor(actionsList.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        actionsLayoutManager = new LinearLayoutManager(actionsList.getContext());
        setupTextView(descriptionText);
        timeText = itemview.findViewById(R.id.siq_article_widget_timetextview);
        // This overrides the title typeface set on articlesTitle earlier in the constructor, so
        // the body typeface is the one in effect.
        articlesTitle.setTypeface(AppPrefs.getBodyTypeface());
    }

    private void onImageClick(Message message, View view) {
        cardListener.onDisplayCardImageClick(message);
    }

    @Override
    public void bindCard(SalesIQChat chat, Message currentItem) {
        super.bindCard(chat, currentItem);
        MessagesAdapter.setMessageText(titleText, currentItem.getContent(), currentItem, shouldFormatText());
        // With no meta or no display card, none of the views below, including the time and the
        // image listener, are updated on this bind.
        if (currentItem.getMeta() != null && currentItem.getMeta().getDisplayCard() != null) {
            String description = currentItem.getMeta().getDisplayCard().getDescription();
            if (description != null) {
                descriptionText.setVisibility(View.VISIBLE);
                MessagesAdapter.setFormattedText(descriptionText, LiveChatUtil.unescapeHtml(description), currentItem, true, false, true);
            } else {
                descriptionText.setVisibility(View.GONE);
            }
            List<?> articles = currentItem.getMeta().getDisplayCard().getArticles();
            // An empty list hides the articles block just as null does.
            if (articles != null && articles.size() > 0) {
                articlesParent.setVisibility(View.VISIBLE);
                // The value is compared with Boolean.TRUE, so a null hide flag counts as false and
                // the title is shown.
                if(Boolean.TRUE.equals(currentItem.getMeta().getDisplayCard().isHideLabel())){
                    articlesTitle.setVisibility(View.GONE);
                }else {
                    articlesTitle.setVisibility(View.VISIBLE);
                }
                articlesList.setLayoutManager(articlesLayoutManager);
                // Articles arrive as untyped Gson maps and are cast raw to LinkedTreeMap entries.
                // A new adapter is built on every bind.
                ArticlesAdapter articlesAdapter = new ArticlesAdapter((List) articles);
                articlesList.setAdapter(articlesAdapter);
            } else {
                articlesParent.setVisibility(View.GONE);
            }

            if (currentItem.getMeta().getDisplayCard().getImage() != null) {
                imageView.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(imageView, currentItem.getMeta().getDisplayCard().getImage(), 10.0F);
            } else {
                imageView.setVisibility(View.GONE);
            }

            if(currentItem.getMeta().getDisplayCard().getActions()!=null) {
                List<Message.Meta.DisplayCard.Action> actions = currentItem.getMeta().getDisplayCard().getActions();
                // Drop client actions that have no registered handler
                for (int i = actions.size() - 1; i >= 0; i--) {
                    // The loop runs backwards so that removing index i leaves the indices still to
                    // visit unchanged. Only client actions whose name is missing from
                    // ZohoLiveChat.CustomActionRegistry.getRegisteredActions() are removed; url actions and null entries stay.
                    Message.Meta.DisplayCard.Action action = actions.get(i);
                    if (action != null) {
                        String type = LiveChatUtil.getString(action.getType());
                        if ("client_action".equalsIgnoreCase(type)) {
                            String key = LiveChatUtil.getString(action.getClientActionName());
                            if (!ZohoLiveChat.CustomActionRegistry.getRegisteredActions().contains(key)) {
                                actions.remove(i);
                            }
                        }
                    }
                }
                // Null entries survive the filter above and count here, so the actions block is
                // shown as long as any entry remains.
                if (actions.size() > 0) {
                    actionsParent.setVisibility(View.VISIBLE);
                    actionsList.setLayoutManager(actionsLayoutManager);
                    actionsAdapter = new ActionsAdapter(actions, currentItem);
                    actionsList.setAdapter(actionsAdapter);
                } else {
                    actionsParent.setVisibility(View.GONE);
                }
            }else{
                actionsParent.setVisibility(View.GONE);
            }

            // The time is always shown here, unlike the calendar card, which can hide it.
            timeText.setText(currentItem.getFormattedClientTime());
            imageView.setOnClickListener(view -> onImageClick(currentItem, view));
        }
    }

    /**
     * Each article is a map whose first key is the article id and whose value under that key is
     * the displayed name. Only that first entry of each map is read.
     */
    public class ArticlesAdapter extends RecyclerView.Adapter<ArticlesAdapter.ArticleViewHolder> {

        private List<LinkedTreeMap<String, Object>> articles;

        ArticlesAdapter(List<LinkedTreeMap<String, Object>> articles) {
            this.articles = articles;
        }

        @NonNull
        @Override
        public ArticleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ArticleViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_widget_articles_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ArticleViewHolder holder, int position) {
            LinkedTreeMap<String, Object> linkedTreeMap = articles.get(position);
            Iterator<String> iterator = linkedTreeMap.keySet().iterator();
            // For a map with no keys, the recycled row keeps the text and click listener from
            // whatever it last showed.
            if (iterator.hasNext()) {
                final String id = iterator.next();
                // The value is cast to String, so a non-string value throws a ClassCastException
                // here.
                holder.nameText.setText((String) linkedTreeMap.get(id));
                holder.itemParent.setOnClickListener(v -> openArticle(id, v));
            }
        }

        @Override
        public int getItemCount() {
            return articles == null ? 0 : articles.size();
        }

        class ArticleViewHolder extends RecyclerView.ViewHolder {

            private RelativeLayout itemParent;
            private TextView nameText;

            ArticleViewHolder(View view) {
                super(view);
                itemParent = view.findViewById(R.id.siq_chat_card_article_item_parent);
                nameText = view.findViewById(R.id.siq_chat_card_article_name);
                nameText.setTypeface(AppPrefs.getBodyTypeface());
                nameText.setTextColor(ThemeUtils.resolveColor(nameText.getContext(), R.attr.colorAccent));
            }
        }

        /**
         * Opens the article by id in the knowledge base. The view argument is not read.
         */
        private void openArticle(String id, View view) {
            ZohoSalesIQ.KnowledgeBase.open(ZohoSalesIQ.ResourceType.Articles, id, null);
        }
    }

    /**
     * The adapter implements LoaderTimerListener so that the ActionCountdownTimer instances it
     * creates report expiry to onFinish. onTick does nothing.
     */
    public class ActionsAdapter extends RecyclerView.Adapter<ActionsAdapter.ActionViewHolder> implements LoaderTimerListener {

        private List<Message.Meta.DisplayCard.Action> actions;

        /**
         * Holds the timer of the row that was restored most recently. Each timer is also stored in
         * its ActionState, which is where later binds and results find it to cancel it.
         */
        private ActionCountdownTimer countDownTimer;

        private Message message;

        ActionsAdapter(List<Message.Meta.DisplayCard.Action> actions, Message message) {
            this.actions = actions;
            this.message = message;
        }

        @NonNull
        @Override
        public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ActionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.siq_widget_actions_item, parent, false));
        }

        /**
         * The lookup key is actionState.key rather than the message id. Only the first match is
         * replaced, and the replacement moves to the end of the list.
         */
        private void updateCachedAction(Hashtable action, ActionState actionState) {
            ArrayList<Hashtable> actionStates = ActionStateStore.getActionStates();
            if (actionStates != null) {
                for (int i = 0; i < actionStates.size(); i++) {
                    Hashtable entry = actionStates.get(i);
                    if (entry != null) {
                        // Tables stored under another key return null for this lookup and are
                        // skipped.
                        ActionState s = (ActionState) entry.get(LiveChatUtil.getString(actionState.key));
                        if (s != null) {
                            if (s.clientActionName.equals(actionState.clientActionName) && s.label.equals(actionState.label) && s.name.equals(actionState.name)) {
                                actionStates.remove(i);
                                actionStates.add(action);
                                break;
                            }
                        }
                    }
                }
            }
            // The list is saved back whether or not a match was found.
            ActionStateStore.saveActionStates(actionStates);
        }

        @Override
        public void onFinish(ActionState actionState) {
            // Runs when a restored countdown expires. The state becomes a non-running timeout with
            // a start time of 0, so the next bind shows the timed-out string in red and starts no
            // new timer.
            actionState.isRunning = false;
            actionState.status = "timeout";
            actionState.statusMessage = "Timeout";
            actionState.timestamp = 0;
            Hashtable actionStates = new Hashtable();
            actionStates.put(actionState.key, actionState);
            updateCachedAction(actionStates, actionState);
            // This rebinds the rows of the holder's current adapter so the timeout appears.
            if (actionsAdapter != null) {
                actionsAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onTick(int length) {

        }

        /**
         * request.name, c and d hold the name, label and client action name as built on click. They
         * are matched against s.name, s.label and s.clientActionName to replace the pending entry. Status and label are
         * stored, and the start time is reset to 0.
         */
        private void notifyActionResult(Message message, ClientActionRequest request, String status, String label) {
            ActionState actionState = new ActionState(LiveChatUtil.getString(message.getId()), request.elementId, request.name, request.label, request.clientActionName, false, status, label, 0, null);
            Hashtable actionStates = new Hashtable();
            actionStates.put(LiveChatUtil.getString(message.getId()), actionState);
            // If no stored entry matches, for example because it was already removed, the result
            // is dropped and nothing is added.
            saveActionState(actionStates, message, request.name, request.label, request.clientActionName, false);
            // This refreshes the actions adapter the holder currently shows, which bindCard replaces on
            // each bind.
            actionsAdapter.notifyDataSetChanged();
        }

        /**
         * Finds the first stored entry for this message id whose client action name, label and
         * name all match. It cancels that entry's timer, removes the entry and, unless isPending
         * is true, appends the given table at the end of the list. With isPending true the call
         * only deletes. getActionStates must return a non-null list here, because size() is called
         * on it without a check.
         */
        private void saveActionState(Hashtable actionState, Message message, String name, String label, String clientActionName, boolean isPending) {
            ArrayList<Hashtable> actionStates = ActionStateStore.getActionStates();
            for (int i = 0; i < actionStates.size(); i++) {
                Hashtable hashtable = actionStates.get(i);
                if (hashtable != null) {
                    ActionState s = (ActionState) hashtable.get(message.getId());
                    if (s != null) {
                        if (s.clientActionName.equals(clientActionName) && s.label.equals(label) && s.name.equals(name)) {
                            if (s.timer != null) {
                                ((ActionCountdownTimer) s.timer).cancel();
                            }
                            actionStates.remove(i);
                            if (!isPending) {
                                actionStates.add(actionState);
                            }
                            break;
                        }
                    }
                }
            }

            ActionStateStore.saveActionStates(actionStates);
        }

        /**
         * Opens the action's link. The view argument is not read.
         */
        private static void openActionUrl(Message.Meta.DisplayCard.Action action, View view) {
            LiveChatUtil.openUrl(action.getLink());
        }

        @Override
        public void onBindViewHolder(@NonNull ActionViewHolder holder, int position) {
            // Any exception while binding a row is logged rather than passed on to the
            // RecyclerView, and the row keeps whatever was set before the exception.
            try {

                Message.Meta.DisplayCard.Action action = actions.get(position);
                String label = action.getLabel();
                String name = action.getName();
                // Rows are recycled, so each bind resets the row to the plain label, the accent
                // colour and a hidden spinner. A cached state below may then override these.
                holder.labelText.setText(label);
                holder.labelText.setVisibility(View.VISIBLE);
                holder.labelText.setTextColor(ThemeUtils.resolveColor(holder.labelText.getContext(), R.attr.colorAccent));
                holder.progressBar.setVisibility(View.GONE);
                if ("url".equalsIgnoreCase(action.getType())) {
                    holder.parentLayout.setOnClickListener(v -> openActionUrl(action, v));
                } else if (action.getType().equalsIgnoreCase("client_action")) {
                    String clientActionName = action.getClientActionName();

                    // Restore the pending or finished state cached for this action
                    ArrayList<Hashtable> actionStates = ActionStateStore.getActionStates();
                    if (actionStates != null && actionStates.size() > 0) {
                        // The search stops at the first entry for this message whose client action
                        // name, label and name all match. Entries for other actions in the same
                        // message are left alone.
                        for (int i = 0; i < actionStates.size(); i++) {
                            Hashtable hashtable = actionStates.get(i);
                            if (hashtable != null) {
                                ActionState s = (ActionState) hashtable.get(message.getId());
                                if (s != null) {
                                    if (s.clientActionName.equals(clientActionName)) {
                                        if (s.label.equals(label)) {
                                            if (s.name.equals(name)) {
                                                // The row takes over the timer stored with the state
                                                // so it can be cancelled before a fresh timer
                                                // replaces it.
                                                countDownTimer = (ActionCountdownTimer) s.timer;

                                                long start = s.timestamp;
                                                // A non-zero s.timestamp marks an action that is still
                                                // awaiting its result. The click handler stores the
                                                // current time there, while notifyActionResult and
                                                // onFinish reset it to 0, so no countdown restarts
                                                // after a result.
                                                boolean waitForResponse = start != 0;
                                                if (waitForResponse) {
                                                    // Example: with the timeout preference at 30000 ms
                                                    // and an action started 12 s ago, remainingSeconds
                                                    // is 30 − 12 = 18, so the new timer runs for 18000
                                                    // ms and ticks every 1000 ms.
                                                    int remainingSeconds = getRemainingSeconds(s.timestamp);
                                                    // This checks the sign of the stored start time
                                                    // again, not the number of seconds left.
                                                    waitForResponse = s.timestamp > 0;
                                                    if (waitForResponse) {
                                                        if (countDownTimer != null) {
                                                            countDownTimer.cancel();
                                                        }
                                                        // The new timer is stored on the state and the list
                                                        // is saved before the timer starts, so a later
                                                        // result or bind can find the timer and cancel it.
                                                        countDownTimer = new ActionCountdownTimer(remainingSeconds * 1000, 1000L, s);
                                                        countDownTimer.setListener(this);
                                                        s.timer = countDownTimer;
                                                        ActionStateStore.saveActionStates(actionStates);
                                                        countDownTimer.start();
                                                    }
                                                }
                                                // A non-null status means a result has arrived
                                                // (success, failure or timeout). A null status means
                                                // the action is still running, so the spinner
                                                // replaces the label.
                                                if (s.status != null) {
                                                    holder.labelText.setVisibility(View.VISIBLE);
                                                    if (s.statusMessage != null) {
                                                        if (s.statusMessage.equalsIgnoreCase("Timeout")) {
                                                            holder.labelText.setText(holder.labelText.getContext().getResources().getString(R.string.livechat_message_timedout));
                                                        } else {
                                                            holder.labelText.setText(s.statusMessage);
                                                        }
                                                        // Success is shown in green and failure or timeout
                                                        // in red. Any other status keeps the accent colour.
                                                        // With a null status message the plain label stays
                                                        // in the accent colour.
                                                        if (s.status.equalsIgnoreCase("success")) {
                                                            holder.labelText.setTextColor(0xff00ff00);
                                                        } else if (s.status.equalsIgnoreCase("failure") || s.status.equalsIgnoreCase("timeout")) {
                                                            holder.labelText.setTextColor(0xffff0000);
                                                        }
                                                    }
                                                    // Once the result is shown, the stored entry is
                                                    // removed, because isPending is true. The new
                                                    // ActionState only supplies values to match against.
                                                    // A finished result is therefore shown once; the
                                                    // next bind shows the plain label, and a tap can run
                                                    // the action again.
                                                    ActionState actionState = new ActionState(message.getId(), message.getId(), name, label, clientActionName, false, null, null, 0, waitForResponse ? countDownTimer : null);
                                                    Hashtable stateEntry = new Hashtable();
                                                    stateEntry.put(message.getId(), actionState);
                                                    saveActionState(stateEntry, message, name, label, clientActionName, true);
                                                } else {
                                                    holder.progressBar.setVisibility(View.VISIBLE);
                                                    holder.labelText.setVisibility(View.GONE);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                // This is reached only for entries that did not match this row,
                                // since a match breaks out first, so it cannot hide a spinner
                                // shown above.
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }
                    }
                    holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<Hashtable> actionStates = ActionStateStore.getActionStates();
                            // The action runs only when no state is cached for it yet
                            boolean timedOut = true;
                            if (actionStates != null && actionStates.size() > 0) {
                                for (int i = 0; i < actionStates.size(); i++) {
                                    Hashtable hashtable = actionStates.get(i);
                                    if (hashtable != null) {
                                        ActionState s = (ActionState) hashtable.get(message.getId());
                                        if (s != null) {
                                            if (s.clientActionName.equals(clientActionName)) {
                                                if (s.label.equals(label)) {
                                                    if (s.name.equals(name)) {
                                                        // Any matching entry blocks a new run, whether it is
                                                        // still running or finished but not yet displayed.
                                                        timedOut = false;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if (timedOut) {
                                // The action runs only if a handler is set and it lists this
                                // client action name. The same name set filters actions in bindCard.
                                if (ZohoLiveChat.CustomActionRegistry.getActionHandler() != null) {
                                    if (ZohoLiveChat.CustomActionRegistry.getRegisteredActions().contains(clientActionName)) {
                                        // The new state is marked running, with the current time
                                        // as its start. Later binds turn that start time into a
                                        // countdown. The message id is used both as the key and as
                                        // the element id.
                                        ActionState actionState = new ActionState(message.getId(), message.getId(), name, label, clientActionName, true, null, null, TimeUtil.now(), null);
                                        if (actionStates == null) {
                                            actionStates = new ArrayList<>();
                                        }

                                        Hashtable actionStateTable = new Hashtable();
                                        actionStateTable.put(message.getId(), actionState);
                                        // The entry is saved before the handler is called, so a
                                        // result callback that arrives synchronously finds it to
                                        // replace.
                                        actionStates.add(actionStateTable);

                                        ActionStateStore.saveActionStates(actionStates);
                                        ClientActionRequest request = new ClientActionRequest(null, name, label, clientActionName);

                                        try {
                                            // All four callbacks record a result. The callbacks
                                            // without a reason pass null as the status message, so
                                            // the row then shows its plain label in the accent
                                            // colour.
                                            ZohoLiveChat.CustomActionRegistry.getActionHandler().handleCustomAction(request, new SalesIQCustomActionListener() {
                                                @Override
                                                public void onFailure() {
                                                    notifyActionResult(message, request, "failure", null);
                                                }

                                                @Override
                                                public void onSuccess() {
                                                    notifyActionResult(message, request, "success", null);
                                                }

                                                @Override
                                                public void onFailure(String reason) {
                                                    notifyActionResult(message, request, "failure", reason);
                                                }

                                                @Override
                                                public void onSuccess(String reason) {
                                                    notifyActionResult(message, request, "success", reason);
                                                }
                                            });

                                            // The tapped row rebinds, finds a running state with
                                            // no status, shows the spinner and starts its
                                            // countdown.
                                            if (actionsAdapter != null) {
                                                actionsAdapter.notifyDataSetChanged();
                                            }

                                        } catch (Exception e) {
                                            LiveChatUtil.log(e);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
                // The divider is hidden on the last row only.
                if (position == getItemCount() - 1) {
                    holder.divider.setVisibility(View.GONE);
                } else {
                    holder.divider.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
        }

        // Seconds left before a client action started at the given time times out
        public int getRemainingSeconds(long timeDiff) {
            // The timeout preference is read in milliseconds, defaulting to 30000, and divided
            // down to whole seconds. A start time of 0 or less returns 0.
            int remaingSecs = 0;
            int timeout = (int) AppPrefs.getPreferences().getLong("timeout", 30000) / 1000;
            if (timeDiff > 0) {
                long currentTime = TimeUtil.now();
                // Example: with the default timeout and an action started 45 s ago, the result is
                // 30 − 45 = −15, so a start older than the timeout gives a negative value.
                long millis = (currentTime - timeDiff);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
                remaingSecs = timeout - (int) seconds;
            }
            return remaingSecs;
        }

        @Override
        public int getItemCount() {
            return actions == null ? 0 : actions.size();
        }

        class ActionViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout parentLayout;
            private TextView labelText;
            private ProgressBar progressBar;
            private View divider;

            ActionViewHolder(View view) {
                super(view);
                parentLayout = view.findViewById(R.id.siq_chat_card_actions_parent);
                labelText = view.findViewById(R.id.siq_chat_card_action_label);
                labelText.setTypeface(AppPrefs.getTitleTypeface());
                divider = view.findViewById(R.id.siq_chat_card_actions_divider);
                progressBar = view.findViewById(R.id.siq_chat_card_action_progressbar);
            }
        }
    }
}
