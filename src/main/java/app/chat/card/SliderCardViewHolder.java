/*
 * Renders a chat input card that lets the visitor pick one value, or a from–to pair, from the
 * input card's value list, and send it with a Done button. Slider positions are indexes into that
 * list: step 1 starting at 0. The change listeners and the button handler read the list again from
 * the holder's current message on each call. bind sets up the sliders only under the condition in
 * its comment; otherwise it hides them and the button. The constructor's messageType fixes which
 * of the two sliders is used for this holder's whole life.
 */
package app.chat.card;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.slider.RangeSlider;
import com.google.android.material.slider.Slider;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.google.gson.Gson;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.modules.messages.ui.MessagesAdapter;
import com.zoho.livechat.android.ui.adapters.viewholder.MessagesBaseViewHolder;
import com.zoho.livechat.android.utils.ThemeUtils;

import images.ImageLoader;

import listeners.AttachmentActions;
import listeners.InputCardListener;

import prefs.AppPrefs;


import app.utils.ListUtil;
import viewutils.ViewBackgroundUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import androidx.core.view.ViewCompat;

public class SliderCardViewHolder extends MessagesBaseViewHolder {

    private ImageView cardImage;

    private LinearLayout sliderParent;

    private Slider singleSlider;
    private RangeSlider rangeSlider;

    private LinearLayout button;
    private TextView buttonText;

    private ConstraintLayout sliderContainer;

    /**
     * Chosen at construction. WidgetSlider selects the single slider; any other type is treated as
     * a range slider, both in bind and on Done.
     */
    private Message.Type messageType;

    private AttachmentActions listener;

    private RelativeLayout sliderIndicator;
    private TextView indicatorText;
    private TextView seekbarStart;
    private TextView seekbarEnd;

    private TextView timeText;

    public SliderCardViewHolder(View view, ConstraintLayout rootView, final InputCardListener inputCardListener, final Message.Type type, final AttachmentActions listener) {
        super(view);
        super.setContainerLayout(rootView);
        super.setInputCardListener(inputCardListener);

        this.messageType = type;

        this.listener = listener;

        sliderContainer = view.findViewById(R.id.siq_chat_card_type_slider);
        // Setting a listener, even a null one, marks the container clickable, so taps on it are
        // consumed and do nothing.
        sliderContainer.setOnClickListener(null);

        cardImage = view.findViewById(R.id.siq_chat_card_image);

        sliderParent = view.findViewById(R.id.siq_chat_card_slider_parent);

        button = view.findViewById(R.id.siq_chat_card_button);

        buttonText = view.findViewById(R.id.siq_chat_card_button_text);

        // SRC_ATOP tints the button's existing background drawable with the themed colour and
        // keeps its shape. The layout must give the button a background.
        button.getBackground().setColorFilter(ThemeUtils.getColorAttribute(button.getContext(), R.attr.siq_chat_card_button_backgroundcolor), PorterDuff.Mode.SRC_ATOP);

        buttonText.setTypeface(AppPrefs.getMediumTypeface());
        buttonText.setText(R.string.livechat_widgets_done);
        buttonText.setTextColor(ThemeUtils.getButtonTextColor(buttonText.getContext()));

        singleSlider = view.findViewById(R.id.siq_slider);

        rangeSlider = view.findViewById(R.id.siq_range_slider);

        sliderIndicator = view.findViewById(R.id.siq_chat_card_slider_indicator);
        ViewCompat.setBackground(sliderIndicator, createIndicatorBackground());

        indicatorText = view.findViewById(R.id.siq_chat_card_slider_indicator_text);
        indicatorText.setTypeface(AppPrefs.getRegularTypeface());

        seekbarStart = view.findViewById(R.id.siq_slider_seekbar_start);
        seekbarStart.setTypeface(AppPrefs.getRegularTypeface());

        seekbarEnd = view.findViewById(R.id.siq_slider_seekbar_end);
        seekbarEnd.setTypeface(AppPrefs.getRegularTypeface());

        timeText = view.findViewById(R.id.siq_slider_widget_timetextview);
        timeText.setTypeface(AppPrefs.getRegularTypeface());

        // Listeners are attached once here and work on whatever message the holder shows when they
        // fire.
        singleSlider.addOnChangeListener(this::onSingleSliderChanged);
        rangeSlider.addOnChangeListener(this::onRangeSliderChanged);
        button.setOnClickListener(view1 -> onButtonClick(inputCardListener, type, view1));

        cardImage.setOnClickListener((view1) -> onImageClick(listener, view1));
    }

