/*
 * Reads a user's settings from Android SharedPreferences into fields when constructed, then serves
 * them through getters; most setters write both the field and the stored preference. Most values
 * come from the default SharedPreferences through static helpers whose fallbacks are fixed: true
 * for booleans, 0 for ints and an empty string for strings. Email, password, token and the
 * subscription flags instead come from the preferences object passed to the constructor, and
 * isSubscribed and isTrialPeriod read the application's own preferences on every call. It also
 * builds JavaMail SMTP and IMAP properties chosen by the account's address, and checks whether the
 * current time falls inside a configured quiet window, broadcasting the result.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.elvotra.siju.nauta.R;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.mail.internet.InternetAddress;

public class UserSettings {
    // Ajustes para el Email
	private InternetAddress address;
	/**
	 * Loading always sets this to an empty string, and no setter is shown.
	 */
	private String signature;
	/**
	 * Read from "emailKey" of the constructor's preferences. isNautaAccount and isOwnAddress test
	 * it, and it becomes the display name when no name is stored.
	 */
	private String email;
	private boolean emailActive;
	private String password;
	private String phone;
    private String thumbnailPicture;

	// Ajustes Generales
	private boolean vibrate;
	private boolean vibrateMail;
	private String sound;
	private String mailSound;
	private boolean light;
	private boolean lightMail;
	private String theme;
	/**
	 * Read from the constructor's preferences with an empty-string fallback.
	 */
	private String token;

	// Ajustes de siju
	private boolean notifyOnError;
	private boolean notifyOnEmailError;
	private String errorSound;
	private String errorEmailSound;
	private boolean scrollActive;
	private boolean allowRooms;
	private boolean recoveryCodeActive;
	private String recoveryCode;
	private boolean sijuLiteActive;
	private boolean confirmDeleteMessages;
	private boolean showDateTimeMessages;
	private boolean previewEmailList;
	private boolean showNewChatTip;
	private boolean showInviteTip;
	private boolean soundTakePicture;
	/**
	 * Holds 1, 2 or 0, the codes written by setContactsToShow; it is 2 when the key is unset.
	 */
	private int contactsToShow;
	private NotifyPolicy notifyPolicy;
	private int displayMode;
	private String displayName;
	/**
	 * Loading always sets this to 10.
	 */
	private int pageSize;

	// Subscripción
	private long timestamp;
	/**
	 * A snapshot taken at load time, used by hasPremiumAccess. isSubscribed reads the stored flag
	 * afresh on every call, so the two can differ after the preference changes.
	 */
	private boolean subscribed;
	private boolean autoRenew;
	private boolean timeOffer;

	// Mostrar mini vista previa de las imágenes
	private boolean showMiniPicture;
	private boolean supportHidden;
	private boolean phoneActions;
	/**
	 * Defaults to 50 * 1024 = 51200 when the stored text is missing or not a number.
	 */
	private int minAttachSize;

	// Calidad de la imagen al capturar imagen directamente en la aplicación
	private int imageQuality;

	//Opcion de color principal
	private int color;

	// Estado de las publicaciones pendientes
	private int pendingDownloadState;
	private boolean pendingDownloadRequested; // Si se ha enviado o no la solicitud.
	private boolean showPendingDownloadRequest; // Si se debe mostrar la solicitud en pantalla

	// La provincia del usuario
	private int province;

    // Guarda si el usuario quiere ver los errores de red
    private boolean showNetworkErrors;

    // Guarda si el usuario no quiere sincronizar los contactos
    private boolean contactNeverSync;

	// Avatar de perfil
	private String avatar;

	// Estilo de colocación del prefijo de las publicaciones
	private PrefixStyle prefixStyle;
	/**
	 * Loading always assigns this to prefixStyle, since no stored value is read for it.
	 */
	public static final UserSettings.PrefixStyle defaultPrefixStyle = UserSettings.PrefixStyle.PREFIX;

	// Formato de redacción del correo
    private BodyFormat format;
	/**
	 * Loading always assigns this to format.
	 */
	public static final BodyFormat defaultMailFormat = BodyFormat.TEXT;

	// Determina cuando se borra los mensajes
    private UserSettings.DeletePolicy deletePolicy = UserSettings.DeletePolicy.NEVER;

    // Cantidad de mensajes que se muestra por página desde app
    private int displayCount;

    // Tamaño máximo para la descarga automática
    private int autoDownloadSize;

	/**
	 * All fields are filled by loadPreferences before the constructor returns. A malformed stored
	 * number can make the constructor throw (see the parsing in loadPreferences).
	 */
	public UserSettings(Context context, SharedPreferences preferences) {

		loadPreferences(context, preferences);

	}

	public boolean isVibrateMail() {
		return this.vibrateMail;
	}

	public boolean isLight() {
		return this.light;
	}

	public boolean isLightMail() {
		return lightMail;
	}

	public int getPendingDownloadState() {
		return pendingDownloadState;
	}

    /** Algunas propiedades importantes *******************************************************************************************************************************************************************************************/

	public boolean isSubscribed() {
        // Reads the application's preferences on each call rather than the subscribed field, so it
        // reflects changes made after loading.
        return SijuApplication.getInstance().getPrefs().getBoolean("suscribedKey", false);
    }

    /**
     * Reads the same key that setTimeOffer writes, so the result updates at once after that call.
     */
    public boolean isTrialPeriod(){
        return SijuApplication.getInstance().getPrefs().getBoolean("isTimeOfertKey",false);
    }

	public boolean isAutoRenew() { return autoRenew; }

	public String getSubscriptionStatus() {

		// Subscription takes priority over the trial check. For example, subscribed with
		// auto-renew gives "Suscripción activa (Autorenovable)". Subscribed without auto-renew
		// keeps a trailing space. Not subscribed but in trial gives the trial text.
		return isSubscribed() ? "Suscripci\u00f3n activa " + (isAutoRenew()? "(Autorenovable)" : "")  : isTrialPeriod()? "En per\u00edodo de prueba" :  "Ninguna suscripci\u00f3n activa";
	}

	public boolean hasPremiumAccess() {
        // Uses the loaded snapshots of subscribed and timeOffer, not the live preferences that
        // isSubscribed and isTrialPeriod read.
        return isNautaAccount() || subscribed || timeOffer;
    }

	public String getPhone() { return phone; }

	// Estilo del tema elegido, por defecto el tema oscuro
	public int getThemeStyle() {
		// When nothing is stored, loading sets theme to "AppThemeLight". The dark style is
		// therefore returned only when a different name has been stored.
		if (theme.equals("AppThemeLight"))
			return R.style.AppThemeLight;
		return R.style.AppThemeBlack;
	}

	/**
	 * The synchronized getters share a monitor with loadPreferences, so while a load is running
	 * they wait for it to finish.
	 */
	public synchronized int getColor() {
		return color;
	}

	public synchronized DeletePolicy getDeletePolicy() {
		return deletePolicy;
	}

	public synchronized String getAvatar() {
		return avatar;
	}

	public synchronized String getDisplayName() {
		return displayName;
	}

	public synchronized String getEmail() {
		return email;
	}

	public boolean isEmailActive() {
		return emailActive;
	}

	public synchronized int getAutoDownloadSize() {
		return autoDownloadSize;
	}

	public synchronized String getSignature() {
		return signature;
	}

	public PrefixStyle getPrefixStyle() {
		return prefixStyle;
	}

	public BodyFormat getMailFormat() {
		return format;
	}

	public Properties getSmtpProperties(){

		Properties props = new Properties();

		if(this.isNautaAccount()){

			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.host", "smtp.nauta.cu");
			props.put("mail.smtp.port", "25");

		}
		else {

			props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
			props.put("mail.smtp.auth", "true");
			props.put("mail.smtp.starttls.enable", "true");
			props.put("mail.smtp.host", "smtp.gmail.com");
			props.put("mail.smtp.port", "587");
		}

		return props;
	}

	/**
	 * The non-Nauta branch sets SSL and XOAUTH2 but no host or port, so the caller must pass them
	 * when connecting.
	 */
	public Properties getImapProperties(){

		Properties props = new Properties();

		if(this.isNautaAccount()){
			props.setProperty("mail.store.protocol", "imap");
			props.put("mail.imap.host", "imap.nauta.cu");
			props.put("mail.imap.port", "143");
			props.put("mail.imap.starttls.enable", "false");
		}
		else {
			props.put("mail.imap.ssl.enable", "true");
			props.put("mail.imap.auth.mechanisms", "XOAUTH2");
			props.setProperty("mail.store.protocol", "imap");
		}

		return props;
	}

	/**
	 * Reads the preference on each call instead of using the minAttachSize field. An empty or
	 * non-numeric value makes Integer.valueOf throw, and the catch returns 51200. For example,
	 * "100" gives 100 and "" gives 51200.
	 */
	public int getMinAttachSize(Context context) {
		try {
			if (getStringPref(context, "minAttachAlert") == null)
				return 50 * 1024;
            return Integer.valueOf(getStringPref(context, "minAttachAlert"));
		}catch(Exception e){
			return 50 * 1024;
		}
	}

	public boolean isNautaAccount(){
		return (email.contains("@nauta.cu"));
	}

	public String getPassword() {
		return password;
	}

	@Override
	public synchronized String toString() {
		// Loading replaces an empty name with the email, so after loading this is the email when
		// no name was stored.
		return displayName;
	}

	public String getErrorSound() {
		return errorSound;
	}

	public String getErrorEmailSound() {
		return errorEmailSound;
	}

	public String getSound() {
		return sound;
	}

	public String getMailSound() {
		return mailSound;
	}

	public boolean isVibrate() {
		return vibrate;
	}

	public enum PrefixStyle {
		PREFIX,
		HEADER
	}

    /**
     * Loading always sets NEVER.
     */
    public enum NotifyPolicy {
        NEVER,
        ALWAYS,
        ONLY_FROM_CONTACTS
    }

    /**
     * Stored as the decimal text of code under "delete_policy"; an empty value means NEVER.
     */
    public enum DeletePolicy {
        NEVER(0),
        SEVEN_DAYS(1),
        ON_DELETE(2),
        MARK_AS_READ(3);

        public final int code;

        DeletePolicy(int code) {
            this.code = code;
        }

        /**
         * Linear search over the four values. An unknown code such as 5 throws
         * IllegalArgumentException, which escapes loadPreferences and the constructor.
         */
        public static DeletePolicy fromCode(int code) {
            for(DeletePolicy value : values()) {
                if(value.code == code) {
                    return value;
                }
            }
            throw new IllegalArgumentException("DeletePolicy " + code + " unknown");
        }
    }

    /** Fin **************************************************************************************************************************************************************************************************************/

	public static void putIntPref(Context context, String key, int value) {
		// apply() updates the in-memory preferences at once and writes to disk in the background.
		// No field of any instance is changed.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.apply();
	}

	public static void putStringPref(Context context, String key, String value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.apply();
	}

	public static void putBooleanPref(Context context, String key, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		edit.apply();
	}

	/**
	 * An unset key reads as true, so switches such as vibrate, light or show_tip_new_chat count as
	 * on until the user stores false.
	 */
	public static boolean getBooleanPref(Context context, String key) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(key, true);
	}

    /**
     * An unset key reads as 0. Color loading relies on this, treating 0 as "nothing chosen".
     */
    public static int getIntPref(Context context, String key){
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        return prefs.getInt(key, 0);
    }

	/**
	 * Never returns null for an unset key, only "". This is why the loaders test isEmpty() before
	 * parsing.
	 */
	public static String getStringPref(Context context, String key) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getString(key, "");
	}

	/**
	 * Reads from two stores: the default preferences (through the helpers and the local prefs) and
	 * the passed preferences. displayName is read before the InternetAddress is built, and its
	 * email fallback is applied only afterwards.
	 */
	protected synchronized void loadPreferences(Context context,
			SharedPreferences preferences) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
        displayName = getStringPref(context, SettingsActivity.nameKey());
		pageSize = 10;

		timestamp = 0;
		initialized = true;

		avatar = getStringPref(context, SettingsActivity.getKeyavatar());

		// An empty value gives NEVER (code 0) and "1" gives SEVEN_DAYS. Non-numeric text throws
		// NumberFormatException out of this method.
		deletePolicy = DeletePolicy.fromCode(getStringPref(context, "delete_policy").isEmpty()?DeletePolicy.NEVER.code:Integer.valueOf(getStringPref(context,"delete_policy")));

        // 0 when unset. Non-numeric text throws, as with delete_policy.
        displayCount =  getStringPref(context, "account_display_count").isEmpty()? 0:Integer.valueOf(getStringPref(context, "account_display_count"));

        // 4096 when unset.
        autoDownloadSize =  getStringPref(context, "account_autodownload_size").isEmpty()? 4096:Integer.valueOf(getStringPref(context, "account_autodownload_size"));

		format = defaultMailFormat;

		signature = "";

		prefixStyle = defaultPrefixStyle;

		// Contactos a utilizar
		contactsToShow  = (getStringPref(context,"contactsToShowKey").isEmpty())?2:Integer.valueOf(getStringPref(context,"contactsToShowKey"));

		// Always 1 after loading.
		displayMode = 1;

		// Obteniendo color, por defecto se pondrá el azul
		color = getIntPref(context, "myColorKey") != 0 ? getIntPref(context, "myColorKey") : ColorPalette.primaryBlue;

        // Determina si el correo está activo y luego se recibe los datos del correo

        emailActive =  getBooleanPref(context, "activateEmailKey");
        notifyPolicy = NotifyPolicy.NEVER;
		email = preferences.getString("emailKey", "");
		password = preferences.getString("passwordKey", "");
        try {
            // The two-argument constructor encodes the personal name, and only that step can throw
            // UnsupportedEncodingException. If it does, address stays null. The name used here may
            // still be empty, because the email fallback runs afterwards.
            address = new InternetAddress(email, displayName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Si no hay un nombre o nick de usuario entonces se pone el email
        if(displayName == null || displayName.isEmpty()) displayName = getEmail();

		// Configuraciones Generales del correo
		vibrate = getBooleanPref(context, SettingsActivity.getKeyVibracion());
        vibrateMail = getBooleanPref(context, "vibrateMailKey");
        // An empty stored value falls back to the system's default notification ringtone URI, kept
        // as a string. The next three sounds use the same rule.
        sound = !(getStringPref(context, SettingsActivity.getKeySonido()).isEmpty())?getStringPref(context, SettingsActivity.getKeySonido()):String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mailSound = !(getStringPref(context, "sonidoMailKey").isEmpty())?getStringPref(context, "sonidoMailKey"):String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        light = getBooleanPref(context, "lightKey");
        lightMail = getBooleanPref(context, "lightMailKey");

        // Sonidos notificaciones de errores
        errorSound = !(getStringPref(context, "soundErrorKey").isEmpty())?getStringPref(context, "soundErrorKey"):String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        errorEmailSound = !(getStringPref(context, "soundErrorEmailKey").isEmpty())?getStringPref(context, "soundErrorEmailKey"):String.valueOf(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        theme = !(getStringPref(context,"themeKey").isEmpty())?getStringPref(context, "themeKey"):"AppThemeLight";

		// Configuraciones Siju
        notifyOnError = getBooleanPref(context, "notificationErrorKey");
        notifyOnEmailError = getBooleanPref(context, "notificationErrorEmailKey");
        scrollActive = getBooleanPref(context,"activateScrollKey");
        allowRooms =  getBooleanPref(context, "allowRoomsKey");
        // Unlike getBooleanPref, this read defaults to false.
        recoveryCodeActive =  preferences.getBoolean("activateRecoveryCodeKey",false);
        recoveryCode = getStringPref(context,ProfileActivity.ProfileSettingsFragment.getRecoveryKey());
		token = preferences.getString(SettingsActivity.getKeyToken(),"");
        sijuLiteActive =  getBooleanPref(context, "activateSijuLiteKey");
        confirmDeleteMessages = getBooleanPref(context, "confirmDeleteMessagesKey");
        showDateTimeMessages = getBooleanPref(context, "showDateTimeMessageMessagesKey");
        previewEmailList = getBooleanPref(context, "activatePreviewEmailListKey");
        showNewChatTip = getBooleanPref(context, "show_tip_new_chat");
        showInviteTip = getBooleanPref(context,"show_tip_invite");
		soundTakePicture = getBooleanPref(context, "soundTakePictureKey");

		// Configuración (suscripción)
		phone = getStringPref(context, SettingsActivity.getKeyPho());
		// These three flags come from the constructor's preferences and are not re-read later.
		// setTimeOffer updates timeOffer in memory too.
		subscribed = preferences.getBoolean("suscribedKey", false);
		autoRenew = preferences.getBoolean("autoRenewKey", false);
		timeOffer = preferences.getBoolean("isTimeOfertKey", false);

		showMiniPicture = getBooleanPref(context, "showMiniPictureKey");
		// Read through the local default-preferences instance, so it defaults to false rather than
		// true.
		supportHidden = prefs.getBoolean("hideSupportKey", false);
		phoneActions = getBooleanPref(context, "showPhoneActionsKey");

		// Tamaño mínimo a partir del cual saldrá una alerta a la hora de
		// adjuntar archivos
		try {
			// The null test never matches because getStringPref returns "". An empty value
			// therefore reaches Integer.valueOf, throws, and the catch sets 51200.
			minAttachSize = getStringPref(context, "minAttachAlert") == null ? 50 * 1024 : Integer.valueOf(getStringPref(context,"minAttachAlert"));
		} catch(Exception e)
		{
			minAttachSize = 50 * 1024;
		}
		try {
			// The value is 0 when unset. SharedPreferences.getInt throws ClassCastException when
			// the key holds a non-int, and that case falls back to 1.
			imageQuality = getIntPref(context, "qualityImageCaptureKey");
		} catch(Exception e){
			imageQuality = 1;
		}

		// Guardando el valor de la provincia
		province = !(getStringPref(context, "provinceKey").isEmpty())?Integer.valueOf(getStringPref(context, "provinceKey")):1;

		// Estado de las publicaciones pendientes
		pendingDownloadState = getIntPref(context, "isPostPendingForDownloadKey");
		// Both flags default to true when never stored.
		pendingDownloadRequested = getBooleanPref(context, "isRequestPostPendingForDownloadKeySend");
		showPendingDownloadRequest = getBooleanPref(context, "showRequestForPendingDownload");

        // Guarda si el usuario quiere ver los errores de red
        showNetworkErrors = prefs.getBoolean("showNetworkErrorsKey",false);

        // Guarda si el usuario no quiere sincronizar los contactos
        contactNeverSync = getBooleanPref(context, "isContactNeverSincronize");

        // Empty string when unset.
        thumbnailPicture = getStringPref(context, "pictureThumbnailKey");
    }

	/**
	 * Only writes the preference. updateSaveMode reads it again on each call.
	 */
	public void setSaveMode(Context context, Boolean savemode) {
		putBooleanPref(context, "saveModeKey", savemode);
	}

	/**
	 * "Buena" maps to 1, "Media" to 2, and any other text to 3. A null value throws
	 * NullPointerException.
	 */
	public void setImageQuality(Context context, String value){
		int imageQuality = 1;

		if(value.equals("Buena"))
			imageQuality = 1;
		else if(value.equals("Media"))
			imageQuality = 2;
		else
			imageQuality = 3;

		putIntPref(context,"qualityImageCaptureKey", imageQuality);
		this.imageQuality = imageQuality;
	}

	/**
	 * Keeps the field and the stored flag in step.
	 */
	public void setPendingDownloadRequested(Context context, boolean pendingDownloadRequested) {
		this.pendingDownloadRequested = pendingDownloadRequested;
		putBooleanPref(context, "isRequestPostPendingForDownloadKeySend", pendingDownloadRequested);
	}

	/**
	 * Compares case-insensitively, so "User@Host" matches "user@host". A null argument returns
	 * false.
	 */
	public boolean isOwnAddress(InternetAddress internetAddress) {
		if (internetAddress == null) return false;
		String userEmail = getEmail();
		boolean found = userEmail != null && userEmail.equalsIgnoreCase(internetAddress.getAddress());
		return found;
    }

    void hideNewChatTip(Context context) {
		putBooleanPref(context, "show_tip_new_chat", false);
    }

	/**
	 * State 0 also stores false for the request flag, but this instance's pendingDownloadRequested
	 * field keeps its value until the next load. The dashboard refresh is broadcast for every
	 * state.
	 */
	public void setPendingDownloadState(Context context, int state) {
		pendingDownloadState = state;
		putIntPref(context, "isPostPendingForDownloadKey", state);

		if (state == 0) {
			putBooleanPref(context, "isRequestPostPendingForDownloadKeySend", false);
		}

		// Avisando a la interfaz
		EventBroadcastReceiver.sendRefreshDashboard(context);

	}

	public void setShowPendingDownloadRequest(Context context, boolean showPendingDownloadRequest) {
		this.showPendingDownloadRequest = showPendingDownloadRequest;
		putBooleanPref(context, "showRequestForPendingDownload", showPendingDownloadRequest);
	}

    public String getRecoveryCode() {
        return recoveryCode;
    }

    void hideInviteTip(Context context) {
        putBooleanPref(context, "show_tip_invite", false);
    }

    /**
     * Keeps the field and the stored preference in step.
     */
    public void setConfirmDeleteMessages(Context context, boolean confirmDeleteMessages) {
        this.confirmDeleteMessages = confirmDeleteMessages;
        putBooleanPref(context,"confirmDeleteMessagesKey",confirmDeleteMessages);
    }

    /**
     * Writes to the application's preferences, which isTrialPeriod and the constructor's timeOffer
     * read both use.
     */
    public void setTimeOffer(Context context, boolean timeOffer) {
		this.timeOffer = timeOffer;

		SharedPreferences prefs = SijuApplication.getInstance().getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isTimeOfertKey", timeOffer);
		editor.apply();

    }

	private boolean initialized;

    public boolean isShowNetworkErrors() {
        return showNetworkErrors;
    }

	/**
	 * Decides whether the current time is inside the stored start–end window, which defaults to
	 * 0:00–6:00. Whatever the result, it broadcasts it and returns it. When save mode is off or
	 * parsing fails, both are false.
	 */
	public boolean updateSaveMode(Context activity) {

		Boolean inTime = false;

		Boolean active = Boolean.valueOf(getBooleanPref(activity, "saveModeKey"));

		if(active){

			String start = getStringPref(activity, "startDisturbKey");
			String end = getStringPref(activity, "endDisturbKey");

			if(start.isEmpty()) start="0:0";

			if(end.isEmpty()) end="6:0";

			// Parsing text that holds only hours and minutes yields instants on the same base day.
			// This makes them comparable by clock time alone.
			SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());

			Date startDate, endDate;
			try {
				startDate = fmt.parse(start);
				endDate = fmt.parse(end);

				Calendar cal = Calendar.getInstance();
				cal.setTime(endDate);

				Calendar now = Calendar.getInstance();

				// Not zero-padded, so 7:05 becomes "7:5". SimpleDateFormat parsing still reads it
				// as 07:05.
				String time = now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE);

				Date nowDate = fmt.parse(time);

				// El intervalo cruza la medianoche
				if (startDate.compareTo(endDate) > 0) {
					cal.add(Calendar.DAY_OF_YEAR, 1);
					endDate = cal.getTime();

					if (nowDate.compareTo(startDate) < 0) {
						Calendar nowCal = Calendar.getInstance();
						nowCal.setTime(nowDate);
						nowCal.add(Calendar.DAY_OF_YEAR, 1);
						nowDate = nowCal.getTime();
					}
				}

				// The start is included and the end excluded. If start equals end, the window is
				// empty and never matches.
				if (nowDate.compareTo(startDate) >= 0 && nowDate.compareTo(endDate) < 0) {
					inTime = true;
				}

			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		// Notificando al receptor
		Intent intent = new Intent();
		// The broadcast carries the boolean under AboutTheme.ExtraKeys.SAVE_MODE.
		intent.setAction("com.elvotra.siju.nauta.actions.action_save_mode");
		intent.putExtra(AboutTheme.ExtraKeys.SAVE_MODE,inTime);
		activity.sendBroadcast(intent);

		return inTime;
	}

    public int getProvince() {
        return province;
    }

	/**
	 * Stored as text because loading parses "provinceKey" with Integer.valueOf; an unset key loads
	 * as 1.
	 */
	public void setProvince(Context context, int province) {
		this.province = province;
		putStringPref(context, "provinceKey", String.valueOf(province));
	}

	/**
	 * The "only siju" label stores 1, the "only email" label stores 2, and any other label stores
	 * 0. The contactsToShow field is not updated here. Listeners learn of the change through the
	 * setting_edit broadcast.
	 */
	void setContactsToShow(Context context, String contacts) {
		putStringPref(context,"contactsToShowKey",
				String.valueOf(contacts.equals(context.getText(R.string.general_settings_contacts_show_entries_only_siju)) ? 1 : (contacts.equals(context.getText(R.string.general_settings_contacts_show_entries_only_email)) ? 2:0)));

		Intent intent = new Intent();
		intent.setAction("com.elvotra.siju.nauta.actions.setting_edit");
		context.sendBroadcast(intent);
	}

	public boolean isSoundTakePicture() {
		return soundTakePicture;
	}

	public boolean shouldShowNewChatTip() {
		// The tip is shown only while the flag is true and Message2.count(Message2.class) is below
		// 5.
		return showNewChatTip && Message2.count(Message2.class) < 5;
	}

	public boolean isShowInviteTip() {
		return showInviteTip;
	}

	public boolean isPreviewEmailList() {
		return previewEmailList;
	}

    public int getImageQuality() {
        return imageQuality;
    }

	/**
	 * An empty pass leaves the field and the stored value unchanged, though the toast still
	 * appears. A null pass throws NullPointerException.
	 */
	public void setPassword(Context context, String pass) {
		SharedPreferences prefs = SijuApplication.getInstance().getPrefs();

		if (prefs == null)
            prefs = SijuApplication.getInstance().getPrefs();

		SharedPreferences.Editor editor = prefs.edit();

		if (!pass.equals("")) {
			password = pass;
			editor.putString(SettingsActivity.getKeyPassword(), pass);
		}

		editor.apply();

		Toast.makeText(
				context,
				"Para que los cambios tengan efecto instant\u00e1neamente debe reiniciar la app",
                Toast.LENGTH_SHORT).show();
	}

	/**
	 * Writes through the ProfileSettingsFragment helper under its name key.
	 */
	public void setDisplayName(Context context, String displayName) {
		this.displayName = displayName;

        ProfileActivity.ProfileSettingsFragment.putStringPref(context,
                ProfileActivity.ProfileSettingsFragment.getNameKey(), displayName);
	}

	public boolean isPendingDownloadRequested() {
		return pendingDownloadRequested;
	}

	public boolean isShowPendingDownloadRequest() {
		return showPendingDownloadRequest;
	}

	public boolean isSijuLiteActive() {
		// Returns the loaded flag, which is true when the key was never stored.
		return this.sijuLiteActive && "com.elvotra.siju.nauta".equals("com.elvotra.siju.nauta");
	}

	// En SIJU Lite no se envían confirmaciones independientes
	public boolean isConfirmationsLimited() {
		return isSijuLiteActive();
	}

	// Con las confirmaciones limitadas, tampoco las reciben los contactos Nauta
	public boolean skipNautaConfirmations() {
		return isSijuLiteActive();
	}

	// Nombre de usuario para los servicios de SIJU: la dirección de la cuenta
	public String getUsername() {
		return getEmail();
	}

	// El contacto de soporte se oculta al iniciar una conversación
	public boolean isSupportHidden() {
		return supportHidden;
	}

	// Botones de llamada y SMS en la lista de contactos
	public boolean showPhoneActions() {
		return phoneActions;
	}

	// Espacio libre (bytes) del almacenamiento donde se guardan los adjuntos
	public long getFreeSpace(Context context) {
		// Uses the external storage root when it is mounted, otherwise the app's internal files
		// directory. File.getUsableSpace returns 0 when the path cannot be resolved.
		java.io.File dir = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())
				? android.os.Environment.getExternalStorageDirectory() : context.getFilesDir();
		return dir.getUsableSpace();
	}

	/**
	 * True when the key is unset. This default applies to every getBooleanPref-backed flag below.
	 */
	public boolean isAllowRooms() {
		return allowRooms;
	}

	public boolean isScrollActive() {
		return scrollActive;
	}

	public boolean isNotifyOnError() {
		return notifyOnError;
	}

	public boolean isNotifyOnEmailError() {
		return notifyOnEmailError;
	}

	public boolean isConfirmDeleteMessages() {
		return confirmDeleteMessages;
	}

	public boolean isShowDateTimeMessages() {
		return showDateTimeMessages;
	}

	/**
	 * Holds one of 1, 2 or 0, as stored by setContactsToShow, and 2 when nothing was stored.
	 */
	public int getContactsToShow() {
		return contactsToShow;
	}

	public boolean isShowMiniPicture() {
		return showMiniPicture;
	}

}
