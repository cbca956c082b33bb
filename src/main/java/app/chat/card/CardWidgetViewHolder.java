/*
 * Renders a chat message card that can show an image or video thumbnail and a row of selectable
 * option chips, and turns the user's choice into an outgoing message. bindCard first resets the
 * selection state and fills in the text and image. For the last message of a chat whose status is
 * 2, 5 or 6 and that carries an input card, it then builds one chip per option through
 * createOptionView. A chip tap either sends at once (single selection) or toggles an entry in one
 * of two shared selection lists, and onClick sends those lists when the submit button is pressed.
 * The alpha of the submit text doubles as the enabled flag: chip taps set it and onClick reads it.
 */
package app.chat.card;

import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ThemeUtils;

import listeners.AttachmentActions;
import listeners.InputCardListener;

import prefs.AppPrefs;
import images.ImageLoader;
import app.utils.DataSerializer;

import java.util.ArrayList;
import java.util.Hashtable;

public class CardWidgetViewHolder extends MessagesBaseViewHolder implements View.OnClickListener {
    private FlexboxLayout optionsContainer;
    private InputCardListener actionListener;
    /**
     * Plain-string selections, used when no option in the bound card is a JSON object; the order
     * of taps is kept and becomes the order in the sent text.
     */
    private ArrayList<String> selectedTexts;
    /**
     * Selections for options that carry an id, each a table with the keys "id" and "text"; entries
     * are matched by text, ignoring case.
     */
    private ArrayList<Hashtable<String, String>> selectedItems;
    /**
     * Fixed for the holder's whole life; decides whether chip taps send at once or toggle a
     * selection, and which theme colours the chips use.
     */
    private Message.Type cardType;
    /**
     * Set during bindCard as soon as any option is a JSON object; onClick then reads selectedItems
     * instead of selectedTexts.
     */
    private boolean usesIdValues;
    private LinearLayout submitButton;
    private TextView submitButtonText;
    private AttachmentActions cardClickListener;
    private ImageView cardImage;
    private final ConstraintLayout imageContainer;
    private final RelativeLayout imageActionView;
    private ImageView imageActionImage;
    private TextView timeTextView;
    /**
     * Starts at 1 and is replaced from the input card on each bind that shows options. onClick
     * passes it to showMinimumSelectionToast when the submit is refused.
     */
    private int minSelection = 1;

    /**
     * Looks up the views once and styles the submit button; cardType and both listeners are kept
     * for every later bind, so a holder serves only one card type.
     */
    public CardWidgetViewHolder(View itemView, ConstraintLayout messageOuterLayout, InputCardListener actionListener, Message.Type cardType, AttachmentActions cardClickListener) {
        super(itemView);
        selectedTexts = new ArrayList<>();
        selectedItems = new ArrayList<>();
        usesIdValues = false;
        setContentLayout(messageOuterLayout);
        setInputCardListener(actionListener);
        this.actionListener = actionListener;
        this.cardType = cardType;
        this.cardClickListener = cardClickListener;
        cardImage = itemView.findViewById(R.id.siq_chat_card_image);
        optionsContainer = itemView.findViewById(R.id.siq_chat_card_options);
        imageContainer = itemView.findViewById(R.id.siq_msg_att_img_middleview);
        imageActionView = itemView.findViewById(R.id.siq_imgactionview);
        imageActionImage = itemView.findViewById(R.id.siq_imgactionimage);

        submitButton = itemView.findViewById(R.id.siq_chat_card_button);
        // Tints the existing button background with the themed colour; SRC_ATOP keeps the
        // drawable's shape and paints the colour over it.
        submitButton.getBackground().setColorFilter(ThemeUtils.resolveColor(submitButton.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);
        submitButton.setOnClickListener(this);
        submitButtonText = itemView.findViewById(R.id.siq_chat_card_button_text);
        submitButtonText.setTypeface(AppPrefs.getButtonTypeface());

        timeTextView = itemView.findViewById(R.id.siq_selection_widget_timetextview);
        timeTextView.setTypeface(AppPrefs.getTextTypeface());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == submitButton.getId()) {
            // The submit button is at full alpha only once the minimum selection has been reached
            if(submitButtonText.getAlpha() == 1) {
                // An id-based card sends the visible texts joined with a comma and a space, so
                // options Red and Blue give "Red, Blue", while the serialized list of id/text
                // tables goes as the payload.
                if (usesIdValues) {
                    if (!selectedItems.isEmpty()) {
                        if (actionListener != null) {
                            ArrayList<String> list = new ArrayList<>();
                            for(int i = 0; i < selectedItems.size(); i ++) {
                                list.add(selectedItems.get(i).get("text"));
                            }
                            actionListener.sendMessageWithType(TextUtils.join(", ", list), Message.Type.WidgetMultiSelect, DataSerializer.serialize(selectedItems), null);
                        }
                    }
                } else {
                    // Without ids the same joined text is sent and the payload is the serialized
                    // list of strings. An empty list sends nothing; this can happen when the
                    // minimum is 0, because the button is then at full alpha from the start.
                    if (!selectedTexts.isEmpty()) {
                        if (actionListener != null) {
                            actionListener.sendMessageWithType(TextUtils.join(", ", selectedTexts), Message.Type.WidgetMultiSelect, DataSerializer.serialize(selectedTexts), null);
                        }
                    }
                }
            } else {
                // The button stays visible but dimmed below the minimum, so a tap only shows why
                // nothing was sent.
                showMinimumSelectionToast(minSelection);
            }
        }
    }