    /**
     * Parameters are positional. tickColor tints the inactive track, while backgroundColor tints
     * both the active track and the thumb.
     */
    private void styleRangeSlider(int activeColor, int inactiveColor, int tickColor, int backgroundColor) {

        rangeSlider.setTickActiveTintList(ColorStateList.valueOf(activeColor));
        rangeSlider.setTickInactiveTintList(ColorStateList.valueOf(inactiveColor));
        rangeSlider.setTickTintList(ColorStateList.valueOf(activeColor));

        rangeSlider.setTickActiveRadius(AppPrefs.dpToPx(2));
        rangeSlider.setTickInactiveRadius(AppPrefs.dpToPx(2));

        rangeSlider.setTrackTintList(ColorStateList.valueOf(tickColor));
        rangeSlider.setTrackActiveTintList(ColorStateList.valueOf(backgroundColor));
        rangeSlider.setTrackHeight(AppPrefs.dpToPx(4));

        rangeSlider.setThumbTintList(ColorStateList.valueOf(backgroundColor));
        rangeSlider.setThumbRadius(AppPrefs.dpToPx(8));

        rangeSlider.setHaloRadius(AppPrefs.dpToPx(18));

        rangeSlider.setLabelBehavior(2);
    }

    private void styleSingleSlider(int activeColor, int inactiveColor, int tickColor, int backgroundColor) {
        singleSlider.setTickActiveTintList(ColorStateList.valueOf(activeColor));
        singleSlider.setTickInactiveTintList(ColorStateList.valueOf(inactiveColor));
        singleSlider.setTickTintList(ColorStateList.valueOf(activeColor));
        singleSlider.setTickActiveRadius(AppPrefs.dpToPx(2));
        singleSlider.setTickInactiveRadius(AppPrefs.dpToPx(2));
        singleSlider.setTrackTintList(ColorStateList.valueOf(tickColor));
        singleSlider.setTrackActiveTintList(ColorStateList.valueOf(backgroundColor));
        singleSlider.setTrackHeight(AppPrefs.dpToPx(4));
        singleSlider.setThumbTintList(ColorStateList.valueOf(backgroundColor));
        singleSlider.setThumbRadius(AppPrefs.dpToPx(8));
        singleSlider.setHaloRadius(AppPrefs.dpToPx(18));
        singleSlider.setLabelBehavior(2);
    }

