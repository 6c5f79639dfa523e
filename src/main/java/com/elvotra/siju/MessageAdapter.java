/*
 * Supplies a RecyclerView with one row per EmailMessage, and a null entry in the list becomes a
 * spinner row. Each bind rebuilds the content and time columns of a message row in code, then
 * draws the avatar, a selection shadow and the background color, and attaches click handlers that
 * report the row's current adapter position to a MessageListener. Selection state lives in two
 * SparseBooleanArrays keyed by position. prependMessage shifts those keys so that they stay
 * aligned with the list. Binding the last row asks the listener to load more.
 */
package com.elvotra.siju;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvotra.siju.nauta.R;
import com.vanniktech.emoji.EmojiTextView;

import java.util.ArrayList;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

public class MessageAdapter extends RecyclerView.Adapter{
	AddressFormatter database = null;
	/**
	 * These view-type codes link getItemViewType to onCreateViewHolder: 0 for a null list entry
	 * shown as a spinner, 1 for a real message.
	 */
	private final int typeLoading = 0;
	private final int typeItem = 1;
	/**
	 * The click callbacks receive the holder's adapter position at click time, not the position it
	 * was bound with. onLoadMore is called whenever the last row binds.
	 */
	public interface MessageListener {
		public void onAvatarClick(int position);
		public void onRowClick(int position);
		public void onItemLongClick(EmailMessage demoMessage, int position);
        void onFavoriteClick(int position);
		public void onLoadMore();
	}
	/**
	 * The caller's list is stored by reference. prependMessage and removeItem change it in place,
	 * so the caller sees those changes.
	 */
	private List<EmailMessage> messages;
    /**
     * Keys are adapter positions that map to true. A missing key means the row is not selected, so
     * size() is the selected count.
     */
    private SparseBooleanArray selectedItems;
	/**
	 * This array follows selectedItems through toggleSelection and prependMessage. clearSelection
	 * leaves it alone, and only clearChangedItems empties it.
	 */
	private SparseBooleanArray changedItems;
	private Context context;
	private boolean showPreview;
    private Drawable forwardIcon;
    private Drawable favoriteIcon;
    private MessageListener listener;
    private UserSettings settings;
    private Drawable reportIcon;
    private Drawable checkIcon;
    private Drawable clockIcon;
    private Drawable replyIcon;
	/**
	 * The tinted icons are built once here, and every bind reuses the same Drawable instances
	 * instead of loading them per row.
	 */
	public MessageAdapter (Context context, List<EmailMessage> messages, boolean showPreview, MessageListener listener){
		this.context = context;
		this.messages = messages;
		this.listener = listener;
		this.showPreview = showPreview;
		this.settings = new UserSettings(context, SijuApplication.getInstance().getPrefs());
		this.database = AddressFormatter.getInstance(context);
		this.selectedItems = new SparseBooleanArray();
		this.changedItems = new SparseBooleanArray();
		loadTintedIcons();
	}
	/**
	 * mutate() gives each icon its own state before tinting, so other users of the same resource
	 * keep their original color. Lollipop and above get DrawableCompat.setTint on a wrapped
	 * drawable, and older versions get an SRC_IN color filter. The favorite icon is loaded without
	 * any tint.
	 */
	public void loadTintedIcons(){
		int tintColor = ColorPalette.brandCyan;

		int greenCheckColor = ColorPalette.rose;
		reportIcon= ContextCompat.getDrawable(context, R.drawable.siju_icon_denunciar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			reportIcon = DrawableCompat.wrap(reportIcon);
			DrawableCompat.setTint(reportIcon.mutate(), tintColor);
		} else {
			reportIcon.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		clockIcon= ContextCompat.getDrawable(context, R.drawable.ic_query_builder_black_24dp);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			clockIcon = DrawableCompat.wrap(clockIcon);
			DrawableCompat.setTint(clockIcon.mutate(), tintColor);
		} else {
			clockIcon.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		checkIcon= ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_chat_palomita_100px);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			checkIcon = DrawableCompat.wrap(checkIcon);
			DrawableCompat.setTint(checkIcon.mutate(), tintColor);
		} else {
			checkIcon.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		forwardIcon= ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_correo_flechaenviar_100px);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			forwardIcon = DrawableCompat.wrap(forwardIcon);
			DrawableCompat.setTint(forwardIcon.mutate(), tintColor);
		} else {
			forwardIcon.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		replyIcon= ContextCompat.getDrawable(context, R.drawable.ic_siju_icon_correo_flecharesponder_100px);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			replyIcon = DrawableCompat.wrap(replyIcon);
			DrawableCompat.setTint(replyIcon.mutate(), tintColor);
		} else {
			replyIcon.mutate().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		favoriteIcon= ContextCompat.getDrawable(context, R.drawable.siju_fav);
	}
	/**
	 * Picks the row background from the theme and the selection state: light theme gives white or
	 * mist (selected), any other theme gives darkText or graphite (selected). For example,
	 * position 3 selected in the light theme returns mist. bindContentColumn and bindShadow
	 * compare this result with white and mist to choose their own drawing.
	 */
	public int colorForPosition(int position){
		if (settings.getThemeStyle() == R.style.AppThemeLight) {
			if (!selectedItems.get(position, false)) {
				return ColorPalette.white;
			} else {
				return ColorPalette.mist;
			}
		} else {
			if (!selectedItems.get(position, false)) {
				return ColorPalette.darkText;
			} else {
				return ColorPalette.graphite;
			}
		}
	}
	/**
	 * Duplicates are judged with List.contains, which uses equals, and a duplicate changes
	 * nothing. After the insert at 0, every selection key moves up one. For example, selected {0,
	 * 3} becomes {1, 4}, so the same messages stay selected.
	 */
	public void prependMessage(EmailMessage message){
		if(messages.contains(message)){
			return;
		}
		messages.add(0, message);
		selectedItems = shiftedByOne(selectedItems);
		changedItems = shiftedByOne(changedItems);
		notifyItemInserted(0);
		notifyItemChanged(0);
	}
	public int getSelectedCount(){
		return selectedItems.size();
	}
	/**
	 * Returns a new array in which every key is one higher and the values are unchanged. The
	 * source array is not modified.
	 */
	private static SparseBooleanArray shiftedByOne(SparseBooleanArray source){
		SparseBooleanArray shifted = new SparseBooleanArray(source.size());
		for(int i = 0; i < source.size(); i ++){
			shifted.put(source.keyAt(i) + 1, source.valueAt(i));
		}
		return shifted;
	}
	/**
	 * Linear scan over the list that returns the first index whose id matches. It returns 0 when
	 * no message has that id.
	 */
	public int positionOfId (long id){
		for(int i = 0; i < messages.size(); i= i + 1){
			if(messages.get(i).getId() == id){
				return i;
			}
		}
		return 0;
	}
	/**
	 * Flips both arrays together, then rebinds the row so that colorForPosition and bindShadow
	 * show the new state.
	 */
	void toggleSelection(int pos) {
		if (selectedItems.get(pos, false)) {
			selectedItems.delete(pos);
			changedItems.delete(pos);
		} else {
			selectedItems.put(pos, true);
			changedItems.put(pos, true);
		}
		notifyItemChanged(pos);
	}
	/**
	 * No notify call is made, so rows are not redrawn by this alone.
	 */
	void clearChangedItems(){
		changedItems.clear();
	}
	/**
	 * Only the list changes. No notify is sent, and selection keys after the removed position keep
	 * their old numbers.
	 */
	void removeItem(int position){
		messages.remove(position);
	}
	// Clear selected pos
	void clearSelection() {
		// changedItems keeps its keys. Every row is rebound because any row may have been
		// selected.
		selectedItems.clear();
		notifyDataSetChanged();
	}
	// List selected pos
	List<Integer> getSelectedPositions(){
		// SparseBooleanArray keeps its keys sorted, so the positions come back in ascending order.
		List<Integer> selectedPositions = new ArrayList<>(selectedItems.size());
		for(int i = 0; i < selectedItems.size(); i ++){
			selectedPositions.add(selectedItems.keyAt(i));
		}
		return selectedPositions;
	}
	/**
	 * Used for null list entries; onBindViewHolder only turns its progress bar to indeterminate.
	 */
	public class LoadingViewHolder extends RecyclerView.ViewHolder {
		public ProgressBar progressBar;
		public LoadingViewHolder(View itemView) {
			super(itemView);
			progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
		}
	}
	/**
	 * Holds only the fixed containers from item_message. Their children are removed and rebuilt on
	 * every bind.
	 */
	public class MessageViewHolder extends RecyclerView.ViewHolder {
		final LinearLayout itemLayout;
		final RelativeLayout iconFront;
		final LinearLayout timeLayout;
		final LinearLayout bodyLayout;
		final ImageView attachmentIcon;

		public MessageViewHolder(View v) {
			super(v);
			itemLayout = (LinearLayout) v.findViewById(R.id.content_item);
            iconFront = (RelativeLayout) v.findViewById(R.id.icon_front);
			timeLayout = (LinearLayout) v.findViewById(R.id.ll_time);
			bodyLayout = (LinearLayout) v.findViewById(R.id.ll_content);
			attachmentIcon = (ImageView) v.findViewById(R.id.attachment);
		}
	}
	@Override
	public int getItemCount() {
		// A null list reports zero rows instead of failing.
		return messages == null ? 0 : messages.size();
	}
	/**
	 * The row id is the message's own id, not its position.
	 */
	@Override
	public long getItemId(int position) {
		return messages.get(position).getId();
	}
	
	@Override
	public int getItemViewType(int position) {
		// A null entry selects the spinner layout. For example, [m1, m2, null] shows two message
		// rows followed by a spinner.
		return messages.get(position) != null ? typeItem : typeLoading;
	}
	/**
	 * The bind steps run in a required order. bindAvatar looks up the R.id.name view that
	 * bindContentColumn creates and overwrites its text. bindClickListeners finds
	 * R.id.icon_favorite, which bindTimeColumn creates.
	 */
	@Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof LoadingViewHolder) {
				((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
		}
        else if(holder instanceof MessageViewHolder) {
			final MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
			final EmailMessage message = messages.get(position);
			bindContentColumn(message, messageViewHolder, position);
			bindAvatar(message, messageViewHolder, position);
			bindShadow(messageViewHolder, position);
			bindTimeColumn(message, messageViewHolder);
			bindClickListeners(message, messageViewHolder, position);
		}
    }
	/**
	 * Any other view type returns null. Message rows are inflated with no parent, while spinner
	 * rows use the parent with attachToRoot false.
	 */
	@Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
		if(viewType == typeLoading) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
			vh = new LoadingViewHolder(view);
		}
        else if (viewType == typeItem){
			View view = View.inflate(parent.getContext(), R.layout.item_message, null);
			 vh = new MessageViewHolder(view);
		}
		return vh;
    }
	/**
	 * INVISIBLE rather than GONE keeps the slot's space, so the icon column has the same layout
	 * whether or not a message was answered or forwarded.
	 */
	private void bindAnswerForwardIcons(ImageView iconReply, ImageView iconForward, EmailMessage message){
		if(message.isAnswered()){
			iconReply.setVisibility(View.VISIBLE);
		}else{
			iconReply.setVisibility(View.INVISIBLE);
		}
		if(message.isForwarded()){
			iconForward.setVisibility(View.VISIBLE);
		}else{
			iconForward.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Uses only the first local attachment and picks its icon by MIME type. The icon is drawn at
	 * half opacity when its content is unavailable and the folder is 1, and opacity is reset to 1
	 * otherwise because the ImageView is reused across rows. With no attachment the view is GONE.
	 */
	private void bindAttachmentIcon(ImageView imageView, EmailMessage demoMessage){
		AttachmentViewInfo attachment = demoMessage.getFirstLocalAttachment();

		if(attachment != null){
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(AttachmentIcons.getIconForMimeType(attachment.mimeType));
			if(!attachment.isContentAvailable() && demoMessage.getFolder() == 1){
				imageView.setAlpha(0.5f);
			}
			else{
				imageView.setAlpha(1f);
			}
		}else{
			imageView.setVisibility(View.GONE);
		}
	}

	/**
	 * removeAllViews comes first so that a recycled holder does not pile up old children. The
	 * rebuilt tree is a vertical layout holding the time text above a horizontal row. That row
	 * contains the status icon, a vertical reply/forward stack and the favorite button.
	 */
	private void bindTimeColumn(EmailMessage demoMessage, MessageViewHolder messageViewHolder){
		// 5dp is converted to pixels for the current screen density. The result is used as the gap
		// under the time text.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
		messageViewHolder.timeLayout.removeAllViews();

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		messageViewHolder.timeLayout.addView(linearLayout);

		TextView time = new TextView(context);
		time.setGravity(Gravity.CENTER_HORIZONTAL);
		time.setSingleLine(true);
		time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		time.setId(android.support.v4.R.id.time);
		CalligraphyUtils.applyFontToTextView(context, time, "fonts/MyriadPro-Regular.ttf");
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, padding);
		time.setLayoutParams(layoutParams);

		linearLayout.addView(time);

		LinearLayout iconsLinearLayout = new LinearLayout(context);
		iconsLinearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		iconsLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
		iconsLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		linearLayout.addView(iconsLinearLayout);
		ImageView iconImageView = new ImageView(context);

			// The status, reply and forward icons are 16dp squares, and the favorite button is a
			// 40dp square.
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
		int favButtonSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
		int favButtonMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
		LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams( size, size);
		avatarParams.gravity = Gravity.CENTER;
		iconImageView.setLayoutParams(avatarParams);
		iconImageView.setId(R.id.icon_status);
		iconsLinearLayout.addView(iconImageView);
			// The status icon is chosen by folder number: 4 clears both the image and the
			// background and hides the icon, 2 shows the clock, 3 the check, and 6 the report
			// icon. Any other folder hides it. For example, folder 3 shows checkIcon.
			if(demoMessage.getFolder() == 4){
				iconImageView.setImageDrawable(null);
				iconImageView.setBackground(null);
				iconImageView.setVisibility(View.INVISIBLE);
			}else{

			if(demoMessage.getFolder() == 2){
				iconImageView.setVisibility(View.VISIBLE);
				iconImageView.setImageDrawable(clockIcon);
			}else{
				if(demoMessage.getFolder() == 3){
					iconImageView.setVisibility(View.VISIBLE);
					iconImageView.setImageDrawable(checkIcon);
				}else{
					if(demoMessage.getFolder() == 6){
						iconImageView.setVisibility(View.VISIBLE);
						iconImageView.setImageDrawable(reportIcon);
					}
					else{
						iconImageView.setVisibility(View.INVISIBLE);
						iconImageView.setImageDrawable(null);
					}
				}
			}
			}
			LinearLayout linearLayout2 = new LinearLayout(context);
			linearLayout2.setGravity(Gravity.CENTER_VERTICAL);
			linearLayout2.setOrientation(LinearLayout.VERTICAL);
			linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			iconsLinearLayout.addView(linearLayout2);

			ImageView iconReply = new ImageView(context);
		LinearLayout.LayoutParams smallIconParams = new LinearLayout.LayoutParams( size, size);
		smallIconParams.gravity = Gravity.CENTER_HORIZONTAL;

		iconReply.setLayoutParams(smallIconParams);
		iconReply.setId(R.id.icon_reply);
			iconReply.setImageDrawable(replyIcon);
			linearLayout2.addView(iconReply);
		ImageView iconForward = new ImageView(context);
		LinearLayout.LayoutParams smallIconParams2 = new LinearLayout.LayoutParams( size, size);
		smallIconParams2.gravity = Gravity.CENTER_HORIZONTAL;
		iconForward.setId(R.id.icon_forward);
		iconForward.setLayoutParams(smallIconParams2);
			iconForward.setImageDrawable(forwardIcon);
		linearLayout2.addView(iconForward);

			ImageButton iconFavorite = new ImageButton(context);
		LinearLayout.LayoutParams fBIconParams3 = new LinearLayout.LayoutParams( favButtonSize, favButtonSize);
		fBIconParams3.gravity = Gravity.CENTER;

		// bindClickListeners finds this button by its id, so the id must stay R.id.icon_favorite.
		iconFavorite.setId(R.id.icon_favorite);
		iconFavorite.setLayoutParams(fBIconParams3);
		iconFavorite.setBackgroundResource(R.drawable.oval_btn_selector);
		iconFavorite.setImageDrawable(favoriteIcon);
		iconFavorite.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iconsLinearLayout.addView(iconFavorite);
		// Flagged messages show the star at full opacity and others at 0.2, so the button stays
		// visible and clickable either way.
		if(demoMessage.isFlagged()){
			iconFavorite.setAlpha(1f);
		}
		else {
			iconFavorite.setAlpha(0.2f);
		}
		bindAnswerForwardIcons(iconReply, iconForward, demoMessage);

		int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());
		// The attachment icon belongs to the inflated layout rather than the rebuilt tree, so its
		// 20dp size and 5dp end margin are applied again on each bind.
		ImageView attachmentImageView = messageViewHolder.attachmentIcon;
		int tinySize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());

		LinearLayout.LayoutParams flayoutParams= new LinearLayout.LayoutParams( tinySize, tinySize);
		flayoutParams.setMargins(0, 0, marginPx, 0);
		flayoutParams.gravity = Gravity.CENTER;

		attachmentImageView.setLayoutParams(flayoutParams);
    attachmentImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		bindAttachmentIcon(messageViewHolder.attachmentIcon, demoMessage);
		// The time shown is a relative span from the message date, styled by BitmapUtils with
		// brandCyan.
		CharSequence time2 = DateUtils.getRelativeTimeSpanString(context, demoMessage.date.longValue());
		String searchQuery = BitmapUtils.stripNonAlphaText(context, time2.toString());
		CharSequence timeNormalized = BitmapUtils.highlightMatchesStyled(context, ColorPalette.brandCyan, searchQuery, time2.toString(), false);
			time.setText(timeNormalized);
			time.setVisibility(View.VISIBLE);

		// The next block tests the same condition and sets the style again after applying the
		// font.
		if(demoMessage.isSeen() || demoMessage.getFolder() != 1){
			time.setTypeface(time.getTypeface(), Typeface.NORMAL);
		}
		else{
			time.setTypeface(time.getTypeface(), Typeface.BOLD);

		}
		// Applying the font replaces the typeface, so the style is set again after it. An unread
		// message in folder 1 ends up bold and cyan, and any other message normal and dark gray.
		if(demoMessage.isSeen() || demoMessage.getFolder() != 1){
			CalligraphyUtils.applyFontToTextView(context, time, "fonts/MyriadPro-Regular.ttf");
			time.setTypeface(time.getTypeface(), Typeface.NORMAL);
			time.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
		}
		else{
			CalligraphyUtils.applyFontToTextView(context, time, "fonts/MyriadPro-Regular.ttf");
			time.setTypeface(time.getTypeface(), Typeface.BOLD);
			time.setTextColor(ColorPalette.brandCyan);
		}
	}

	/**
	 * Rebuilds the body on each bind: a top line with name, separator and subject chained left to
	 * right, and a preview line below it.
	 */
	private void bindContentColumn(final EmailMessage message, final MessageViewHolder messageViewHolder, final int position){
		messageViewHolder.bodyLayout.removeAllViews();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, context.getResources().getDisplayMetrics());

		RelativeLayout relativeLayout = new RelativeLayout(context);
		relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		messageViewHolder.bodyLayout.addView(relativeLayout);
		EmojiTextView name = new EmojiTextView(context);
		RelativeLayout.LayoutParams relLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// 100dp converted to pixels. It caps the name's width so the subject keeps room on the
		// same line.
		int averageLineCharacters = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, context.getResources().getDisplayMetrics());
		relLayoutParams.setMargins(0, 0, 0, padding);
		name.setId(R.id.name);
		name.setLayoutParams(relLayoutParams);
		name.setMaxWidth(averageLineCharacters);
		name.setSingleLine(true);
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		relativeLayout.addView(name);

		int separatorWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, context.getResources().getDisplayMetrics());
		int separatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
		final View separator = new View(context);
		RelativeLayout.LayoutParams separatorParams = new RelativeLayout.LayoutParams(separatorWidth, separatorHeight);
		separatorParams.setMargins(padding, 0, padding, padding);
		separator.setId(R.id.separator);
		separatorParams.addRule(RelativeLayout.END_OF, R.id.name);
		separatorParams.addRule(RelativeLayout.CENTER_VERTICAL);

		separator.setLayoutParams(separatorParams);
		// Only a row whose color equals white, the unselected light-theme case, gets the light
		// separator. Every other color gets the dark one.
		if (colorForPosition(position) == ColorPalette.white) {
			separator.setBackgroundResource(R.drawable.grad_circle_white_more_light_gray);
		}
		else {
			separator.setBackgroundResource(R.drawable.grad_circle_white_more_dark_gray);
		}

		relativeLayout.addView(separator);

		EmojiTextView subject = new EmojiTextView(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, padding);
		subject.setId(R.id.subject);
		layoutParams.addRule(RelativeLayout.END_OF, R.id.separator);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		subject.setLayoutParams(layoutParams);
		subject.setSingleLine(true);

		subject.setTextColor(ColorPalette.brandCyan);
        subject.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        subject.setEllipsize(TextUtils.TruncateAt.MARQUEE);

		relativeLayout.addView(subject);
        // This text is replaced in bindAvatar by the sender's name, or by an empty string when the
        // message has no user.
        name.setText(message.displayName);
        // A null or empty header shows the fixed "Sin Asunto" label.
        String tma_text = message.getheader() != null && !message.getheader().isEmpty() ? message.getheader() : "Sin Asunto";
            subject.setText(tma_text);
		EmojiTextView previewContent = new EmojiTextView(context);
		RelativeLayout.LayoutParams relLayoutParams2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		previewContent.setId(R.id.name);
		relLayoutParams.addRule(RelativeLayout.START_OF, android.support.v4.R.id.icon);
		previewContent.setLayoutParams(relLayoutParams2);
		previewContent.setSingleLine(true);
		previewContent.setEmojiSize(20);
		// This second id replaces R.id.name, so the R.id.name lookup in bindAvatar reaches only
		// the sender's name view.
		previewContent.setId(R.id.lastmessage);
		previewContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		previewContent.setTextColor(ColorPalette.dimGray);
		previewContent.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		messageViewHolder.bodyLayout.addView(previewContent);
        // "Sin Contenido" remains when the preview is off or mPreviewText is null or empty. A
        // preview longer than 82 characters is cut to its first 79 characters, while 80 to 82
        // characters are kept whole. For example, a 100-character preview becomes 79 characters
        // and is then trimmed.
        String previewFinal = "Sin Contenido";
        if (showPreview && message.mPreviewText != null && !message.mPreviewText.isEmpty()){
        if(message.getPreviewContent().length() > 82){
            previewFinal = message.getPreviewContent().substring(0, 79);
        }
        else{
            previewFinal = message.getPreviewContent();
        }

        previewFinal = previewFinal.trim();
        }
			// An unread message in folder 1 uses the light semi-condensed italic font in bold with
			// a cyan name. Any other message uses the regular font, normal weight and a dark gray
			// name.
			if(!message.isSeen() && message.getFolder() == 1){
        CalligraphyUtils.applyFontToTextView(context, previewContent, "fonts/MyriadPro-LightSemiCnIt.otf");
        CalligraphyUtils.applyFontToTextView(context, name, "fonts/MyriadPro-LightSemiCnIt.otf");
        CalligraphyUtils.applyFontToTextView(context, subject, "fonts/MyriadPro-LightSemiCnIt.otf");
        subject.setTypeface(previewContent.getTypeface(), Typeface.BOLD);
				previewContent.setTypeface(previewContent.getTypeface(), Typeface.BOLD);
				name.setTypeface(name.getTypeface(), Typeface.BOLD);
        name.setTextColor(ColorPalette.brandCyan);
			}
			else{
        CalligraphyUtils.applyFontToTextView(context, previewContent, "fonts/MyriadPro-Regular.ttf");

        CalligraphyUtils.applyFontToTextView(context, subject, "fonts/MyriadPro-Regular.ttf");

        CalligraphyUtils.applyFontToTextView(context, name, "fonts/MyriadPro-Regular.ttf");
        subject.setTypeface(subject.getTypeface(), Typeface.NORMAL);
        previewContent.setTypeface(previewContent.getTypeface(), Typeface.NORMAL);
				name.setTypeface(name.getTypeface(), Typeface.NORMAL);
				name.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
			}
			// GONE rather than INVISIBLE removes the preview line's height when previews are off.
			if(showPreview){
        previewContent.setText(previewFinal);
        previewContent.setVisibility(View.VISIBLE);
			} else{
				previewContent.setVisibility(View.GONE);
			}
	}

	/**
	 * Any earlier shadow is first found by id and removed, so a recycled row never holds more than
	 * one. The new shadow goes in at index 0, above the content.
	 */
	private void bindShadow(final MessageViewHolder messageViewHolder, final int position){
		View mShadow = messageViewHolder.itemLayout.findViewById(R.id.shadow);
		if (mShadow != null) {
			messageViewHolder.itemLayout.removeView(mShadow);
		}

		int colorRes = colorForPosition(position);
		View view = new View(context);
		int shadowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
		view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, shadowHeight));
		view.setBackgroundResource(R.drawable.grad);

		view.setId(R.id.shadow);
		messageViewHolder.itemLayout.addView(view, 0);

		// The shadow is visible only when the row color equals mist, which colorForPosition
		// returns for a selected row in the light theme.
		if (colorRes == ColorPalette.mist) {
			view.setVisibility(View.VISIBLE);
		}
		else {
			view.setVisibility(View.INVISIBLE);
		}
		messageViewHolder.itemLayout.setBackgroundColor(colorRes);
	}
	/**
	 * A missing user gives an empty avatar and name. AvatarBuilder receives the row color and the
	 * selection flag and draws into iconFront. The instance itself is not kept.
	 */
	private void bindAvatar(final EmailMessage demoMessage, final MessageViewHolder holder, final int position){
		final String finalAvatar = demoMessage.user == null ? "" : demoMessage.user.avatar;
		final String finalName = demoMessage.user == null ? "" : demoMessage.user.name;
		LinearLayout.LayoutParams carLayoutParams2 = (LinearLayout.LayoutParams) holder.iconFront.getLayoutParams();
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
		carLayoutParams2.setMargins(margin, 0, margin, 0);
		holder.iconFront.setLayoutParams(carLayoutParams2);
		new AvatarBuilder(context, finalAvatar, demoMessage.colorUser, demoMessage.displayName.toString() , AvatarBuilder.AvatarSize.MEDIUM, demoMessage.fromForDisplay.toString(), holder.iconFront, colorForPosition(position), selectedItems.get(position, false), null);
		// This relies on bindContentColumn having already created the R.id.name view in this bind.
		View view = holder.itemView.findViewById(R.id.name);
		EmojiTextView nameView = (EmojiTextView) view;
		nameView.setText(finalName);
	}
	/**
	 * Each handler reads getAdapterPosition when it fires, because positions move after prepends
	 * and removals without a rebind. Each handler returns early on NO_POSITION.
	 */
	private void bindClickListeners(final EmailMessage demoMessage, final MessageViewHolder messageViewHolder, final int position) {
		messageViewHolder.iconFront.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (messageViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION)
					return;
					listener.onAvatarClick(messageViewHolder.getAdapterPosition());
			}
		});

		// Notify adapter on selected
		messageViewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (messageViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION)
					return;
					listener.onRowClick(messageViewHolder.getAdapterPosition());
				// Refreshes the row at its current adapter position. The position passed to the
				// listener is also the current adapter position.
				notifyItemChanged(messageViewHolder.getAdapterPosition());
			}
		});

		messageViewHolder.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				if (messageViewHolder.getAdapterPosition() == RecyclerView.NO_POSITION)
					return false;
				// Returning true consumes the press, so the row's click handler does not also run.
				// Haptic feedback follows the listener call.
				listener.onItemLongClick(demoMessage, messageViewHolder.getAdapterPosition());
				view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
				return true;
			}
		});

		// Load more when at end of list
		if(position == messages.size() -1 && listener != null){
			// This runs on every bind of the last row, including rebinds from notifyItemChanged,
			// so the same end can request more loading more than once.
			listener.onLoadMore();
		}
		// The button is looked up inside timeLayout, where bindTimeColumn created it earlier in
		// this bind.
		ImageButton btnFavorite = (ImageButton) messageViewHolder.timeLayout.findViewById(R.id.icon_favorite);
		btnFavorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// This handler checks for a null listener, and a click with no listener or no
				// position does nothing.
				if (listener != null && messageViewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
					listener.onFavoriteClick(messageViewHolder.getAdapterPosition());
				}
			}
		});

	}

}