    /**
     * Builds one chip as wrapper, rounded card, clickable row and label. The tap handler captures
     * minSelection and maxSelection for each chip, and a maxSelection of 0 means no upper limit.
     * id is null for plain-string options, which sends a tap down the selectedTexts path.
     */
    private View createOptionView(String text, String id, int minSelection, int maxSelection) {
        RelativeLayout itemWrapper = new RelativeLayout(optionsContainer.getContext());
        itemWrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        CardView itemContainer = new CardView(optionsContainer.getContext());
        itemContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        itemContainer.setRadius(getCornerRadius());
        // Flat and with a transparent background, so the visible colour comes from the inner row.
        itemContainer.setCardElevation(0);
        itemContainer.setCardBackgroundColor(0);

        LinearLayout cardView = new LinearLayout(optionsContainer.getContext());
        cardView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        LiveChatUtil.applySelectableItemBackground(cardView);
        cardView.setMinimumWidth(AppPrefs.dpToPx(42));
        cardView.setGravity(Gravity.CENTER_HORIZONTAL);
        if (cardType == Message.Type.WidgetSingleSelection) {
            cardView.setBackgroundColor(ThemeUtils.resolveColor(cardView.getContext(), R.attr.siq_chat_card_singleselection_backgroundcolor));
        } else {
            cardView.setBackgroundColor(ThemeUtils.resolveColor(cardView.getContext(), R.attr.siq_chat_card_multipleselection_unselected_backgroundcolor));
        }
        cardView.setClickable(true);

        TextView cardText = new TextView(optionsContainer.getContext());
        cardText.setTypeface(AppPrefs.getTextTypeface());
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.setMargins(getCornerRadiusPx(), getCardItemSpacing(), getCornerRadiusPx(), getCardItemSpacing());
        cardText.setLayoutParams(textLayoutParams);
        cardText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        if (cardType == Message.Type.WidgetSingleSelection) {
            cardText.setTextColor(ThemeUtils.resolveColor(cardText.getContext(), R.attr.siq_chat_card_single_selection_chip_textcolor));
        } else {
            cardText.setTextColor(ThemeUtils.resolveColor(cardText.getContext(), R.attr.siq_chat_card_multipleselection_unselected_textcolor));
        }
        cardText.setText(text);
        cardText.setTypeface(AppPrefs.getTextTypeface());

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Single selection sends the chip text as both message and payload, together with
                // the option id or null, and keeps no selection state.
                if (cardType == Message.Type.WidgetSingleSelection) {
                    if (actionListener != null) {
                        actionListener.sendMessageWithType(text, Message.Type.WidgetSingleSelection, text, id);
                    }
                } else {
                    // Id-based toggle: a tap on an already selected text removes that entry and
                    // restores the unselected colours; the loop stops at the first match.
                    if(id != null) {
                        boolean found = false;
                        for(int i = 0; i < selectedItems.size(); i ++) {
                            Hashtable<String, String> item = selectedItems.get(i);
                            if(item != null && text.equalsIgnoreCase(LiveChatUtil.getString(item.get("text")))) {
                                found = true;
                                selectedItems.remove(i);
                                cardView.setBackgroundColor(ThemeUtils.resolveColor(cardView.getContext(), R.attr.siq_chat_card_multipleselection_unselected_backgroundcolor));
                                cardText.setTextColor(ThemeUtils.resolveColor(cardText.getContext(), R.attr.siq_chat_card_multipleselection_unselected_textcolor));
                                break;
                            }
                        }

                        if(!found) {
                            // Adds only while under the limit. With maxSelection 3 and three
                            // chosen, a fourth chip shows the limit toast and stays unselected; a
                            // maxSelection of 0 never blocks.
                            if (maxSelection != 0 && selectedItems.size() == maxSelection) {
                                Toast.makeText(itemContainer.getContext(), R.string.livechat_widgets_select_limit_exceed, Toast.LENGTH_SHORT).show();
                            } else {
                                Hashtable<String, String> selection = new Hashtable<>();
                                selection.put("id", id);
                                selection.put("text", text);
                                selectedItems.add(selection);

                                cardView.setBackgroundColor(ThemeUtils.resolveColor(cardView.getContext(), R.attr.siq_chat_card_multipleselection_selected_backgroundcolor));
                                cardText.setTextColor(ThemeUtils.resolveColor(cardText.getContext(), R.attr.siq_chat_card_multipleselection_selected_textcolor));
                            }
                        }

                        // Recomputed after every tap, including refused ones. With minSelection 2,
                        // one choice keeps alpha at 0.38, a second raises it to 1, and deselecting
                        // one drops it again.
                        if(selectedItems.size() < minSelection) {
                            submitButtonText.setAlpha(0.38f);
                        } else {
                            submitButtonText.setAlpha(1f);
                        }
                    } else {
                        // The plain-text toggle matches by exact equality, unlike the
                        // case-insensitive match above, and remove(Object) drops the first equal
                        // entry.
                        if (selectedTexts.contains(text)) {
                            selectedTexts.remove(text);
                            cardView.setBackgroundColor(ThemeUtils.resolveColor(cardView.getContext(), R.attr.siq_chat_card_multipleselection_unselected_backgroundcolor));
                            cardText.setTextColor(ThemeUtils.resolveColor(cardText.getContext(), R.attr.siq_chat_card_multipleselection_unselected_textcolor));
                        } else {
                            if (maxSelection != 0 && selectedTexts.size() == maxSelection) {
                                Toast.makeText(itemContainer.getContext(), R.string.livechat_widgets_select_limit_exceed, Toast.LENGTH_SHORT).show();
                            } else {
                                selectedTexts.add(text);
                                cardView.setBackgroundColor(ThemeUtils.resolveColor(cardView.getContext(), R.attr.siq_chat_card_multipleselection_selected_backgroundcolor));
                                cardText.setTextColor(ThemeUtils.resolveColor(cardText.getContext(), R.attr.siq_chat_card_multipleselection_selected_textcolor));
                            }
                        }

                        if (selectedTexts.size() < minSelection) {
                            submitButtonText.setAlpha(0.38f);
                        } else {
                            submitButtonText.setAlpha(1f);
                        }
                    }


                }
            }
        });

        // The row goes into the card and the card into the wrapper; the wrapper is the view that
        // is added to the flexbox.
        cardView.addView(cardText);
        itemContainer.addView(cardView);
        itemWrapper.addView(itemContainer);
        return itemWrapper;
    }

    @Override
    public void bindCard(SalesIQChat chat, Message message) {
        super.bindCard(chat, message);
        // Holders are reused for other messages, so earlier selections and the id mode are dropped
        // on every bind; even a rebind of the same message starts with nothing selected.
        selectedTexts.clear();
        selectedItems.clear();
        usesIdValues = false;
        MessagesAdapter.setMessageContent(getMessageTextView(), message.getContent(), message, shouldFormatText(), !message.isLastMessage());
        // Hidden by default and shown again only for a video card.
        imageContainer.setVisibility(View.GONE);
        boolean timeShown = true;

        // An image shows when the display card has an image URL or its link info has a thumbnail;
        // either case hides the time here.
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null
                && (message.getMeta().getDisplayCard().getImage() != null ||
                (message.getMeta().getDisplayCard().getLinkInfo() != null && message.getMeta().getDisplayCard().getLinkInfo().getThumbnailUrl() != null))) {
            timeShown = false;
            String image = message.getMeta().getDisplayCard().getImage();
            // For a video card the thumbnail URL replaces the image URL, and the play overlay
            // opens the link rather than requesting the attachment.
            if (Message.Type.fromValue(message.getMeta().getDisplayCard().getType()) == Message.Type.WidgetVideo) {
                if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getLinkInfo() != null) {
                    image = LiveChatUtil.getString(message.getMeta().getDisplayCard().getLinkInfo().getThumbnailUrl());
                }
                imageContainer.setVisibility(View.VISIBLE);
                imageActionImage.setImageResource(R.drawable.ic_play);
                imageActionImage.setPadding(0, 0 , 0, 0);
                imageActionView.setOnClickListener(view -> this.openLink(message, view));
            }
            cardImage.setVisibility(View.VISIBLE);
            ImageLoader.load(cardImage, image,10);
        } else {
            cardImage.setVisibility(View.GONE);
        }

        // Set again on every bind so the listener refers to the current message and not one from
        // an earlier bind.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardClickListener.onAttachmentRequest(message);
            }
        });

        // Options and submit start hidden with no padding. They come back only when the conditions
        // below hold, so older messages and other chat states show the card text without inputs.
        optionsContainer.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        optionsContainer.setPadding(0,0,0,0);
        // Requires meta, the last message of the chat, a chat whose status is 2, 5 or 6, and an
        // input card.
        if(message.getMeta() != null && message.isLastMessage() && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5) && message.getMeta().getInputCard() != null) {
            JsonArray optionArray = null;
            // Stored for the toast in onClick; the chips receive the same minimum directly.
            minSelection = message.getMeta().getInputCard().getMinimumSelection();
            // Children are removed only inside this branch; when the condition fails, the
            // container keeps its old chips but stays hidden.
            optionsContainer.removeAllViews();
            if(message.getMeta().getInputCard().getOptions() != null) {
                // Gson turns the options into a JSON tree so that each entry can be checked as
                // either a plain string or an object with "text" and "id" fields.
                optionArray = new Gson().toJsonTree(message.getMeta().getInputCard().getOptions()).getAsJsonArray();
            }
            if(optionArray != null && !optionArray.isEmpty()) {
                timeShown = false;
                optionsContainer.setPadding(0,0,0,getContentPadding());
                optionsContainer.setVisibility(View.VISIBLE);
                if (cardType == Message.Type.WidgetMultiSelect) {
                    submitButton.setVisibility(View.VISIBLE);
                    // selectedTexts was just cleared, so this compares 0 with the minimum: a
                    // minimum of 1 or more dims the button, and a minimum of 0 shows it at full
                    // alpha.
                    if(selectedTexts.size() < message.getMeta().getInputCard().getMinimumSelection()) {
                        submitButtonText.setAlpha(0.38f);
                    } else {
                        submitButtonText.setAlpha(1f);
                    }
                }
                for(int i = 0; i< optionArray.size(); i++) {
                    JsonElement element = optionArray.get(i);
                    if(element != null && !element.isJsonNull()) {
                        View textView = null;
                        if(element.isJsonObject()) {
                            // A single object option switches the whole card to id mode for the
                            // submit.
                            usesIdValues = true;
                            textView = createOptionView(element.getAsJsonObject().get("text").getAsString(), element.getAsJsonObject().get("id").getAsString(), message.getMeta().getInputCard().getMinimumSelection(), message.getMeta().getInputCard().getMaximumSelection());
                        } else if (!element.isJsonNull()){
                            textView = createOptionView(element.getAsString(), null, message.getMeta().getInputCard().getMinimumSelection(), message.getMeta().getInputCard().getMaximumSelection());
                        }

                        if(textView != null) {
                            optionsContainer.addView(textView);
                        }
                    }
                }

            }
        }

        // timeShown is false when an image or options appeared, and true for a plain text card.
        setMessageTime(message, timeShown, timeTextView);
        // The time gets a smaller bottom margin when the submit button sits beneath it.
        if(submitButton.getVisibility() == View.VISIBLE) {
            setTimeBottomMargin(4);
        } else {
            setTimeBottomMargin(10);
        }
    }

    /**
     * Does nothing unless a listener exists and the link URL is present; the URL is opened through
     * the utility helper, not through the listener.
     */
    private void openLink(Message message, View imageActionView){
        if (cardClickListener != null && message.getMeta() != null && message.getMeta().getDisplayCard() != null
                && message.getMeta().getDisplayCard().getLinkInfo() != null
                && message.getMeta().getDisplayCard().getLinkInfo().getUrl() != null) {
            LiveChatUtil.openUrl(LiveChatUtil.getString(message.getMeta().getDisplayCard().getLinkInfo().getUrl()));
        }
    }

    private void setTimeBottomMargin(int bottomMargin) {
        // Needs the time view's parent to give it margin-capable layout params; setting them again
        // makes the new margin take effect.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)timeTextView.getLayoutParams();
        marginLayoutParams.bottomMargin = AppPrefs.dpToPx(bottomMargin);
        timeTextView.setLayoutParams(marginLayoutParams);
    }
}