    /**
     * A 4dp rounded, theme-coloured box behind the selected-value text.
     */
    private GradientDrawable createIndicatorBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(AppPrefs.dpToPx(4));
        drawable.setColor(ThemeUtils.getColorAttribute(itemView.getContext(), R.attr.siq_chat_card_slider_indicator_backgroundcolor));
        return drawable;
    }

    private void onSingleSliderChanged(Slider slider, float value, boolean fromUser) {
        // Truncation is exact here because positions are whole steps from 0.
        int index = (int) value;
        updateSingleLabel(index);
    }

    private void onRangeSliderChanged(RangeSlider slider, float value, boolean fromUser) {
        updateRangeLabel(slider);
    }

    /**
     * Expects getMeta() to be non-null. It returns a new empty list when there is no input card or
     * no values, and otherwise a copy of the values, so callers can't change the message's list.
     */
    private static List<Object> getInputValues(Message Item) {
        return Item.getMeta().getInputCard() != null ? (Item.getMeta().getInputCard().getValues() != null ? new ArrayList<>(Item.getMeta().getInputCard().getValues()) : new ArrayList<>()) : new ArrayList<>();
    }

    private void onButtonClick(InputCardListener inputCardListener,
                               final Message.Type type,
                               View v) {

        List<Object> values = getInputValues(getMessage());

        // Nothing is sent when there are no values or nobody listens for the result.
        if(values.isEmpty() ||
                inputCardListener == null) {
            return;
        }

        String displayText, displayValue;
        Message.Type actionType;
        if (type == Message.Type.WidgetSlider) {

            // The slider position is the list index. The entry must be a String, and that same
            // text is both shown and sent as the value.
            int index = (int) singleSlider.getValue();

            String value = (String) values.get(index);
            displayText = value;
            displayValue = value;
            actionType = Message.Type.WidgetSlider;

        } else {

            List<Integer> indexes = ListUtil.map(rangeSlider.getValues(), SliderCardViewHolder::toIndex);

            // Range values must be integer strings, shown with the default locale's grouping.
            // Example: values "1000","2000","5000" with thumbs at 0 and 2 give "1,000 - 5,000"
            // (English locale) as the text. The sent value is the index JSON ["0","2"], not the
            // values.
            if (indexes.size() > 1) {

                List<Object> ip = getInputValues(getMessage());

                NumberFormat format = NumberFormat.getInstance(Locale.getDefault());

                String from = format.format(Integer.parseInt((String) ip.get(indexes.get(0))));
                String to = format.format(Integer.parseInt((String) ip.get(indexes.get(1))));

                displayText = from + " - " + to;
                displayValue = new Gson().toJson(ListUtil.map(rangeSlider.getValues(), SliderCardViewHolder::toIndexString));
            } else {
                displayText = null;
                displayValue = null;
            }
            actionType = Message.Type.WidgetRangeSlider;
        }

        // An empty single-slider entry is also skipped, since TextUtils.isEmpty catches "".
        if (displayText != null &&
                !TextUtils.isEmpty(displayText)) {
            inputCardListener.sendMessageWithType(displayText, actionType, displayValue, null);
        }
    }

    /**
     * All three converters truncate a slider float to its whole-number index; toIndexString makes
     * it text for the JSON payload.
     */
    private static Integer toIndex(Float value) {
        return value.intValue();
    }

    private static String toIndexString(Float value) {
        return String.valueOf(value.intValue());
    }

    private static Integer toIndexValue(Float value) {
        return value.intValue();
    }

    @Override
    public void bind(SalesIQChat chat, Message Item) {
        super.bind(chat, Item);

        // Passed to bindTimeView. It stays true only when there is no display-card image and the
        // input controls are hidden.
        boolean hideImage = true;

        applyBackgroundColor(sliderContainer, R.attr.siq_chat_message_backgroundcolor_operator);

        MessagesAdapter.setMessageContent(getMessageTextView(),Item.getContent(), Item,getMessageTextOptions(),!Item.isLastMessage());

        if (Item.getMeta() != null && Item.getMeta().getDisplayCard() != null && Item.getMeta().getDisplayCard().getImage() != null) {
            cardImage.setVisibility(View.VISIBLE);
            hideImage = false;
            ImageLoader.loadImage(cardImage, Item.getMeta().getDisplayCard().getImage(), 10);
        } else {
            cardImage.setVisibility(View.GONE);
        }

        // Input controls are shown only on the last message while the chat has one of these statuses
        if (Item.isLastMessage() &&
                chat != null &&
                (chat.getStatus() == 2 || chat.getStatus() == 6 || chat.getStatus() == 5)) {

            hideImage = false;
            sliderParent.setVisibility(View.VISIBLE);
            button.setVisibility(View.VISIBLE);
            int colorSelector = ThemeUtils.getColorAttribute(itemView.getContext(), R.attr.siq_chat_card_slider_thumbcolor);
            // thumbColor is a faint variant of the themed colour and becomes the inactive track
            // tint. The full colorSelector becomes the active track and thumb tint.
            int thumbColor = ThemeUtils.getColorWithAlpha(colorSelector, 14);
            int inActiveColor = ThemeUtils.getColorWithAlpha(colorSelector, 54);
            int activeColor = ThemeUtils.getColorWithAlpha(Color.WHITE, 54);

            List<Object> values = getInputValues(Item);

            if (messageType == Message.Type.WidgetSlider) {
                ViewBackgroundUtil.hide(rangeSlider);
                ViewBackgroundUtil.show(singleSlider);
                styleSingleSlider(activeColor, inActiveColor, thumbColor, colorSelector);
                singleSlider.setStepSize(1);
                singleSlider.setValueFrom(0);
                // The range is 0 to size-1, one stop per value. For example, four values give
                // positions 0, 1, 2 and 3.
                singleSlider.setValueTo(values.size() - 1);
                if (Item.getMeta() != null && Item.getMeta().getInputCard() != null && Item.getMeta().getInputCard().getDefaultValue() != null) {
                    // The default value is matched against the list. If it isn't found, or none is
                    // given, the slider starts at the first entry.
                    int defaultIndex = ListUtil.indexOf(values, Item.getMeta().getInputCard().getDefaultValue());
                    if (defaultIndex > -1) {
                        singleSlider.setValue(defaultIndex);
                    } else {
                        singleSlider.setValue(0);
                    }
                } else {
                    singleSlider.setValue(0);
                }
                // Called directly, not through the change listener, so the indicator matches the
                // bound position.
                updateSingleLabel((int) singleSlider.getValue());
            } else {
                ViewBackgroundUtil.hide(singleSlider);
                ViewBackgroundUtil.show(rangeSlider);
                styleRangeSlider(activeColor, inActiveColor, thumbColor, colorSelector);
                rangeSlider.setStepSize(1);
                rangeSlider.setValueFrom(0);
                rangeSlider.setValueTo(values.size() - 1);
                if (values.size() > 1) {
                    // Thumbs start on the first two entries, and only when at least two exist.
                    rangeSlider.setValues(0f, 1f);
                    // The change listener is not triggered when the thumbs are already at 0 and 1.
                    updateRangeLabel(rangeSlider);
                }

                // A separation of 1 keeps the two thumbs on different indexes, so "from" and "to"
                // always name distinct entries.
                rangeSlider.setMinSeparationValue(1f);
            }

            // The end labels show the first and last entries, so this branch expects at least one
            // value.
            seekbarStart.setText(values.get(0).toString());
            seekbarEnd.setText(values.get(values.size() - 1).toString());

        } else {
            button.setVisibility(View.GONE);
            sliderParent.setVisibility(View.GONE);
        }

        bindTimeView(Item,hideImage,timeText);
    }

    /**
     * Formats the two thumb positions just like onButtonClick does, so the indicator shows the
     * same text that Done would send. With fewer than two thumbs the old text stays.
     */
    private void updateRangeLabel(RangeSlider slider) {
        List<Integer> indexes = ListUtil.map(slider.getValues(), SliderCardViewHolder::toIndexValue);
        if (indexes.size() > 1) {

            List<Object> values = getInputValues(getMessage());

            NumberFormat format = NumberFormat.getInstance(Locale.getDefault());

            String from = format.format(Integer.parseInt((String) values.get(indexes.get(0))));
            String to = format.format(Integer.parseInt((String) values.get(indexes.get(1))));

            indicatorText.setText(from + " - " + to);
        }
    }

    private void updateSingleLabel(int index) {

        List<Object> values = getInputValues(getMessage());

        // The range holder also registers the single slider's listener. This type check keeps that
        // listener from overwriting the range text.
        if (values.isEmpty() || this.messageType != Message.Type.WidgetSlider) {
            return;
        }
        String selectedText = (String) values.get(index);
        indicatorText.setText(selectedText);
    }

    private void onImageClick(AttachmentActions listener, View v) {
        listener.onDisplayCardImageClick(getMessage());
    }

}
