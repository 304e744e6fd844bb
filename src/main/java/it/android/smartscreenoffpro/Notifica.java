package it.android.smartscreenoffpro;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * All state is static and shared. InizializzaNotifica must run before any other method, because
 * until then note, nManager and context are null.
 */
public class Notifica extends Activity {
	// Il numero di riferimento della mia notifica
	private static int NUMERO_NOTIFICA = 66771;
	// Oggetto che gestisce le notifiche
	private static NotificationManager nManager;
	// Notifica che devo mostrare o che devo modificare
	private static Notification note;
	
	private static Context context;
	private static Class classez;

	/**
	 * Builds the ongoing notification whose tap brings the given activity back on top. It does not
	 * post it; the first post happens through one of the update methods.
	 */
	public static void InizializzaNotifica(Class classe, Context c, String contenuto) {
		context = c;
		classez = classe;

		// Inizializzo la notifica con l'icona a livelli
		note = new Notification(R.drawable.levellist, contenuto,
				System.currentTimeMillis());

		// Specifico tutto quello che serve ad un'intent incaricata di aprire
		// l'activity quando viene premuta la notifica
		Intent i = new Intent(c, classe);
		// Riporta l'activity in cima allo stack senza crearne una nuova
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// setto la pending intent della mia notifica
		PendingIntent pi = PendingIntent.getActivity(c, 0, i, 0);

		// questo metodo permette di selezionare nel pannello di notifica
		// il contenuto della notifica
		// contentTitle, contentText, contentIntent
		note.setLatestEventInfo(c, c.getString(R.string.app_name), c.getString(R.string.notification_1), pi);

		// FLAG_ONGOING_EVENT: la notifica viene mostrata come evento in corso
		note.flags |= Notification.FLAG_ONGOING_EVENT;
		// Estraggo una istanza NotificationManager
		nManager = (NotificationManager) c.getSystemService(NOTIFICATION_SERVICE);

		Log.i(c.getString(R.string.app_name), "TIMER DISATTIVATO");
		
	}

	/**
	 * Cambia il tipo di icona nella status bar.
	 */
	public static void cambiaIconaStatusBar(int stato, int iconaSinistra) {
		note.icon = iconaSinistra;
		// The starting icon is a level list, and iconLevel selects which of its drawables is
		// shown.
		note.iconLevel = stato;
		nManager.notify(getNumeroNotifica(), getNotifica());
		
	}

	public static void cancella() {
		nManager.cancel(NUMERO_NOTIFICA);
	}
	
	public static void cambiaTitoloTestoNotifica(String titolo, String sottotitolo) {
		// Rebuilds the tap intent with the class and context saved at initialisation.
		Intent i = new Intent(context, classez);
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
		note.setLatestEventInfo(context, titolo, sottotitolo, pi);
		nManager.notify(getNumeroNotifica(), getNotifica());
	}
	
	/** Cambia il testo della notifica. */
	public static void cambiaTesto(String testo) {
		// The ticker text is shown when the notification is re-posted below.
		note.tickerText = testo;
		nManager.notify(getNumeroNotifica(), getNotifica());
	}

	static int getNumeroNotifica() {
		return NUMERO_NOTIFICA;
	}

	static Notification getNotifica() {
		return note;
	}
}
