/*
 * Renders a card with an optional image and a wrapping row of tappable phrase chips built from the
 * display card's phrases. Each chip sends its text as a WidgetInputDropdown message through the
 * input card listener. Binding also switches the widths of the two card layouts, so the card
 * stretches when an image is shown and shrinks to its content when there is none. Chips are
 * rebuilt on each bind, and only while the chat status is 2, 5 or 6.
 */
package app.chat.card;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.flexbox.FlexboxLayout;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import com.zoho.livechat.android.utils.ThemeUtils;

import prefs.AppPrefs;
import images.ImageLoader;
import listeners.AttachmentActions;
import listeners.InputCardListener;
import prefs.AppPrefs;
import com.zoho.livechat.android.utils.ThemeUtils;
import viewutils.ViewBackgroundUtil;

import java.util.List;

public class PhrasesCardViewHolder extends MessagesBaseViewHolder implements View.OnClickListener {
    private ImageView cardImage;
    private FlexboxLayout phraseFlowLayout;
    private InputCardListener actionListener;
    private AttachmentActions chatActions;
    private ConstraintLayout phrasesContentLayout;
    private ConstraintLayout typePhrasesLayout;

    public PhrasesCardViewHolder(View itemView, ConstraintLayout parentLayout,  InputCardListener actionListener, AttachmentActions chatActions) {
        super(itemView);
        setContentLayout(parentLayout);
        setInputCardListener(actionListener);
        this.actionListener = actionListener;
        this.chatActions = chatActions;
        cardImage = itemView.findViewById(R.id.siq_chat_card_image);
        typePhrasesLayout = itemView.findViewById(R.id.siq_chat_card_type_phrases);
        phrasesContentLayout = itemView.findViewById(R.id.siq_phrases_card_content_layout);
        // Gives the content area a rounded background with a 12dp radius, filled with the operator
        // message color.
        ViewBackgroundUtil.setRoundedBackground(phrasesContentLayout, null, AppPrefs.dpToPx(12), ThemeUtils.getColor(getContext(), R.attr.siq_chat_message_backgroundcolor_operator));
        phraseFlowLayout = itemView.findViewById(R.id.siq_phrases_flowlayout);
    }

    private View createPhraseView(String name) {
        // Inflated without a parent, so layout params from the XML root are not applied. For that
        // reason wrap_content params are set on the suggestion parent next.
        View view = LayoutInflater.from(itemView.getContext()).inflate(R.layout.siq_item_bot_suggestions, null);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout layout = view.findViewById(R.id.siq_suggestion_parent);
        layout.setLayoutParams(frameParams);
        // The 20dp and 1.5dp values are converted to pixels for the chip's rounded, stroked
        // background, using the themed fill and stroke colors.
        layout.setBackground(ThemeUtils.createBackgroundDrawable(Color.TRANSPARENT, ThemeUtils.resolveColor(layout.getContext(), R.attr.siq_chat_card_suggestionview_backgroundcolor), AppPrefs.dpToPx(20), AppPrefs.dpToPx(1.5f), ThemeUtils.resolveColor(layout.getContext(), R.attr.siq_chat_card_suggestionview_strokecolor)));
        RelativeLayout phraseTextView = view.findViewById(R.id.siq_suggestion_view);
        TextView textView = view.findViewById(R.id.siq_suggestion_text);
        textView.setTypeface(AppPrefs.getRegularTypeface());
        textView.setText(name);
        // The listener sits on the inner suggestion view, not on the inflated root, so a tap
        // counts only inside that view.
        phraseTextView.setOnClickListener(v -> onPhraseClick(name, v));
        return view;
    }

    private void onPhraseClick(String name, View v) {
        // The phrase text is passed as both the name and the value, with no separate display text.
        actionListener.sendMessageWithType(name, Message.Type.WidgetInputDropdown, name, null);
    }

    @Override
    public void bindCard(SalesIQChat chat, Message message) {
        super.bindCard(chat, message);
        MessagesAdapter.setMessageText(getMessageTextView(), message.getContent(), message, shouldFormatText());
        // These params are changed in place below and then set back, because changing the params
        // object alone does not request a new layout.
        ViewGroup.LayoutParams typeLayoutParams = typePhrasesLayout.getLayoutParams();
        ViewGroup.LayoutParams contentLayoutParams = phrasesContentLayout.getLayoutParams();
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && message.getMeta().getDisplayCard().getImage() != null){
            cardImage.setVisibility(View.VISIBLE);
            // With an image, both layouts fill the parent so the card is as wide as the image.
            // Without one, they wrap their content so a short text card stays narrow.
            typeLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            contentLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            ImageLoader.loadImage(cardImage, message.getMeta().getDisplayCard().getImage(), 10);
        } else {
            typeLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            contentLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            cardImage.setVisibility(View.GONE);
        }
        typePhrasesLayout.setLayoutParams(typeLayoutParams);
        phrasesContentLayout.setLayoutParams(contentLayoutParams);
        // Set again on each bind so the click reports the message that is bound now rather than
        // one from an earlier bind.
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatActions.onDisplayCardImageClick(message);
            }
        });
        // Hidden first, so a reused holder that fails the check below shows no chips from an
        // earlier message. Old chip views are removed only inside the check, but they stay hidden.
        phraseFlowLayout.setVisibility(View.GONE);
        if(message.getMeta() != null && message.getMeta().getDisplayCard() != null && chat != null && (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)){
            phraseFlowLayout.removeAllViews();
            List<Message.Meta.DisplayCard.Phrase> phrases = message.getMeta().getDisplayCard().getPhrases();
            // Chips are built only for non-empty texts. For phrases "Yes", "", null and "No", two
            // chips are shown, "Yes" and "No". If every text is empty, the row is still made
            // visible but has no children.
            if(phrases != null && phrases.size() > 0) {
                phraseFlowLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < phrases.size(); i++) {
                    Message.Meta.DisplayCard.Phrase phrase = phrases.get(i);
                    if(phrase.getText() != null && !phrase.getText().isEmpty()) {
                        View phraseView = createPhraseView(phrase.getText());
                        phraseFlowLayout.addView(phraseView);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

    }
}
