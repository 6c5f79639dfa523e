package com.elvotra.siju;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.elvotra.siju.nauta.R;

/**
 * Row for one attachment. setAttachment must come after the layout is inflated, because
 * populateViews looks up child views by id. setCallback must come before any click, because every
 * click calls the callback.
 */
public class AttachmentView extends FrameLayout implements
		View.OnClickListener, View.OnLongClickListener {

	private ImageButton downloadButton;
	private RelativeLayout contentView;

	private AttachmentViewInfo attachment;
	private AttachmentListener callback;

	public AttachmentView(Context context) {
		super(context);
	}

	public AttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AttachmentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Initialize the UI elements for the current attachment.
	 */
	private void populateViews() {
		downloadButton = (ImageButton) findViewById(R.id.download);
		contentView = (RelativeLayout) findViewById(R.id.content);

		UserSettings settings = new UserSettings(getContext(), SijuApplication.getInstance().getPrefs());
		int color = settings.getColor();

		Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_siju_icon_flechadownload_300px);

		// From Lollipop on, the drawable is tinted through DrawableCompat. Older versions tint a
		// mutated copy, so the shared drawable used by other views keeps its colour.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			DrawableCompat.setTint(drawable, color);
		} else {
			drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}

		downloadButton.setImageDrawable(drawable);
		downloadButton.setBackgroundResource(R.drawable.oval_btn_selector);


		// Hide the download button if the attachment is larger than 128 MiB or its content isn't available
		if (attachment.size > 134217728L || !attachment.isContentAvailable()) {
			downloadButton.setVisibility(View.GONE);
		}

		// Both children report to this view, and onClick and onLongClick tell them apart by view
		// id.
		downloadButton.setOnClickListener(this);
		downloadButton.setOnLongClickListener(this);
		contentView.setOnClickListener(this);
		contentView.setOnLongClickListener(this);

		TextView attachmentName = (TextView) findViewById(R.id.attachment_name);
		attachmentName.setText(attachment.displayName);

		ImageView attachmentIcon = (ImageView) findViewById(R.id.attachment_icon);
		attachmentIcon.setImageResource(AttachmentIcons.getIconForMimeType(attachment.mimeType));

		setAttachmentSize(attachment.size);

		// The preview is only requested when the content is available; otherwise the mime-type
		// icon set above stays.
		if (attachment.isContentAvailable()) {
			loadIcon();
		}
	}

	/**
	 * Notify the callback that the content view was clicked.
	 */
	private void notifyContentClicked() {
		callback.onAttachmentOpened(attachment);
	}

	/**
	 * Notify the callback that the download button was long-pressed: save to a chosen folder.
	 */
	private void notifyDownloadLongClicked() {
		callback.onSaveAsRequested(attachment);
	}

	/**
	 * Update the UI to display the given size.
	 *
	 * @param size Attachment size in bytes.
	 */
	private void setAttachmentSize(long size) {
		TextView attachmentSize = (TextView) findViewById(R.id.attachment_info);
		// A size of -1 means unknown and shows as empty text; any other value is formatted as a
		// byte count.
		attachmentSize.setText(size == -1 ? "" : FileSizeFormatter.formatSize(getContext(), size));
	}

	/**
	 * Load the attachment preview into the icon view, using the type icon as placeholder.
	 */
	public void loadIcon() {
		final ImageView thumbnail = (ImageView) findViewById(R.id.attachment_icon);

		final int resource = AttachmentIcons.getIconForMimeType(attachment.mimeType);
		Glide.with(getContext())
				.load(attachment.internalUri)
				.placeholder(resource)
				.fitCenter().into(thumbnail);

	}

	/**
	 * Get the current attachment.
	 *
	 * @return Attachment displayed by this view.
	 */
	public AttachmentViewInfo getAttachment() {
		return attachment;
	}

	@Override
	public void onClick(View v) {
		// Clicks from views with other ids are ignored.
		switch (v.getId()) {
			case R.id.download:
				callback.onSaveRequested(attachment);
				break;
			case R.id.content:
				notifyContentClicked();
				break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// A long press on the download button is consumed and asks where to save. A long press on
		// the content is not consumed.
		switch (v.getId()) {
			case R.id.download:
				notifyDownloadLongClicked();
				return true;
		}

		return false;
	}

	/**
	 * Assign a {@link Attachment}. <em>Note: must be called after constructor.</em>
	 *
	 * @param attachment Attachment instance, not null
	 */
	public void setAttachment(AttachmentViewInfo attachment) {
		this.attachment = attachment;
		populateViews();
	}

	/**
	 * Assign an {@link AttachmentListener}. <em>Note: must be called after constructor.</em>
	 *
	 * @param callback Listener instance, not null
	 */
	public void setCallback(AttachmentListener callback) {
		this.callback = callback;
	}
}
